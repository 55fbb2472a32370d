/*
 * Exercises library widgets and helpers directly, the way app code would: the PIN pad, the sign
 * gallery, the image loader's memory and disk caches, the round avatar, sticker rows, the app
 * authorization retry, request signing, the emboss filter and the logger. Native graphics mode
 * lets bitmaps and canvases hold real pixels, which the avatar and image checks read. activity()
 * gives each test a window whose first frame has run. RecordingGLES20 replaces GLES20 for the
 * filter test and keeps shader sources and uniform values in static collections.
 */
package cn.evnerex.com.midan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnelia.sdk.openapi.ESDKAbility;
import com.belnelia.sdk.openapi.YKAPIFactory;
import com.belnelia.sdk.platformtools.AppAuthorize;
import com.norromex.show.default_.StickerItemView;
import com.norromex.show.default_.StickerPackage;
import com.norromex.show.sdk.StickerConfig;
import com.talsavel.filter.GPUImageEmbossFilter;
import com.velvodex.androidutils.image.ImageLoader;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.widget.PasswordInput;
import com.velvodex.androidutils.widget.SignGallery;
import com.velvodex.androidutils.widget.XCRoundImageView;

import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.logger.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The vendored libraries' pieces that no screen uses yet, used as a caller would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {
	/** An activity whose first frame is drawn (a pending frame holds the main looper's queue). */
	private static Activity activity() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A second of looper time lets the first frame run, so later posts are not held behind it.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	@Test
	public void pinPadReportsSixDigitsDeleteAndForgot() {
		Activity a = activity();
		PasswordInput pad = new PasswordInput(a, null);
		a.setContentView(pad);
		// visibleTexts lists the pad's labels in layout order.
		assertEquals(Arrays.asList("忘记密码？", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "删除"), visibleTexts(pad));
		final List<String> pins = new ArrayList<String>();
		final int[] forgot = {0};
		pad.setOnInputFinishListener(new PasswordInput.OnInputFinishListener() {
			@Override
			public void onInputFinish(String psd) {
				pins.add(psd);
			}
		});
		pad.setOnPWForgotListener(new PasswordInput.OnPWForgotListener() {
			@Override
			public void onPWForgot() {
				forgot[0]++;
			}
		});
		// Delete on an empty pad does nothing; 1, 2, 9, then delete removes the 9; 3, 4, 5 follow,
		// leaving "12345" in five boxes.
		for (int id : new int[] {R.id.del_btn, R.id.one_btn, R.id.two_btn, R.id.nine_btn, R.id.del_btn, R.id.three_btn,
				R.id.four_btn, R.id.five_btn}) {
			pad.findViewById(id).performClick();
		}
		assertEquals("5", ((EditText) pad.findViewById(R.id.five_et)).getText().toString());
		assertEquals("", ((EditText) pad.findViewById(R.id.six_et)).getText().toString());
		assertTrue(pins.isEmpty());

		// The sixth digit completes the PIN: the listener gets "123450" once and the boxes are
		// cleared.
		pad.findViewById(R.id.zero_btn).performClick();
		assertEquals(Arrays.asList("123450"), pins);
		assertEquals("", ((EditText) pad.findViewById(R.id.one_et)).getText().toString());

		pad.findViewById(R.id.forgot_tv).performClick();
		assertEquals(1, forgot[0]);
	}

	@Test
	public void galleryShowsOnePagePerUrlWithDotsAndReportsTaps() {
		Activity a = activity();
		SignGallery gallery = new SignGallery(a, null);
		a.setContentView(gallery);
		final List<Integer> taps = new ArrayList<Integer>();
		gallery.setOnItemClickListener(new SignGallery.OnItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				taps.add(pos);
			}
		});
		// Of the four URLs one is empty, and the gallery gets three dots, one for each non-empty
		// URL.
		gallery.initUrl(Arrays.asList("http://img.example/gallery/1.png", "", "http://img.example/gallery/2.png",
				"http://img.example/gallery/3.png"), a.getCacheDir() + "/", R.mipmap.app_logo, 64 * 1024, 200,
				new LruCache<String, Bitmap>(10), Executors.newFixedThreadPool(2), R.color.white, R.color.grey_green,
				true, -1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		LinearLayout dots = (LinearLayout) gallery.findViewById(R.id.sign_ll);
		assertEquals(3, dots.getChildCount());
		assertSelectedDot(dots, 0);

		View pager = gallery.findViewById(R.id.gallery_vp);
		// A tap on page 0 records 0; two scrolls move to page 2, which the next tap records; one
		// more scroll wraps back to page 0.
		tap(pager);
		gallery.scroll();
		gallery.scroll();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSelectedDot(dots, 2);
		tap(pager);
		gallery.scroll();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSelectedDot(dots, 0);
		assertEquals(Arrays.asList(0, 2), taps);
	}

	private static void assertSelectedDot(LinearLayout dots, int selected) {
		Context c = dots.getContext();
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Each dot is an ImageView whose drawable is a ColorDrawable; only the selected dot
			// has the grey_green color.
			int color = ((ColorDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getColor();
			assertEquals(c.getResources().getColor(i == selected ? R.color.grey_green : R.color.white), color);
		}
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A URL whose Base64 holds '/' (from the '?'): its cached copy must still be found on disk. */
	@Test
	public void imageLoaderKeepsImagesInMemoryAndOnDisk() throws Exception {
		Activity a = activity();
		File dir = new File(a.getCacheDir(), "images");
		dir.mkdirs();
		String url = "http://img.example/gallery/1.png?v=2";
		// One worker thread, shared by every load in this test.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(10);
		ImageView first = load(a, url, dir, memory, pool);
		assertEquals(96, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		ImageView again = new ImageView(a);
		// With the shared memory cache the bitmap is there right after start(), with no wait, and
		// it is the same object.
		new ImageLoader(a, again, url, dir + "/", R.mipmap.app_logo, 64 * 1024, 200, memory, pool).start();
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());

		File[] cached = dir.listFiles();
		assertEquals(1, cached.length);
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The cached file is overwritten with a red PNG; an empty memory cache then forces a read
		// from disk, and a red pixel shows the disk copy was found and used.
		FileOutputStream out = new FileOutputStream(cached[0]);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Bitmap fromDisk = ((BitmapDrawable) load(a, url, dir, new LruCache<String, Bitmap>(10), pool).getDrawable()).getBitmap();
		assertEquals(Color.RED, fromDisk.getPixel(4, 4));
	}

	private static ImageView load(Activity a, String url, File dir, LruCache<String, Bitmap> memory, ExecutorService pool)
			throws Exception {
		final ImageView iv = new ImageView(a);
		new ImageLoader(a, iv, url, dir + "/", R.mipmap.app_logo, 64 * 1024, 200, memory, pool).start();
		waitFor("the image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return iv.getDrawable().getClass() == BitmapDrawable.class;
			}
		});
		return iv;
	}

	@Test
	public void roundAvatarOfNoticeDetailIsDrawnAsACircle() {
		Activity a = activity();
		View root = LayoutInflater.from(a).inflate(R.layout.activity_notice_detail, null);
		XCRoundImageView avatar = (XCRoundImageView) root.findViewById(R.id.avatar_iv);
		// A 20x10 blue bitmap in a 40x40 view: blue at the centre and at (20,3) shows that the
		// image covers the circle, and a clear corner shows the circle is cut out.
		Bitmap wide = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLUE);
		avatar.setImageBitmap(wide);
		avatar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		avatar.layout(0, 0, 40, 40);
		Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		avatar.draw(new Canvas(out));
		assertEquals(Color.BLUE, out.getPixel(20, 20));
		assertEquals(Color.BLUE, out.getPixel(20, 3));
		assertEquals(0, Color.alpha(out.getPixel(2, 2)));
	}

	private static StickerItemView stickerRow(Activity a, String id) {
		StickerPackage pack = new StickerPackage();
		pack.id = id;
		pack.title = "萌宠表情";
		pack.iconUrl = "http://img.example/sticker/" + id + ".png";
		pack.downloadUrl = "http://sticker.example/sticker/" + id + ".zip";
		StickerItemView row = StickerItemView.create(a, pack);
		assertEquals(View.VISIBLE, row.downloadButton.getVisibility());
		assertEquals(View.INVISIBLE, row.markView.getVisibility());
		return row;
	}

	@Test
	public void stickerRowDownloadsItsPackageAndShowsItDone() throws Exception {
		final Activity a = activity();
		final StickerItemView row = stickerRow(a, "1");
		// The download button does not take the touch, so the click goes to the row view.
		assertFalse(row.downloadButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		row.view.performClick();
		assertEquals(View.VISIBLE, row.progressBar.getVisibility());
		waitFor("the package", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row.markView.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.INVISIBLE, row.progressBar.getVisibility());
		assertEquals(View.INVISIBLE, row.downloadButton.getVisibility());
		// Three files end up in the package's directory.
		assertEquals(3, StickerConfig.packageDir(a, "1").list().length);
	}

	@Test
	public void stickerRowOffersTheDownloadAgainWhenItFails() throws Exception {
		final Activity a = activity();
		final StickerItemView row = stickerRow(a, "404");
		row.view.performClick();
		waitFor("the failed download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row.downloadButton.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.INVISIBLE, row.progressBar.getVisibility());
		assertFalse(StickerConfig.isDownloaded(a, "404"));
	}

	/** A row taken off the screen is no longer kept by the download notifications. */
	@Test
	public void aStickerRowOffTheScreenIsLetGo() throws Exception {
		Activity a = activity();
		LinearLayout list = new LinearLayout(a);
		a.setContentView(list);
		// Only a WeakReference is kept, so once the row's view leaves the layout nothing else
		// should hold the row.
		WeakReference<StickerItemView> row = new WeakReference<StickerItemView>(stickerRow(a, "2"));
		list.addView(row.get().view);
		list.removeAllViews();
		// Up to 20 collections, 50 ms apart, before the reference must be cleared.
		for (int i = 0; i < 20 && row.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(row.get());
	}

	/** A try that fails and whose retry finds no network must not stop the next try when the network is back. */
	@Test
	public void appAuthorizationIsRetriedWhenTheNetworkComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The first try uses a wrong secret, so the authorization fails.
		YKAPIFactory.init(app, "CLOUD_CLIENT_ID_PLACEHOLDER", "a wrong secret");
		shadowOf(getMainLooper()).idle();
		AppAuthorize.authGroup();
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s until the main looper has work queued, which is the failed try's
		// answer.
		while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The network goes away and the right secret is set; with no network the retry cannot
		// succeed yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		YKAPIFactory.init(app, "CLOUD_CLIENT_ID_PLACEHOLDER", "CLOUD_CLIENT_SECRET_PLACEHOLDER");
		shadowOf(getMainLooper()).idle();
		assertFalse(AppAuthorize.isSDKAuth(ESDKAbility.UPLOAD));

		// The network returns, and the broadcast must start a try that succeeds.
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the authorization", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppAuthorize.isSDKAuth(ESDKAbility.UPLOAD);
			}
		});
	}

	/** The request signature drops spaces and sorts every character, the first two too. */
	@Test
	public void signIgnoresSpacesAndOrderOfCharacters() {
		// Swapping name and value gives the same sign, and so does removing the space from a
		// value.
		assertEquals(PublicUtils.createSign(Arrays.asList(new NameValuePair("a", "b"))),
				PublicUtils.createSign(Arrays.asList(new NameValuePair("b", "a"))));
		assertEquals(PublicUtils.createSign(Arrays.asList(new NameValuePair("title", "ab"))),
				PublicUtils.createSign(Arrays.asList(new NameValuePair("title", "a b"))));
	}

	@Test
	@Config(shadows = RecordingGLES20.class)
	public void embossFilterDrawsWithItsKernel() {
		GPUImageEmbossFilter filter = new GPUImageEmbossFilter();
		filter.init();
		filter.onOutputSizeChanged(320, 240);
		// A full-screen quad with texture coordinates, drawn into texture 7.
		FloatBuffer cube = FloatBuffer.wrap(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
		FloatBuffer texture = FloatBuffer.wrap(new float[] {0, 1, 1, 1, 0, 0, 1, 0});
		filter.onDraw(7, cube, texture);
		// The second shader source recorded is the one checked for the kernel uniform.
		assertTrue(RecordingGLES20.sources.get(1).contains("mat3 convolutionMatrix"));
		// Intensity 1 gives the base kernel; intensity 2 doubles every entry but the centre, which
		// stays 1.
		assertArrayEquals(new float[] {-2, -1, 0, -1, 1, 1, 0, 1, 2}, RecordingGLES20.uniform("convolutionMatrix"), 0f);

		filter.setIntensity(2f);
		filter.onDraw(7, cube, texture);
		assertArrayEquals(new float[] {-4, -2, 0, -2, 1, 2, 0, 2, 4}, RecordingGLES20.uniform("convolutionMatrix"), 0f);
	}

	/** GL of the host, recording shader sources and uniform values. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 {
		/**
		 * These static collections are never cleared, so everything recorded builds up across the
		 * whole test run.
		 */
		static final List<String> sources = new ArrayList<String>();
		static final List<String> uniformNames = new ArrayList<String>();
		static final Map<Integer, float[]> matrices = new HashMap<Integer, float[]>();
		static int lastId;

		static float[] uniform(String name) {
			// Locations are index plus one, matching what glGetUniformLocation returned; a name
			// asked for twice resolves to its first location.
			return matrices.get(uniformNames.indexOf(name) + 1);
		}

		@Implementation
		protected static int glCreateShader(int type) {
			// Shaders and programs share one counter, so every id is distinct.
			return ++lastId;
		}

		@Implementation
		protected static int glCreateProgram() {
			return ++lastId;
		}

		@Implementation
		protected static void glShaderSource(int shader, String source) {
			sources.add(source);
		}

		@Implementation
		protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
			// Compile and link status always read GL_TRUE, so init() goes through without a real
			// GL.
			params[offset] = GLES20.GL_TRUE;
		}

		@Implementation
		protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
			params[offset] = GLES20.GL_TRUE;
		}

		@Implementation
		protected static int glGetUniformLocation(int program, String name) {
			uniformNames.add(name);
			return uniformNames.size();
		}

		@Implementation
		protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
			// Keeps one 3x3 matrix (9 floats) per location; the count is ignored.
			matrices.put(location, Arrays.copyOfRange(value, offset, offset + 9));
		}
	}

	@Test
	public void loggerWritesErrorsFormattingOnlyWithArguments() {
		ShadowLog.clear();
		// The % in this message with no arguments must be logged as it stands, not passed to a
		// format call, where "%\"" is no valid conversion.
		Logger.e("{\"msg\":\"完成100%\"}");
		Logger.e("%d条新消息", 3);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MiDan");
		assertEquals(2, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("{\"msg\":\"完成100%\"}", logs.get(0).msg);
		assertEquals("3条新消息", logs.get(1).msg);
	}
}
