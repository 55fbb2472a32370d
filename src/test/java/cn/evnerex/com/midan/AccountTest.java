/*
 * Robolectric tests of the Me tab and the screens it leads to, run against a stub server that
 * serves TeamFixture data and is started once for the class. Each test sets the static user fields
 * on MiDanApp before launching a screen. It then drives the screen with InfoTest helpers or direct
 * clicks and checks what the shadows recorded: started intents, toasts, dialogs and activity
 * results. Replies come asynchronously, so checks that follow a request use waitFor instead of
 * asserting at once.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.AccountActivity;
import cn.evnerex.com.midan.activity.ChatActivity;
import cn.evnerex.com.midan.activity.ContactActivity;
import cn.evnerex.com.midan.activity.GongZhongHaoActivity;
import cn.evnerex.com.midan.activity.GroupActivity;
import cn.evnerex.com.midan.activity.InputActivity;
import cn.evnerex.com.midan.activity.JuBaoActivity;
import cn.evnerex.com.midan.activity.LiveActivity;
import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.MyYGlistActivity;
import cn.evnerex.com.midan.activity.MyZBlistActivity;
import cn.evnerex.com.midan.activity.PWActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.activity.UserGroupActivity;
import cn.evnerex.com.midan.activity.UserSquareActivity;

import com.hyphenate.chat.EMClient;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The Me tab: profile, teams and sections, its ways out, sign-out, the signature, the anchor password, the
 * official account's QR code, reports, and the update check at the start. */
public class AccountTest extends AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once and kept in the inherited server field for every test in the class.
		server = startStubServer(TeamFixture.class.getName());
	}

	/**
	 * Sets uid and isLevelOne before launching, then blocks until name_tv has text, which marks
	 * the profile reply as shown.
	 */
	static AccountActivity account(String uid, int isLevelOne) throws Exception {
		MiDanApp.uid = uid;
		MiDanApp.isLevelOne = isLevelOne;
		final AccountActivity a = launch(AccountActivity.class, new Intent());
		waitFor("the profile", () -> ((TextView) a.findViewById(R.id.name_tv)).length() > 0);
		return a;
	}

	static void toast(String text) throws Exception {
		// Waits until the latest toast has this text, for toasts that appear only after a server
		// reply.
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void meShowsMyProfileTeamsAndTheSectionsOfMyKind() throws Exception {
		// userType starts at -1 and must become 2 after user 1's profile loads. User 2 starts at 2
		// and must end at 1, with zhubo_ll and daili_ll hidden and without user 1's team.
		MiDanApp.userType = -1;
		final AccountActivity me = account("1", 1);
		waitFor("my teams and the anchor section", () -> InfoTest.texts(me).contains("好物分享群")
				&& me.findViewById(R.id.zhubo_ll).getVisibility() == View.VISIBLE);
		assertTrue(InfoTest.texts(me).contains("每天分享好物"));
		// User 1's profile fills sign_ll with two children.
		assertEquals(2, ((ViewGroup) me.findViewById(R.id.sign_ll)).getChildCount());
		assertEquals(View.VISIBLE, me.findViewById(R.id.daili_ll).getVisibility());
		assertEquals(2, MiDanApp.userType);

		MiDanApp.userType = 2;
		final AccountActivity other = account("2", 0);
		waitFor("member_type", () -> MiDanApp.userType == 1);
		assertEquals(View.GONE, other.findViewById(R.id.zhubo_ll).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.daili_ll).getVisibility());
		assertFalse(InfoTest.texts(other).contains("好物分享群"));
	}

	@Test
	public void meOpensItsScreensAndTheOtherTabs() throws Exception {
		MiDanApp.userType = 2;
		AccountActivity me = account("1", 1);
		Object[][] ways = { { "我的人脉", ContactActivity.class }, { "我的广场", UserSquareActivity.class },
				{ "我的群组", UserGroupActivity.class }, { "我的直播", MyZBlistActivity.class },
				{ "我的预告", MyYGlistActivity.class }, { "公众号", GongZhongHaoActivity.class },
				{ "直播账号密码", PWActivity.class }, { "广场", SquareActivity.class }, { "群组", GroupActivity.class },
				{ "直播", LiveActivity.class }, { "消息", ChatActivity.class } };
		// getNextStartedActivity removes the intent it returns, so each pass sees only the screen
		// opened by that click; any uid extra must be 1, the signed-in user.
		for (Object[] way : ways) {
			InfoTest.click(me, (String) way[0]);
			Intent started = shadowOf(me).getNextStartedActivity();
			assertEquals((String) way[0], ((Class<?>) way[1]).getName(), started.getComponent().getClassName());
			if (started.hasExtra("uid")) {
				assertEquals(1, started.getIntExtra("uid", 0));
			}
		}
	}

	@Test
	public void signingOutClosesTheTabsAndForgetsTheUser() throws Exception {
		// Signs in through the login flow and opens the Me tab from the intent the square tab
		// started. Signing out must then finish both tabs, reset each checked static to "" or -1,
		// clear the saved code and open the login screen.
		SquareActivity square = LoginTest.signIn();
		InfoTest.click(square, "我的");
		AccountActivity me = launch(AccountActivity.class, nextStarted());

		InfoTest.click(me, "退出登录");

		assertTrue(square.isFinishing());
		assertTrue(me.isFinishing());
		assertEquals("", MiDanApp.uid);
		assertEquals("", MiDanApp.hxid);
		assertEquals(-1, MiDanApp.isLevelOne);
		assertEquals(-1, MiDanApp.userType);
		assertTrue(MiDanApp.zanList.isEmpty() && !MiDanApp.hasNew && EMClient.getInstance().getCurrentUser() == null);
		assertEquals("", LoginTest.pref("code"));
		assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void iChangeMySignature() throws Exception {
		AccountActivity me = account("4", 0);
		me.findViewById(R.id.sign_tv).performClick();
		// The edit screen is launched with the intent started for a result, and its result is
		// handed back with receiveResult. Launching Me again for user 4 checks that the new
		// signature also comes back in a fresh profile.
		Intent edit = shadowOf(me).getNextStartedActivityForResult().intent;
		InputActivity input = launch(InputActivity.class, edit);
		TextView text = (TextView) input.findViewById(R.id.input_et);
		assertEquals("新人报到", text.getText().toString());
		text.setText("今天也要元气满满");
		InfoTest.click(input, "保存");

		assertEquals("修改成功", InfoTest.answer());
		shadowOf(me).receiveResult(edit, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertEquals("今天也要元气满满", ((TextView) me.findViewById(R.id.sign_tv)).getText().toString());
		me = account("4", 0);
		assertEquals("今天也要元气满满", ((TextView) me.findViewById(R.id.sign_tv)).getText().toString());
	}

	@Test
	public void aSignatureOver80CharactersIsRefused() throws Exception {
		MiDanApp.uid = "2";
		InputActivity input = launch(InputActivity.class, new Intent().putExtra("isSignChange", true));
		((TextView) input.findViewById(R.id.input_et)).setText(new String(new char[81]).replace('\0', '好'));
		InfoTest.click(input, "保存");

		assertEquals(input.getString(R.string.account_change_sign_alert), InfoTest.answer());
		assertFalse(input.isFinishing());
	}

	@Test
	public void plainInputReturnsTheTextAndLimitsADescription() throws Exception {
		InputActivity input = launch(InputActivity.class, new Intent().putExtra("titleId", R.string.group_create_desc));
		TextView text = (TextView) input.findViewById(R.id.input_et);
		text.setText(new String(new char[250]).replace('\0', '蛋'));
		// 250 characters are set but the field keeps 200; the kept text must come back as the
		// content extra with RESULT_OK.
		assertEquals(200, text.length());
		InfoTest.click(input, "保存");

		assertTrue(input.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertEquals(text.getText().toString(), shadowOf(input).getResultIntent().getStringExtra("content"));
	}

	@Test
	public void anAnchorSetsTheLiveAccountAndPassword() throws Exception {
		MiDanApp.uid = "1";
		PWActivity pw = launch(PWActivity.class, new Intent());
		((TextView) pw.findViewById(R.id.account_et)).setText("xiaomei");
		((TextView) pw.findViewById(R.id.pw_et)).setText("123456");
		((TextView) pw.findViewById(R.id.repw_et)).setText("123456");
		InfoTest.click(pw, "保存");

		// Success shows as a toast after the save request, and the screen closes.
		toast("保存成功");
		assertTrue(pw.isFinishing());
	}

	@Test
	public void theLivePasswordNeedsAnAccountAndTheSamePasswordTwice() throws Exception {
		MiDanApp.uid = "1";
		PWActivity pw = launch(PWActivity.class, new Intent());
		((TextView) pw.findViewById(R.id.pw_et)).setText("123456");
		((TextView) pw.findViewById(R.id.repw_et)).setText("123456");
		// First a missing account, then mismatched passwords, are each refused with a toast; no
		// dialog appears and the screen stays open.
		InfoTest.click(pw, "保存");
		assertEquals("请填写账号", ShadowToast.getTextOfLatestToast());

		((TextView) pw.findViewById(R.id.account_et)).setText("xiaomei");
		((TextView) pw.findViewById(R.id.repw_et)).setText("654321");
		InfoTest.click(pw, "保存");
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertFalse(pw.isFinishing());
	}

	@Test
	public void aLongPressSavesTheOfficialAccountsQrCode() throws Exception {
		GongZhongHaoActivity qr = launch(GongZhongHaoActivity.class, new Intent());
		// Advancing the main looper one second lets delayed work on the QR screen run before the
		// long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		qr.findViewById(R.id.iv_qcode).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		TextView save = (TextView) menu.findViewById(R.id.opnion_one_tv);
		assertEquals("保存图片", save.getText().toString());
		save.performClick();

		assertEquals("已保存至相册", ShadowToast.getTextOfLatestToast());
		// The picture goes to the external storage root, and a media-scanner broadcast is sent for
		// it.
		File saved = new File(Environment.getExternalStorageDirectory(), "midan_qcode.jpg");
		assertTrue(saved.length() > 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
	}

	@Test
	public void aQrCodeThatCannotBeWrittenIsNotCalledSaved() throws Exception {
		// a folder where the picture would go: the file can't be opened for writing
		new File(Environment.getExternalStorageDirectory(), "midan_qcode.jpg").mkdirs();
		GongZhongHaoActivity qr = launch(GongZhongHaoActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		qr.findViewById(R.id.iv_qcode).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.opnion_one_tv).performClick();

		// With a directory at the picture's path, the same save must report failure.
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVideoIsReported() throws Exception {
		MiDanApp.uid = "2";
		// A report on video 7 from user 2 must end with the sent toast.
		JuBaoActivity report = launch(JuBaoActivity.class, new Intent().putExtra("vid", 7));
		report.findViewById(R.id.commit_btn).performClick();

		toast("发送成功");
	}

	@Test
	public void theStartOffersAnUpdateOnlyWhenTheServerHasANewerVersion() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		SquareActivity current = launch(SquareActivity.class, new Intent());
		// The check counts as done once OkHttp has no running calls; the extra 100 ms lets posted
		// UI work run, after which no dialog fragment may exist at the installed version.
		waitFor("the update check", () -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher()
				.runningCallsCount() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(current.getSupportFragmentManager().getFragments().isEmpty());

		// A versionCode of 0 makes the server's version newer, so the next launch must show the
		// update dialog, whose confirm button opens the APK address with ACTION_VIEW.
		shadowOf(pm).getInternalMutablePackageInfo(pkg).versionCode = 0;
		final SquareActivity old = launch(SquareActivity.class, new Intent());
		waitFor("the update dialog", () -> !old.getSupportFragmentManager().getFragments().isEmpty());
		DialogFragment update = (DialogFragment) old.getSupportFragmentManager().getFragments().get(0);
		assertTrue(visibleTexts(update.getDialog().getWindow().getDecorView()).contains("发现新版本"));
		update.getDialog().findViewById(R.id.commit).performClick();

		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://sns.example/m/app/midan.apk", download.getDataString());
	}
}
