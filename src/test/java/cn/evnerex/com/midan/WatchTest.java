/*
 * Drives the video players under Robolectric against a server that starts once per class with
 * WatchFixture's data. That data holds three fixed videos: id 1 is a recording, id 2 a web page,
 * id 3 a live whose stream does not answer. Tests that count likes, shares, marks or comments make
 * new videos through LiveTest first, so those counts start at zero. Each test opens a player with
 * open, which sets the signed-in uid and waits for the anchor's name. It then acts through the
 * screen's Click handler or the views, and checks both the screen and the server's answers. The
 * screens' dialog fragments are found by an empty tag after a short idle.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.LiveTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.JuBaoActivity;
import cn.evnerex.com.midan.activity.PlayZhiBoActivity;
import cn.evnerex.com.midan.activity.PlayerDActivity;
import cn.evnerex.com.midan.activity.PlayerZActivity;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.wxapi.WXEntryActivity;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Watching recorded videos and lives: playback, likes, collections, shares, marks, comments, online viewers,
 * works, gifts, danmaku, the notice board, muting, the live's group and the picture tab. */
public class WatchTest extends AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs WatchFixture's main in the server, so the three fixed videos exist before any test.
		server = startStubServer(WatchFixture.class.getName());
	}

	static <T extends Activity> T open(Class<T> c, String uid, String vid) throws Exception {
		// Set before launch, because the player reads it when it starts; an empty uid opens it as
		// a guest.
		MiDanApp.uid = uid;
		final T a = launch(c, new Intent().putExtra("vid", Integer.parseInt(vid)));
		// The anchor's name is filled in once the video's details have come.
		waitFor("the video", () -> ((TextView) a.findViewById(R.id.bz_name)).length() > 0);
		// Lets work posted right after the details run before the test acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return a;
	}

	static void toast(String text) throws Exception {
		// Compares only the latest toast, so an earlier toast with the same text does not count.
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static JSONObject info(String vid) throws Exception {
		return call("video_info", "id", vid).getJSONObject("data");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View dialogView(FragmentActivity a) {
		// Idles so a dialog fragment shown just before is attached and has a view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The dialog fragments are shown with an empty tag; if none is shown, getView fails with a
		// NullPointerException.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("")).getView();
	}

	static PullToRefreshListView list(Activity a, int id) {
		return (PullToRefreshListView) a.findViewById(id);
	}

	/** A live of the anchor (user 1) on air with user 3 as admin; its stream address is empty. */
	static String live(String title) throws Exception {
		// The title is passed on, and user 3 is made admin of the new live.
		return LiveTest.live(title, "admins", "3");
	}

	@Test
	public void aRecordingPlaysAndGoesFullScreenAndAWebAddressOpensAsAPage() throws Exception {
		final PlayerDActivity d = open(PlayerDActivity.class, "2", "1");
		// Playback has started once the player shows and the cover is gone.
		waitFor("playback", () -> d.findViewById(R.id.pdView).getVisibility() == View.VISIBLE
				&& d.findViewById(R.id.conver_img).getVisibility() == View.GONE);
		// Opening a recording adds one view to its count on the server.
		waitFor("the view counted", () -> info("1").getInt("lookNum") == 1);

		ViewGroup controllers = (ViewGroup) d.findViewById(R.id.ll_ancho);
		// The full-screen button sits in the first child of ll_ancho.
		controllers.getChildAt(0).findViewById(R.id.mediacontroller_fill).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
		// Each player must handle orientation and screen size changes itself, so rotating does not
		// restart it; the mask checks that both flags are set.
		int rotation = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
		for (Class<?> player : new Class<?>[] {PlayerDActivity.class, PlayerZActivity.class, PlayZhiBoActivity.class}) {
			assertEquals(rotation, d.getPackageManager().getActivityInfo(new ComponentName(d, player), 0).configChanges
					& rotation);
		}
		// In full screen the top area takes the whole height.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.findViewById(R.id.top_layout).getLayoutParams().height);
		// Back leaves full screen and returns to portrait; it does not close the player.
		d.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());

		PlayerDActivity page = open(PlayerDActivity.class, "2", "2");
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		// A web-page address is loaded into the WebView instead of the video player.
		assertEquals("http://sns.example/m/video_info/view.htm?id=2", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aLikeThenUnlikeReturnsTheCount() throws Exception {
		String vid = LiveTest.ended("点赞录播");
		// A guest's like is refused and asks for sign-in, and the count stays 0.
		final PlayerDActivity out = open(PlayerDActivity.class, "", vid);
		out.Click(out.findViewById(R.id.zan_cb));
		toast("请先登录");
		assertEquals("0", text(out, R.id.zan_cb));
		final PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		d.Click(d.findViewById(R.id.zan_cb));
		toast("赞成功");
		// Reopening shows the like from the server: checked, with count 1.
		final PlayerDActivity again = open(PlayerDActivity.class, "2", vid);
		final CheckBox zan = (CheckBox) again.findViewById(R.id.zan_cb);
		waitFor("liked", () -> zan.isChecked() && zan.getText().toString().equals("1"));
		again.Click(zan);
		waitFor("unliked", () -> !zan.isChecked() && zan.getText().toString().equals("0"));
		// Unliking also lowers the server's count back to 0.
		assertEquals(0, info(vid).getInt("zanNum"));
	}

	@Test
	public void aCollectedVideoStaysCollected() throws Exception {
		String vid = LiveTest.ended("收藏录播");
		final PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		d.Click(d.findViewById(R.id.sc_cb));
		// The collect count reaches 1 once the server answers.
		waitFor("collected", () -> text(d, R.id.sc_cb).equals("1"));
		final PlayerDActivity again = open(PlayerDActivity.class, "2", vid);
		// Reopening checks the box from the server's state.
		waitFor("still collected", () -> ((CheckBox) again.findViewById(R.id.sc_cb)).isChecked());
		assertEquals("1", text(again, R.id.sc_cb));
	}

	@Test
	public void aShareReachesWeChatsAnswerAndTheCountGoesUp() throws Exception {
		final String vid = LiveTest.ended("分享录播");
		final PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		d.Click(d.findViewById(R.id.share));
		// share3_iv is the share target whose start ends at WXEntryActivity.
		dialogView(d).findViewById(R.id.share3_iv).performClick();
		Intent answer = nextStarted();
		LiveTest.assertStarted(WXEntryActivity.class, answer);

		// WXEntryActivity finishes as soon as it has handled the answer.
		assertTrue(launch(WXEntryActivity.class, answer).isFinishing());
		assertEquals("1", text(d, R.id.share));
		// The share also raises the server's count to 1.
		waitFor("the share counted", () -> info(vid).getInt("shareNum") == 1);
	}

	@Test
	public void aMarkIsAveragedAndReportOpensWithTheVideo() throws Exception {
		String vid = LiveTest.ended("评分录播");
		PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		d.Click(d.findViewById(R.id.pingfen_cb));
		View pf = dialogView(d);
		((RatingBar) pf.findViewById(R.id.ratingbar)).setRating(4);
		pf.findViewById(R.id.commit).performClick();
		toast("评分成功");
		// The only mark on a new video is 4, so the average is "4.0".
		assertEquals("4.0", info(vid).getString("point"));

		d.Click(d.findViewById(R.id.jubao2));
		Intent report = nextStarted();
		LiveTest.assertStarted(JuBaoActivity.class, report);
		// The report screen gets the video's id.
		assertEquals(Integer.parseInt(vid), report.getIntExtra("vid", 0));
	}

	@Test
	public void aMarkOrLeavingBeforeTheDetailsComeIsNoCrash() throws Exception {
		MiDanApp.uid = "2";
		for (Class<? extends FragmentActivity> c : Arrays.asList(PlayerDActivity.class, PlayerZActivity.class)) {
			// Each player is paused, saved and stopped before its details arrive; the wait then
			// lets them arrive on a stopped screen.
			final FragmentActivity a = Robolectric.buildActivity(c, new Intent().putExtra("vid", 3)).setup().pause()
					.saveInstanceState(new Bundle()).stop().get();
			waitFor("the details", () -> ((TextView) a.findViewById(R.id.bz_name)).length() > 0);
		}
		// Marking right after setup, before the details come, must not crash.
		PlayerDActivity d = Robolectric.buildActivity(PlayerDActivity.class, new Intent().putExtra("vid", 1)).setup().get();
		d.Click(d.findViewById(R.id.pingfen_cb));
	}

	@Test
	public void aCommentAppearsInTheList() throws Exception {
		String vid = LiveTest.ended("评论录播");
		// A guest's comment asks for sign-in and keeps the typed text.
		PlayerDActivity out = open(PlayerDActivity.class, "", vid);
		((EditText) out.findViewById(R.id.edit_pl)).setText("主播好美");
		out.findViewById(R.id.commit).performClick();
		toast("请先登录");
		assertEquals("主播好美", text(out, R.id.edit_pl));
		final PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		((EditText) d.findViewById(R.id.edit_pl)).setText("主播好美");
		d.findViewById(R.id.commit).performClick();
		// A sent comment raises the tab count, clears the box and adds one row.
		waitFor("the comment", () -> text(d, R.id.rb1).equals("评论(1)") && text(d, R.id.edit_pl).isEmpty()
				&& LiveTest.rows(list(d, R.id.lv1)).size() == 1);
		View row = LiveTest.rows(list(d, R.id.lv1)).get(0);
		assertEquals("主播好美", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// The row shows user 2's nickname.
		assertEquals("阿青", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void theAnchorsWorksOpenByKindAndTheIntroShows() throws Exception {
		String vid = LiveTest.ended("作品录播");
		// A live of the same anchor, so it is listed among the works beside the recording.
		String onAir = live("作品直播");
		final PlayerDActivity d = open(PlayerDActivity.class, "2", vid);
		d.findViewById(R.id.rb3).performClick();
		// The intro tab shows the video's intro.
		assertEquals(View.VISIBLE, d.findViewById(R.id.view3).getVisibility());
		assertEquals("作品录播的简介", text(d, R.id.intro_tv));

		d.findViewById(R.id.rb4).performClick();
		PullToRefreshListView works = list(d, R.id.lv3);
		LiveTest.waitForRows(works, "作品直播", null);
		LiveTest.row(works, "作品直播").performClick();
		Intent z = nextStarted();
		// A work on air opens the live player with that work's id.
		LiveTest.assertStarted(PlayerZActivity.class, z);
		assertEquals(Integer.parseInt(onAir), z.getIntExtra("vid", 0));
		LiveTest.row(works, "录播甲").performClick();
		// The fixed recording, vid 1, is also among the anchor's works.
		assertEquals(1, nextStarted().getIntExtra("vid", 0));
	}

	@Test
	public void aViewerIsOnlineWhileWatchingAndSeesTheRestImageWhenTheStreamIsDown() throws Exception {
		MiDanApp.uid = "2";
		ImageLoader.getInstance().pause(); // the cover comes after the stream's answer
		// Video 3 is the fixed live whose stream does not answer.
		ActivityController<PlayerZActivity> c = Robolectric.buildActivity(PlayerZActivity.class,
				new Intent().putExtra("vid", 3)).setup();
		final PlayerZActivity z = c.get();
		toast("主播休息中");
		ImageLoader.getInstance().resume();
		waitFor("the cover done", () -> ImageLoader.getInstance()
				.getLoadingUriForView((ImageView) z.findViewById(R.id.conver_img)) == null);
		// Once the cover load ends, the cover holds the resting image, not a loaded picture.
		assertEquals(R.drawable.zhubo_rest, shadowOf(((ImageView) z.findViewById(R.id.conver_img)).getDrawable())
				.getCreatedFromResId());
		// Collecting is hidden on a live.
		assertEquals(View.GONE, z.findViewById(R.id.sc_cb).getVisibility());
		// Watching counts user 2 as online on the server.
		waitFor("online", () -> call("broad_cast_online", "vid", "3").getJSONObject("data").getInt("totalCount") == 1);

		z.findViewById(R.id.rb2).performClick();
		waitFor("the online list", () -> text(z, R.id.rb2).equals("在线(1)"));
		// Position 1 is the first viewer, because the refreshable list's own header takes position
		// 0.
		assertEquals("阿青", ((TextView) list(z, R.id.lv2).getRefreshableView().getAdapter()
				.getView(1, null, null).findViewById(R.id.uname_tv)).getText().toString());

		// Destroying the player takes the viewer offline.
		c.pause().stop().destroy();
		waitFor("offline", () -> call("broad_cast_online", "vid", "3").getJSONObject("data").getInt("totalCount") == 0);
		// After destroy, the danmaku runnable is no longer queued on the player's handler.
		assertFalse(((Handler) ReflectionHelpers.getField(z, "handler")).hasCallbacks(
				ReflectionHelpers.getField(z, "danMuRunnable")));
	}

	@Test
	public void aGiftShowsInTheComments() throws Exception {
		String vid = live("送礼直播");
		final PlayerZActivity z = open(PlayerZActivity.class, "2", vid);
		// The gift button opens the gift panel.
		z.Click(z.findViewById(R.id.mz_ib));
		assertEquals(View.VISIBLE, z.findViewById(R.id.mz_view).getVisibility());
		((RadioGroup) z.findViewById(R.id.mz_group)).check(R.id.mz_rb3);
		z.Click(z.findViewById(R.id.mz_send));
		toast("赠送成功");
		// A sent gift closes the panel.
		assertEquals(View.GONE, z.findViewById(R.id.mz_view).getVisibility());
		// The gift is listed among the comments, and the comment tab's count includes it.
		waitFor("the gift", () -> text(z, R.id.rb1).equals("评论(1)") && LiveTest.rows(list(z, R.id.lv1)).size() == 1);
		View row = LiveTest.rows(list(z, R.id.lv1)).get(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.point_vi).getVisibility());
		// The row shows the gift's point value.
		assertEquals("100", ((TextView) row.findViewById(R.id.point_tv)).getText().toString());
	}

	/** The admin (user 3) of a new live, on its screen once the identity has come. */
	static PlayerZActivity asAdmin(String title) throws Exception {
		final PlayerZActivity z = open(PlayerZActivity.class, "3", live(title));
		// The group button's text changes once the server has answered who the user is on this
		// live.
		waitFor("the identity", () -> text(z, R.id.qun).equals("进入群"));
		// The danmaku button is shown to the admin.
		assertEquals(View.VISIBLE, z.findViewById(R.id.fdm).getVisibility());
		return z;
	}

	static int danmaku(PlayerZActivity z) {
		// Counts the entries the danmaku view still holds, both queued and on screen, read by
		// reflection.
		View v = z.findViewById(R.id.danmakuView);
		return ((List<?>) ReflectionHelpers.getField(v, "waiting")).size()
				+ ((List<?>) ReflectionHelpers.getField(v, "running")).size();
	}

	@Test
	public void aDanmakuPostedIsShownOnce() throws Exception {
		final PlayerZActivity z = asAdmin("弹幕直播");
		z.Click(z.findViewById(R.id.fdm));
		View d = dialogView(z);
		((EditText) d.findViewById(R.id.content)).setText("好看");
		d.findViewById(R.id.btn1).performClick();
		toast("发送成功");
		// Waits for the first entry, then requires exactly one after the post.
		waitFor("the danmaku", () -> danmaku(z) > 0);
		assertEquals(1, danmaku(z));
	}

	@Test
	public void theGiftButtonComesBackAfterThePictureAndChatTabs() throws Exception {
		PlayerZActivity z = asAdmin("按钮直播");
		z.Click(z.findViewById(R.id.ftp));
		// The picture tab hides the gift button.
		assertEquals(View.GONE, z.findViewById(R.id.mz_ib).getVisibility());
		z.Click(z.findViewById(R.id.qun));
		// Opening the group shows its operations button.
		assertEquals(View.VISIBLE, z.findViewById(R.id.quncaozuo_btn).getVisibility());
		z.Click(z.findViewById(R.id.quncaozuo_btn));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.quit_btn).performClick();
		// Quitting the group from the popup brings back both the gift and group buttons.
		assertEquals(View.VISIBLE, z.findViewById(R.id.mz_ib).getVisibility());
		assertEquals(View.VISIBLE, z.findViewById(R.id.qun).getVisibility());
	}

	@Test
	public void anAdminPostsANoticeThatIsReadOnce() throws Exception {
		final PlayerZActivity z = asAdmin("看板直播");
		z.Click(z.findViewById(R.id.qun));
		// fkb opens the notice dialog, which is reached from the group view.
		z.Click(z.findViewById(R.id.fkb));
		View d = dialogView(z);
		((EditText) d.findViewById(R.id.content)).setText("今晚八点抽奖");
		d.findViewById(R.id.btn1).performClick();
		waitFor("the notice", () -> z.findViewById(R.id.kb_vi).getVisibility() == View.VISIBLE);
		// The notice shows the poster's nickname and a colon before its text.
		assertEquals("王老师:今晚八点抽奖", text(z, R.id.kb_content));
		// Each text style in the first ten chars must contrast with the notice background by at
		// least 4.5:1, the WCAG AA level for normal text; a background that is not a ColorDrawable
		// fails the cast.
		for (TextAppearanceSpan s : ((Spanned) ((TextView) z.findViewById(R.id.kb_content)).getText()).getSpans(0, 10,
				TextAppearanceSpan.class)) {
			assertTrue(ColorUtils.calculateContrast(s.getTextColor().getDefaultColor(),
					((ColorDrawable) z.findViewById(R.id.kb_vi).getBackground()).getColor()) >= 4.5);
		}

		// Tapping the notice shows its close button.
		z.Click(z.findViewById(R.id.kb_vi));
		assertEquals(View.VISIBLE, z.findViewById(R.id.close_btn).getVisibility());
		z.Click(z.findViewById(R.id.close_btn));
		// Closing marks the notice read and hides it.
		waitFor("read", () -> z.findViewById(R.id.kb_vi).getVisibility() == View.GONE);
	}

	@Test
	public void anAdminMutesAndUnmutesEveryone() throws Exception {
		PlayerZActivity z = asAdmin("禁言直播");
		z.Click(z.findViewById(R.id.qun));
		View mute = z.findViewById(R.id.jy_ib);
		assertEquals(View.VISIBLE, mute.getVisibility());
		z.Click(mute);
		toast("已全员禁言");
		// The button's image follows the mute state: pressed when everyone is muted, normal when
		// not.
		assertEquals(R.mipmap.jy_pre, shadowOf(((ImageView) mute).getDrawable()).getCreatedFromResId());
		z.Click(mute);
		toast("已取消全员禁言");
		assertEquals(R.mipmap.jy_nor, shadowOf(((ImageView) mute).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aViewerAppliesToTheGroupAndTheAnchorSeesTheBadge() throws Exception {
		String vid = live("入群直播");
		final PlayerZActivity z = open(PlayerZActivity.class, "2", vid);
		// A viewer who is not in the group is offered to apply.
		waitFor("the identity", () -> text(z, R.id.qun).equals("申请加入群"));
		z.Click(z.findViewById(R.id.qun));
		View d = dialogView(z);
		((EditText) d.findViewById(R.id.content_edt)).setText("想学化妆");
		d.findViewById(R.id.commit_btn).performClick();
		toast("申请已提交");
		final PlayerZActivity again = open(PlayerZActivity.class, "2", vid);
		// Reopening shows the application as pending.
		waitFor("waiting", () -> text(again, R.id.qun).equals("审核中"));

		final PlayerZActivity anchor = open(PlayerZActivity.class, "1", vid);
		waitFor("the anchor", () -> text(anchor, R.id.qun).equals("进入群"));
		anchor.Click(anchor.findViewById(R.id.qun));
		// The badge view is read by reflection; it shows that the anchor has a pending
		// application.
		waitFor("the badge", () -> ((View) ReflectionHelpers.getField(anchor, "badge")).getVisibility() == View.VISIBLE);
		anchor.findViewById(R.id.quncaozuo_btn).draw(new Canvas()); // a frame draws the badge
		// Advances the main clock by just over a minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The application check has queued itself again on the handler.
		waitFor("the next check", () -> ((Handler) ReflectionHelpers.getField(anchor, "handler"))
				.hasCallbacks(ReflectionHelpers.getField(anchor, "applyRunable")));
	}

	@Test
	public void thePictureTabAddsPicturesFromTheGalleryAndTheCamera() throws Exception {
		PlayerZActivity z = open(PlayerZActivity.class, "2", live("图片直播"));
		z.Click(z.findViewById(R.id.ftp));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		GridView grid = (GridView) z.findViewById(R.id.gv1);
		// The grid starts with a single cell, the one that adds a picture.
		assertEquals(1, grid.getAdapter().getCount());
		// button_2 is answered with a picked file Uri, button_1 with no data, as a camera capture
		// is.
		for (int way : new int[] {R.id.button_2, R.id.button_1}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The last cell is always the add cell, which opens the choice dialog.
			grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.pic).performClick();
			dialogView(z).findViewById(way).performClick();
			Intent pick = shadowOf(z).getNextStartedActivityForResult().intent;
			shadowOf(z).receiveResult(pick, Activity.RESULT_OK,
					way == R.id.button_2 ? new Intent().setData(Uri.parse("file:///sdcard/a.jpg")) : null);
		}
		// Each of the two answers adds one picture before the add cell.
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void playZhiBoPlaysTheVideoItIsGiven() throws Exception {
		// The anchor's works are searched for the fixed recording; if it is missing, info stays
		// null and the lines below throw.
		JSONArray works = call("works", "uid", "1").getJSONArray("data");
		DVideoInfo info = null;
		for (int i = 0; i < works.length(); i++) {
			if (works.getJSONObject(i).getString("title").equals("录播甲")) {
				info = new Gson().fromJson(works.getJSONObject(i).toString(), DVideoInfo.class);
			}
		}
		// Copies getId into setID, so the id the player reads is set.
		info.setID(info.getId());
		final PlayZhiBoActivity p = launch(PlayZhiBoActivity.class, new Intent().putExtra("VideoInfo", info));
		waitFor("playback", () -> p.findViewById(R.id.pdView).getVisibility() == View.VISIBLE
				&& p.findViewById(R.id.conver_img).getVisibility() == View.GONE);
	}
}
