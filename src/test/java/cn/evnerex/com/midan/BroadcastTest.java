/*
 * Drives the live-broadcast and forecast screens end to end against the server started by AppTest,
 * switching MiDanApp.uid to act as anchor (user 1) or viewer (user 2). anchor() starts a live from
 * a forecast made by LiveTest.forecast, viewer() opens it, and waitForVideo polls the server's
 * video_info until each on-air or ended change shows up in the url and status. Forecast and
 * anchor-application forms go through uploadService(), form() or SQzhuBActivity, pick() for
 * pictures and time() for dates, in that order, since the forms upload through the bound service.
 * The helpers are static and set the uid themselves, so a test must set it back before acting as
 * the other user.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.LiveTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.FenSiActivity;
import cn.evnerex.com.midan.activity.PlayerDActivity;
import cn.evnerex.com.midan.activity.PlayerZActivity;
import cn.evnerex.com.midan.activity.SQzhiBActivity;
import cn.evnerex.com.midan.activity.SQzhuBActivity;
import cn.evnerex.com.midan.activity.YGlistActivity;
import cn.evnerex.com.midan.activity.ZBYGDetailActivity;
import cn.evnerex.com.midan.activity.ZhiBoActivity;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.dialog.CalendarDialog;
import cn.evnerex.com.midan.dialog.PictureWayDialog;
import cn.evnerex.com.midan.server.UploadService;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norromex.show.sdk.StickerInputView;
import com.zhy.http.okhttp.OkHttpUtils;

import io.vov.vitamio.widget.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Broadcasting a live, publishing a forecast, applying to be an anchor and picking a live's admins. */
public class BroadcastTest extends AppTest {

	/** The host's part: the app's bound UploadService answers bindService. */
	static void uploadService() {
		// The service is created so that onBind gives a working binder; once it is registered with
		// the shadow application, a bindService for UploadService from any activity gets this
		// binder. It must run before the form that binds is launched, as form() and the
		// application test do.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), service.onBind(null));
	}

	/**
	 * Signs in as user 1 and grants camera, audio and storage so the anchor screen can capture,
	 * then waits for the anchor's nickname before tapping start. It returns only once video_info
	 * reports the live HLS url with status 1.
	 */
	static ZhiBoActivity anchor(String vid) throws Exception {
		MiDanApp.uid = "1";
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final ZhiBoActivity z = launch(ZhiBoActivity.class, new Intent().putExtra("vid", vid));
		// The nickname comes from a server answer after launch, so seeing it shows the screen's
		// info request has been answered before start is tapped.
		waitFor("the anchor's name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) z.findViewById(R.id.tv_nick)).getText().toString().equals("蜜蛋小美");
			}
		});
		z.findViewById(R.id.ib_start).performClick();
		waitForVideo(vid, "on air", "http://live.example/live/1/1/hls.m3u8", 1);
		return z;
	}

	/** Waits until video_info gives url (a prefix of it) and status (0 ended, 1 forecast or live). */
	static JSONObject waitForVideo(final String vid, String what, final String url, final int status) throws Exception {
		// The one-element array carries the last parsed data out of the anonymous Callable, which
		// can only capture final locals; the returned object is the reply that met the condition.
		final JSONObject[] data = new JSONObject[1];
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				data[0] = LiveTest.call("video_info", "id", vid).getJSONObject("data");
				return data[0].getString("url").startsWith(url) && data[0].getInt("status") == status;
			}
		});
		return data[0];
	}

	static PlayerZActivity viewer(String vid) {
		// The viewer is user 2; PlayerZActivity gets vid as an int extra, while ZhiBoActivity gets
		// it as a string.
		MiDanApp.uid = "2";
		return launch(PlayerZActivity.class, new Intent().putExtra("vid", Integer.parseInt(vid)));
	}

	@Test
	public void aViewerPlaysTheLiveUntilTheAnchorStops() throws Exception {
		// The forecast's detail screen is opened first so the test can check, once the live ends,
		// that ending it also finished this screen.
		final String vid = LiveTest.forecast("开播甲");
		MiDanApp.uid = "1";
		ZBYGDetailActivity detail = launch(ZBYGDetailActivity.class,
				new Intent().putExtra("VideoInfo", LiveTest.forecastInfo("开播甲")));
		final ZhiBoActivity z = anchor(vid);
		// Polls the live playlist until the server answers 200, so the viewer's player has
		// segments to open.
		waitFor("the first segments", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				HttpURLConnection c = (HttpURLConnection) new URL("http://live.example/live/1/1/hls.m3u8")
						.openConnection();
				return c.getResponseCode() == 200;
			}
		});
		final PlayerZActivity watching = viewer(vid);
		waitFor("the live playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((VideoView) watching.findViewById(R.id.buffer)).getVideoWidth() > 0;
			}
		});

		// viewer() switched the uid to 2, so it is set back to 1 for the comment to go out as the
		// anchor.
		MiDanApp.uid = "1";
		((EditText) z.findViewById(R.id.mExtSendInfo)).setText("欢迎");
		z.findViewById(R.id.ib_send).performClick();
		// Both must hold: one row in the comment list and the input emptied after sending.
		waitFor("the anchor's comment", () -> LiveTest.rows((PullToRefreshListView) z.findViewById(R.id.lv1)).size() == 1
				&& ((EditText) z.findViewById(R.id.mExtSendInfo)).length() == 0);
		assertTrue(z.findViewById(R.id.ll_comment).getHeight() > 0);
		// a reload empties the list before its answer comes; moved in between, the list has been told
		((Runnable) ReflectionHelpers.getField(z, "getComments")).run();
		ListView lv = ((PullToRefreshListView) z.findViewById(R.id.lv1)).getRefreshableView();
		lv.layout(lv.getLeft(), lv.getTop() + 1, lv.getRight(), lv.getBottom() + 1);
		// Back only asks for confirmation; btn_yes on that dialog ends the live, which finishes
		// both the anchor screen and the forecast detail.
		z.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(z.isFinishing());
		assertTrue(detail.isFinishing());
		// Once ended, video_info points at the recording, whose path holds the vid, with status 0;
		// upFeature is expected to be 1 for it.
		JSONObject ended = waitForVideo(vid, "the live ended", "http://vod.live.example/livevideo/live/1/" + vid + ".mp4", 0);
		assertEquals(1, ended.getInt("upFeature"));

		// The recording counts as playing when the player view is shown and the cover image is
		// gone.
		final PlayerDActivity replay = launch(PlayerDActivity.class, new Intent().putExtra("vid", Integer.parseInt(vid)));
		waitFor("the recording playing", () -> replay.findViewById(R.id.pdView).getVisibility() == View.VISIBLE
				&& replay.findViewById(R.id.conver_img).getVisibility() == View.GONE);
	}

	@Test
	public void closingWhilePausedOrStoppingWithStartEndsTheLive() throws Exception {
		String paused = LiveTest.forecast("暂停乙");
		ZhiBoActivity z = anchor(paused);
		// The anchor screen shows the start/stop and pause/resume labels, and the sticker panel
		// pops up on btnEmo.
		assertTrue(visibleTexts(z.findViewById(R.id.parent)).containsAll(java.util.Arrays.asList("开始/结束", "暂停/继续")));
		z.findViewById(R.id.btnEmo).performClick();
		assertTrue(((StickerInputView) z.findViewById(R.id.panelEmo)).isPopup());
		z.findViewById(R.id.ib_pause_play).performClick();
		// After pause the button's drawable must have been created from R.drawable.zbjx, which the
		// shadow drawable records as its resource id.
		assertEquals(R.drawable.zbjx, shadowOf(((ImageView) z.findViewById(R.id.ib_pause_play)).getDrawable())
				.getCreatedFromResId());
		// Close only opens the confirm dialog, so the screen is not finishing until btn_yes is
		// tapped; after that a paused live must end like a running one.
		z.findViewById(R.id.ib_close).performClick();
		assertFalse(z.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(z.isFinishing());
		waitForVideo(paused, "the paused live ended", "http://vod.live.example/", 0);

		String stopped = LiveTest.forecast("停止丙");
		z = anchor(stopped);
		// On a new forecast, a second tap on start stops the live without closing the screen.
		z.findViewById(R.id.ib_start).performClick();
		waitForVideo(stopped, "the stopped live ended", "http://vod.live.example/", 0);
		// Moving the clock 4 s lets any scheduled comment reload fire; the test then waits for
		// OkHttp to have no running calls and idles 100 ms more so their answers are handled.
		// After that the handler must hold no pending getComments, so stopping also stopped the
		// comment polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor("the comments' last answer", () -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher()
				.runningCallsCount() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(((Handler) ReflectionHelpers.getField(z, "handler")).hasCallbacks(
				ReflectionHelpers.getField(z, "getComments")));
		// A third tap puts the same forecast on air again with the live url and status 1; the last
		// tap stops it once more.
		z.findViewById(R.id.ib_start).performClick();
		waitForVideo(stopped, "the live on air again", "http://live.example/live/1/1/hls.m3u8", 1);
		z.findViewById(R.id.ib_start).performClick();
	}

	/**
	 * Writes an 8x8 RGB PNG into the public pictures directory, created if missing, so the gallery
	 * result points at a real, decodable file.
	 */
	static File picture(String name) throws Exception {
		File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		d.mkdirs();
		File f = new File(d, name);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** The open picture-way dialog's gallery choice, answered by the gallery with a picture. */
	static void pick(FragmentActivity a, String name) throws Exception {
		// Frames are run so the picture-way dialog fragment, tagged "", is shown before its
		// button_2 is tapped. The gallery request that tap started is then answered with RESULT_OK
		// and the file's uri, and more frames let the screen handle the picture.
		PublishTest.frames();
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(""))
				.getView().findViewById(R.id.button_2).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(name))));
		PublishTest.frames();
	}

	/** Picks a time in the calendar dialog, days from now. */
	static void time(SQzhiBActivity sq, int days) {
		// date_ib opens the calendar dialog fragment, tagged ""; the picker is set to today plus
		// days and committed. For example days -1 gives yesterday, which the past-time test
		// expects to be refused, and 0 gives today.
		sq.Click(sq.findViewById(R.id.date_ib));
		PublishTest.frames();
		View d = sq.getSupportFragmentManager().findFragmentByTag("").getView();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.commit).performClick();
		PublishTest.frames();
	}

	static void dialog(final String text) throws Exception {
		// Matches whole texts, since visibleTexts gives each text view's full text, and only in
		// the latest dialog.
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null
						&& visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
			}
		});
	}

	/**
	 * User 1 with isLevelOne 1 opens the forecast form with UploadService bound, fills the title
	 * and an intro made from the title, and picks the cover through sp_fm; the caller still sets
	 * the time and submits.
	 */
	static SQzhiBActivity form(String title) throws Exception {
		MiDanApp.uid = "1";
		MiDanApp.isLevelOne = 1;
		uploadService();
		SQzhiBActivity sq = launch(SQzhiBActivity.class, new Intent());
		((EditText) sq.findViewById(R.id.sp_title)).setText(title);
		((EditText) sq.findViewById(R.id.sp_jj)).setText(title + "的简介");
		sq.Click(sq.findViewById(R.id.sp_fm));
		pick(sq, "cover.png");
		return sq;
	}

	@Test
	public void aPublishedForecastIsInTheForecastListWithItsPicturesAndAdmin() throws Exception {
		final SQzhiBActivity sq = form("预告丁");
		time(sq, 1);
		GridView gv2 = (GridView) sq.findViewById(R.id.gv2);
		// getView(0, null, gv2) builds a new view for the grid's first item; clicking its pic
		// opens the picture-way dialog that pick() answers.
		gv2.getAdapter().getView(0, null, gv2).findViewById(R.id.pic).performClick();
		pick(sq, "more.png");

		sq.Click(sq.findViewById(R.id.sp_fs));
		// sp_fs asks for the contacts screen for a result; Robolectric does not start it, so the
		// test launches FenSiActivity with that request and later hands its result intent back.
		Intent request = shadowOf(sq).getNextStartedActivityForResult().intent;
		final FenSiActivity fensi = launch(FenSiActivity.class, request);
		final PullToRefreshListView list = LiveTest.list(fensi);
		waitFor("the contacts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LiveTest.adapter(list).getCount() > 0;
			}
		});
		// Clicks the list item at position 1 of the contacts list; feeding the result back must
		// leave exactly one admin in the form's list.
		list.getRefreshableView().performItemClick(null, 1, 0);
		shadowOf(sq).receiveResult(request, Activity.RESULT_OK, shadowOf(fensi).getResultIntent());
		ListView admins = (ListView) sq.findViewById(R.id.lv);
		assertEquals(1, admins.getAdapter().getCount());

		// Submitting shows the success dialog; its commit starts the forecast list, where the new
		// forecast must appear with one extra picture.
		sq.Click(sq.findViewById(R.id.bottom));
		dialog("预告发布成功！您可以在我的预告中进行查看");
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		Intent next = nextStarted();
		LiveTest.assertStarted(YGlistActivity.class, next);
		YGlistActivity yg = launch(YGlistActivity.class, next);
		LiveTest.waitForRows(LiveTest.list(yg), "预告丁", null);
		assertEquals(1, LiveTest.forecastInfo("预告丁").getImageList().size());
	}

	@Test
	public void aPresetDateOpensTheCalendarOnThatDay() throws Exception {
		// The preset date is passed as a yyyy-MM-dd string; DatePicker months are zero-based, so
		// "03" must give Calendar.MARCH.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new CalendarDialog().setInitDateAndListner("2027-03-15", "时间选择", null)
				.show(host.getSupportFragmentManager(), "");
		PublishTest.frames();
		DatePicker picker = (DatePicker) host.getSupportFragmentManager().findFragmentByTag("").getView()
				.findViewById(R.id.datePicker);

		assertEquals(2027, picker.getYear());
		assertEquals(Calendar.MARCH, picker.getMonth());
		assertEquals(15, picker.getDayOfMonth());
	}

	@Test
	public void aPastTimeIsRefusedAndAStartNowOffersToGoLive() throws Exception {
		SQzhiBActivity sq = form("预告戊");
		// A date a day back is refused with a toast and leaves the date text empty.
		time(sq, -1);
		assertEquals("不能选择当前时间之前的时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) sq.findViewById(R.id.sp_date_tv)).getText().toString());

		// Today's date is close enough to now that submitting offers to go live; yes starts
		// ZhiBoActivity with the new forecast's ID as its string vid.
		time(sq, 0);
		sq.Click(sq.findViewById(R.id.bottom));
		dialog("现在已经很接近直播时间了哦，是否现在开始直播？");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		Intent go = nextStarted();
		LiveTest.assertStarted(ZhiBoActivity.class, go);
		assertEquals(LiveTest.forecastInfo("预告戊").getID() + "", go.getStringExtra("vid"));
	}

	@Test
	public void anApplicationPutsTheUserUnderReview() throws Exception {
		// a fragment (a live's picture tab) used the picture-way dialog before
		FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Uses the picture-way singleton first for another activity's fragment and taps button_3,
		// so that when the application form later calls up the dialog it was last created for a
		// different screen.
		Fragment tab = new Fragment();
		other.getSupportFragmentManager().beginTransaction().add(tab, "tab").commitNow();
		PictureWayDialog.getInstance(other.getSupportFragmentManager(), tab);
		PublishTest.frames();
		((DialogFragment) other.getSupportFragmentManager().findFragmentByTag("")).getView()
				.findViewById(R.id.button_3).performClick();
		PublishTest.frames();

		// User 2 fills the application, picks both ID sides and one personal picture, and submits;
		// the screen finishing marks the submission done.
		MiDanApp.uid = "2";
		uploadService();
		final SQzhuBActivity sq = launch(SQzhuBActivity.class, new Intent());
		((EditText) sq.findViewById(R.id.name_edt)).setText("阿青");
		((EditText) sq.findViewById(R.id.address_edt)).setText("杭州");
		((EditText) sq.findViewById(R.id.idcard_edt)).setText("330100199001010000");
		((EditText) sq.findViewById(R.id.intro_edt)).setText("爱分享");
		sq.Click(sq.findViewById(R.id.zj_z_btn));
		pick(sq, "front.png");
		sq.Click(sq.findViewById(R.id.zj_f_btn));
		pick(sq, "back.png");
		GridView gv = (GridView) sq.findViewById(R.id.gv1);
		gv.getAdapter().getView(0, null, gv).findViewById(R.id.pic).performClick();
		pick(sq, "me.png");

		sq.Click(sq.findViewById(R.id.bottom));
		waitFor("the application", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sq.isFinishing();
			}
		});
		// After the application the server must report userType 3 for user 2.
		assertEquals(3, call("member_type", "uid", "2").getJSONObject("data").getInt("userType"));
	}

	@Test
	public void workersPageWithoutRepeatsAndSelectAllPicksThree() throws Exception {
		// Sixteen workers are registered so the list needs more than one page: the first page
		// holds 15 rows, and pulling up loads the rest up to the server's totalCount.
		for (int i = 1; i <= 16; i++) {
			call("member_login", "unionid", "worker_" + i, "nickname", "工作人员" + i, "headimgurl", "");
		}
		MiDanApp.uid = "2";
		MiDanApp.isLevelOne = 0;
		final FenSiActivity fensi = launch(FenSiActivity.class, new Intent());
		final PullToRefreshListView list = LiveTest.list(fensi);
		waitFor("the first page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LiveTest.adapter(list).getCount() == 15;
			}
		});
		final int total = call("worker_list").getJSONObject("data").getInt("totalCount");
		LiveTest.pullUp(list);
		waitFor("the second page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LiveTest.adapter(list).getCount() >= total;
			}
		});
		// Collecting user ids into a set checks that the second page repeats no one: the set size
		// must equal totalCount.
		HashSet<String> ids = new HashSet<String>();
		for (int i = 0; i < LiveTest.adapter(list).getCount(); i++) {
			ids.add(((LiveGroup.MemberInfo) LiveTest.adapter(list).getItem(i)).getUserid());
		}
		assertEquals(total, ids.size());

		// func_btn switches to selecting, select-all marks rows, and the second func_btn returns
		// the pick as the result; the test expects three members in it.
		fensi.Click(fensi.findViewById(R.id.func_btn));
		fensi.Click(fensi.findViewById(R.id.btn_select_all));
		PublishTest.frames();
		fensi.Click(fensi.findViewById(R.id.func_btn));
		List<LiveGroup.MemberInfo> picked = shadowOf(fensi).getResultIntent().getParcelableArrayListExtra("result");
		assertEquals(3, picked.size());
	}
}
