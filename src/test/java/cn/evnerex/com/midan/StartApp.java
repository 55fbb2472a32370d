package cn.evnerex.com.midan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.SquareActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): plays the host's part. With the stand-in server running it starts the app from its
 * launcher entry as Android would, signs in with WeChat, and prints what each screen shows; each screen is also
 * written as a PNG to target/screens/. Not part of the test run (see pom.xml).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName())
				.asSubclass(Activity.class);
		show(launch(launcher, main), "1-launcher");

		LoginTest.pressWeChatLogin();
		Intent back = nextStarted();
		show(launch(LoginActivity.class, back), "2-signing-in");
		SquareActivity square = LoginTest.showFeed(nextStarted());
		show(square, "3-square");
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):");
		for (String text : visibleTexts(root)) {
			System.out.println("   " + text);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View content = ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		// frames are paused (AppTest), so lay the screen out at a phone's size here
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		content.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
