package cn.evnerex.com.midan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evnerex.com.midan.dialog.FDMDialog;
import cn.evnerex.com.midan.dialog.FKBDialog;
import cn.evnerex.com.midan.dialog.PfDialog;
import cn.evnerex.com.midan.dialog.PictureWayDialog;
import cn.evnerex.com.midan.dialog.PwdDialog;
import cn.evnerex.com.midan.dialog.QCZDialog;
import cn.evnerex.com.midan.dialog.SQJQDialog;
import cn.evnerex.com.midan.dialog.ShareDialog;
import cn.evnerex.com.midan.dialog.UpdateDialog;
import cn.evnerex.com.midan.dialog.team.ApplyChatRoomDialog;

import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the stand-in server runs for each test class, in a JVM of its own (the Robolectric
 * sandbox installs security providers that the JDK's TLS server can't work with); the app starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startStubServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Starts stubserver.StubServer from this JVM's class path and waits until it listens. */
	public static Process startStubServer() throws Exception {
		return startStubServer("stubserver.StubServer");
	}

	/** The same with another main class, one that starts StubServer and then prints its "listening" line. */
	public static Process startStubServer(String mainClass) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-cp", System.getProperty("java.class.path"),
				mainClass);
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		String line = out.readLine();
		if (line == null || !line.startsWith("stub server listening")) {
			throw new IllegalStateException("stub server did not start: " + line);
		}
		Thread echo = new Thread() {
			@Override
			public void run() {
				try {
					for (String l; (l = out.readLine()) != null;) {
						System.out.println("[stub] " + l);
					}
				} catch (IOException e) {
					// the server has stopped
				}
			}
		};
		echo.setDaemon(true);
		echo.start();
		return p;
	}

	/** The threads that ran before this test. */
	private Set<Thread> earlier;

	@Before
	public void signedOut() {
		earlier = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Spots dialog animates forever; frames move only when a test moves time.
		ShadowChoreographer.setPaused(true);
		MiDanApp.uid = "";
		MiDanApp.hxid = "";
		MiDanApp.userType = -1;
		MiDanApp.isLevelOne = -1;
		System.clearProperty("midan.wechat.errCode");
		// Each test is a new process: the IM client with its users' conversations, and the dialogs' singletons, which
		// may still be in an earlier test's screen, are gone.
		try {
			Field im = EMClient.class.getDeclaredField("instance");
			im.setAccessible(true);
			im.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		for (Class<?> c : new Class<?>[] {PwdDialog.class, cn.evnerex.com.midan.dialog.team.PwdDialog.class,
				ApplyChatRoomDialog.class, QCZDialog.class, SQJQDialog.class, PictureWayDialog.class, FDMDialog.class, FKBDialog.class,
				PfDialog.class, ShareDialog.class, UpdateDialog.class}) {
			try {
				Field f = c.getDeclaredField("dialog");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets no answer of this test reach the next one's start: the IM client stops polling, and the app's threads that
	 * this test started finish or go idle (for at most 20 s), so that what they post goes with this test's main looper.
	 */
	@After
	public void quiet() throws InterruptedException {
		EMClient.getInstance().logout(true);
		long end = System.currentTimeMillis() + 20000;
		for (int idleChecks = 0; idleChecks < 3 && System.currentTimeMillis() < end; Thread.sleep(30)) {
			idleChecks = aThreadOfThisTestWorks() ? 0 : idleChecks + 1;
		}
	}

	private boolean aThreadOfThisTestWorks() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			Thread.State state = t.getState();
			if (!t.isDaemon() && !earlier.contains(t) && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper, moving its clock 20 ms a turn so that frames and what other threads post behind a shown
	 * window run too, until cond holds.
	 */
	protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The next activity the app asked to start, waiting for background work to ask for it. */
	protected static Intent nextStarted() throws Exception {
		final Intent[] found = new Intent[1];
		waitFor("an activity start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	protected static <T extends Activity> T launch(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Texts of the visible text views under root, in screen order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				texts.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
