/*
 * Drives the sign-in screen through Robolectric. Each path launches LoginActivity, reads the
 * intents it starts with nextStarted, and launches the next screen by hand, so the order of
 * launches follows the order the app starts them. signIn chains the WeChat press, the second
 * LoginActivity and the square. showFeed then waits until the first post's text is visible. The
 * tests check the MiDanApp globals and the "midan_sp" prefs after sign-in. One test sets a system
 * property before the press, so the WeChat answer carries an error code.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.wxapi.WXEntryActivity;

import com.velvodex.androidutils.data.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The start: WeChat sign-in, sign-in from saved prefs, a failed WeChat answer, and the guest's way in. */
public class LoginTest extends AppTest {

	/** Presses the WeChat button; the WeChat stand-in answers by starting WXEntryActivity. */
	static LoginActivity pressWeChatLogin() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		login.findViewById(R.id.wechat_login_btn).performClick();
		Intent wx = nextStarted();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		// WXEntryActivity is launched here with the exact intent that was started, because a
		// started intent is only recorded. Its handling then starts LoginActivity again, which
		// callers read next.
		launch(WXEntryActivity.class, wx);
		return login;
	}

	/** Follows a sign-in from WeChat to the square and waits for the feed. */
	static SquareActivity signIn() throws Exception {
		pressWeChatLogin();
		// The second LoginActivity receives WeChat's answer. Launching it leads on to the square
		// start that is read next.
		Intent back = nextStarted();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		launch(LoginActivity.class, back);
		Intent square = nextStarted();
		assertEquals(SquareActivity.class.getName(), square.getComponent().getClassName());
		return showFeed(square);
	}

	static SquareActivity showFeed(Intent intent) throws Exception {
		final SquareActivity square = launch(SquareActivity.class, intent);
		waitFor("the feed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls for the first post's text, because the feed is not yet filled right after
				// launch.
				return visibleTexts(square.getWindow().getDecorView()).contains("第一次发广场，请多关照！");
			}
		});
		return square;
	}

	/**
	 * Reads a string from the app's "midan_sp" prefs, where the sign-in stores the user's code and
	 * nickname.
	 */
	static String pref(String key) {
		Context app = RuntimeEnvironment.getApplication();
		return SharedPrefsUtils.getSharePrefsStringValue(app, "midan_sp", key);
	}

	@Test
	public void weChatSignInLandsOnTheSquareWithTheFeed() throws Exception {
		SquareActivity square = signIn();

		assertEquals("1", MiDanApp.uid);
		assertEquals("md1", MiDanApp.hxid);
		assertEquals(1, MiDanApp.isLevelOne);
		assertEquals(2, MiDanApp.userType);
		assertEquals("wx_union_1", pref("code"));
		assertEquals("蜜蛋小美", pref("nickname"));
		assertTrue(visibleTexts(square.getWindow().getDecorView()).contains("换季护肤小贴士：先保湿，再防晒。"));
	}

	@Test
	public void aSecondStartSignsInFromThePrefs() throws Exception {
		signIn();
		// Clears the in-memory uid, so the launch below can only get it back from the saved prefs.
		MiDanApp.uid = "";

		launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent square = nextStarted();

		assertEquals(SquareActivity.class.getName(), square.getComponent().getClassName());
		assertEquals("1", MiDanApp.uid);
	}

	@Test
	public void aWeChatAnswerWithAnErrorCodeShowsLoginFailed() throws Exception {
		// Set before the press, so the WeChat answer carries error code -4. The checks below
		// expect no unionid, a failure toast and an empty uid.
		System.setProperty("midan.wechat.errCode", "-4");

		pressWeChatLogin();
		Intent back = nextStarted();

		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertNull(back.getStringExtra("unionid"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", MiDanApp.uid);
	}

	@Test
	public void aGuestSeesTheFeed() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		login.findViewById(R.id.guest_btn).performClick();

		showFeed(nextStarted());

		assertEquals("", MiDanApp.uid);
		// Holds if the login screen is not destroyed, or if it is destroyed while finishing.
		assertFalse(login.isDestroyed() && !login.isFinishing());
	}
}
