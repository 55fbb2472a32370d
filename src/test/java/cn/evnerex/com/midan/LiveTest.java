/*
 * Helpers and tests for the live and forecast screens, run against the server. call() and post()
 * send form-encoded POSTs that start with a tic, and they assert that the answer's ret is 1.
 * forecast(), live() and ended() build a video in each state by chaining those calls as user 1.
 * rows(), titles(), row() and waitForRows() read a PullToRefreshListView through its adapter.
 * popupAfterClick(), pickCategory(), password(), the drag helpers, relayout() and settle() drive
 * the UI. Each test launches an activity as some MiDanApp.uid, waits for rows, taps them and
 * checks the next started intent.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.GroupActivity;
import cn.evnerex.com.midan.activity.LiveActivity;
import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.MyYGlistActivity;
import cn.evnerex.com.midan.activity.MyZBlistActivity;
import cn.evnerex.com.midan.activity.PlayerDActivity;
import cn.evnerex.com.midan.activity.PlayerZActivity;
import cn.evnerex.com.midan.activity.SQzhiBActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.activity.YGDetailActivity;
import cn.evnerex.com.midan.activity.YGlistActivity;
import cn.evnerex.com.midan.activity.ZBYGDetailActivity;
import cn.evnerex.com.midan.activity.ZBlistActivity;
import cn.evnerex.com.midan.activity.ZhiBoActivity;
import cn.evnerex.com.midan.bean.VideoInfo;
import cn.evnerex.com.midan.bean.ZhiBoJieShuEvent;
import cn.evnerex.com.midan.dialog.PwdDialog;
import cn.evnerex.com.midan.utils.MD5Utils;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The live tab, the forecast lists, one's own lives and forecasts, private videos, details and subscriptions. */
public class LiveTest extends AppTest {

	/**
	 * MiDanApp.hasNew is static, so a test that sets it would otherwise leak the badge flag into
	 * later tests.
	 */
	@After
	public void noNews() {
		MiDanApp.hasNew = false;
	}

	/** A call to the stand-in server as the app makes it (form POST with tic); answers its JSON. */
	static JSONObject call(String name, String... kv) throws Exception {
		// All app endpoints share one cgi-bin path, and name is its last segment.
		return post("http://sns.example/cgi-bin/" + name, kv);
	}

	static JSONObject post(String url, String... kv) throws Exception {
		// kv holds alternating keys and values. Only values are URL-encoded, so kv ("title", "a
		// b") appends &title=a+b after the tic.
		StringBuilder form = new StringBuilder("tic=" + MD5Utils.getTic());
		for (int i = 0; i < kv.length; i += 2) {
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Asking for output makes HttpURLConnection send the request as a POST with the form as
		// its body.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes Scanner return the whole response body as one token.
		JSONObject o = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// The whole JSON is the assertion message, so any endpoint answering ret other than 1
		// fails the test with the server's answer in view.
		assertEquals(o.toString(), 1, o.getInt("ret"));
		return o;
	}

	/** The anchor (user 1) publishes a public forecast starting in an hour; kv override the form. */
	static String forecast(String title, String... kv) throws Exception {
		// A LinkedHashMap keeps the defaults in order and lets a kv key replace its default in
		// place; keys that are not defaults are appended at the end.
		Map<String, String> f = new LinkedHashMap<String, String>();
		f.put("uid", "1");
		f.put("title", title);
		f.put("intro", title + "的简介");
		f.put("label", "好物");
		f.put("pub", "true");
		f.put("num", "100");
		f.put("categoryId", "1");
		// The start time is one hour from now in local time, at minute precision, so the video
		// begins as a forecast, not a live.
		f.put("beginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000)));
		for (int i = 0; i < kv.length; i += 2) {
			f.put(kv[i], kv[i + 1]);
		}
		// The map is flattened back into the alternating key/value form that call() expects.
		List<String> form = new ArrayList<String>();
		for (Map.Entry<String, String> e : f.entrySet()) {
			form.add(e.getKey());
			form.add(e.getValue());
		}
		// The vid comes back as a string; tests parse it when they compare it with int intent
		// extras.
		return call("broad_cast_pub", form.toArray(new String[0])).getJSONObject("data").getString("vid");
	}

	static String live(String title, String... kv) throws Exception {
		String vid = forecast(title, kv);
		// Starting the forecast as its owner (uid 1) turns it into a live.
		call("start_live_new", "uid", "1", "vid", vid);
		return vid;
	}

	static String ended(String title, String... kv) throws Exception {
		String vid = live(title, kv);
		// Stopping the live leaves a past video that the lists open as a replay.
		call("stop_live_new", "uid", "1", "vid", vid);
		return vid;
	}

	static ListAdapter adapter(PullToRefreshListView list) {
		// The refreshable ListView's adapter is cast to HeaderViewListAdapter and unwrapped to the
		// app's own adapter; any other adapter type throws ClassCastException.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** The list's rows as its adapter makes them. */
	static List<View> rows(PullToRefreshListView list) {
		ListAdapter a = adapter(list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < a.getCount(); i++) {
			// Passing a null convertView builds a new view for every item, so the result follows
			// the adapter's data whether or not the list has been laid out.
			rows.add(a.getView(i, null, list.getRefreshableView()));
		}
		return rows;
	}

	static List<String> titles(PullToRefreshListView list) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list)) {
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static View row(PullToRefreshListView list, String title) {
		for (View row : rows(list)) {
			// The first row whose title matches exactly wins; the failure message lists every
			// title seen.
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title + " in " + titles(list));
	}

	static void waitForRows(final PullToRefreshListView list, final String shown, final String gone) throws Exception {
		waitFor(shown + " shown, " + gone + " not", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> t = titles(list);
				// A null side is not checked: for example, (shown "A", gone null) waits only for
				// A, and two nulls pass at once.
				return (shown == null || t.contains(shown)) && (gone == null || !t.contains(gone));
			}
		});
	}

	static PullToRefreshListView list(Activity a) {
		return (PullToRefreshListView) a.findViewById(R.id.lv);
	}

	static PopupWindow popupAfterClick(Activity a, int id) {
		a.findViewById(id).performClick();
		// This is the popup opened by the click only if the click opened one; otherwise it is
		// whichever popup came last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the category named in the PopLx_no_commit grid. */
	static void pickCategory(PopupWindow pop, String name) {
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.gv1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A cell is built per adapter position and its choise view is clicked, which is the
			// view that carries the tap.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.choise)).getText().toString().equals(name)) {
				cell.findViewById(R.id.choise).performClick();
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	/**
	 * Types a password into the shown PwdDialog and commits it. Found by class: shown again while its dismissal is
	 * pending, the reused dialog is added with no tag.
	 */
	static void password(final FragmentActivity a, String pwd) throws Exception {
		// A one-element array lets the anonymous Callable hand the found dialog back out.
		final PwdDialog[] d = new PwdDialog[1];
		waitFor("the password dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Fragment f : a.getSupportFragmentManager().getFragments()) {
					// Only dialogs whose view exists count, and the last match in the manager's
					// list is kept.
					if (f instanceof PwdDialog && f.getView() != null) {
						d[0] = (PwdDialog) f;
					}
				}
				return d[0] != null;
			}
		});
		((EditText) d[0].getView().findViewById(R.id.edit)).setText(pwd);
		d[0].getView().findViewById(R.id.commit).performClick();
	}

	/** With all rows on a tall list (so its end shows), a finger drags it up far enough to load the next page. */
	static void pullUp(PullToRefreshListView list) {
		ListView view = list.getRefreshableView();
		// Measuring and laying the list out 100000 px tall fits every row, so its end is visible,
		// which the pull-up gesture needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), 100000);
		// The finger goes down at y 2000 and lifts at 0, an upward drag of 2000 px.
		drag(list, new int[] {2000, 1000, 0, 0});
	}

	/** A finger drags the list down from its top far enough to refresh it. */
	static void pullDown(PullToRefreshListView list) {
		// The finger goes down at y 0 and lifts at 2000, a downward drag of 2000 px.
		drag(list, new int[] {0, 1000, 2000, 2000});
	}

	/** A finger goes down at ys[0], moves through ys[1] and ys[2] and lifts at ys[3]. */
	static void drag(PullToRefreshListView list, int[] ys) {
		// All four events share the down time t and are spaced 10 ms apart (t, t+10, t+20, t+30)
		// at x 100.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
		}
	}

	/** Lays the list out anew at another height, as its parent may without measuring it, before any answer. */
	static void relayout(PullToRefreshListView list) {
		ListView view = list.getRefreshableView();
		// Adding 1 to the height gives a layout pass at a changed size with no measure pass.
		view.layout(0, 0, view.getWidth(), view.getHeight() + 1);
	}

	/** Waits until every request the app has sent is answered and the answers are handled. */
	static void settle() throws Exception {
		// This is the dispatcher of the client shared by OkHttpUtils. No running or queued call
		// means every request has been answered.
		final okhttp3.Dispatcher d = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
		waitFor("all answers", () -> d.runningCallsCount() + d.queuedCallsCount() == 0);
		// The looper idle then runs the answer callbacks that were posted to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	static void assertStarted(Class<?> c, Intent i) {
		// The check compares class names, so the intent must carry an explicit component.
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	@Test
	public void theLiveTabListsLivesAndOpensEachRowByItsKind() throws Exception {
		String onAir = live("直播甲");
		String past = ended("直播乙");
		forecast("预告丙");
		// User 2 is a viewer, not the owner of these videos.
		MiDanApp.uid = "2";

		LiveActivity live = launch(LiveActivity.class, new Intent());
		PullToRefreshListView list = list(live);
		// Waiting for the ended video lets the test assume the list is loaded before checking the
		// other two titles.
		waitForRows(list, "直播乙", null);
		assertTrue(titles(list).contains("直播甲"));
		assertFalse(titles(list).contains("预告丙"));

		row(list, "直播甲").performClick();
		// For a viewer, a live opens the live player and an ended video opens the replay player,
		// each carrying the int vid.
		Intent watch = nextStarted();
		assertStarted(PlayerZActivity.class, watch);
		assertEquals(Integer.parseInt(onAir), watch.getIntExtra("vid", 0));
		row(list, "直播乙").performClick();
		Intent replay = nextStarted();
		assertStarted(PlayerDActivity.class, replay);
		assertEquals(Integer.parseInt(past), replay.getIntExtra("vid", 0));

		// As owner (uid 1), the same live opens the owner's detail screen instead.
		MiDanApp.uid = "1";
		row(list, "直播甲").performClick();
		Intent mine = nextStarted();
		assertStarted(ZBYGDetailActivity.class, mine);
		assertEquals(Integer.parseInt(onAir), ((cn.evnerex.com.midan.bean.DVideoInfo) mine.getSerializableExtra("VideoInfo")).getID());

		// An empty uid counts as signed out and sends the tap to login.
		MiDanApp.uid = "";
		row(list, "直播甲").performClick();
		assertStarted(LoginActivity.class, nextStarted());
	}

	@Test
	public void aPrivateLiveOpensOnlyWithItsPassword() throws Exception {
		String vid = live("私密直播丁", "pub", "false", "pwd", "1234");
		MiDanApp.uid = "2";
		LiveActivity live = launch(LiveActivity.class, new Intent());
		PullToRefreshListView list = list(live);
		waitForRows(list, "私密直播丁", null);
		// The private live shows the lock icon on its row.
		assertEquals(View.VISIBLE, row(list, "私密直播丁").findViewById(R.id.suo).getVisibility());

		row(list, "私密直播丁").performClick();
		// With a wrong password the refusal toast appears, and the assertNull below checks that no
		// screen was started.
		password(live, "0000");
		waitFor("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		row(list, "私密直播丁").performClick();
		password(live, "1234");
		Intent watch = nextStarted();
		assertStarted(PlayerZActivity.class, watch);
		assertEquals(Integer.parseInt(vid), watch.getIntExtra("vid", 0));
	}

	@Test
	public void theLiveTabFiltersByCategoryPublicityAndSearch() throws Exception {
		live("美妆直播戊", "categoryId", "1");
		// The second live is in category 2 and private, so both the category filter and the
		// publicity filter can separate the two.
		live("护肤直播己", "categoryId", "2", "pub", "false", "pwd", "1");
		MiDanApp.uid = "2";
		LiveActivity live = launch(LiveActivity.class, new Intent());
		PullToRefreshListView list = list(live);
		waitForRows(list, "美妆直播戊", null);

		pickCategory(popupAfterClick(live, R.id.btn2), "护肤");
		// The relayout comes before the filter's answer, so the filtered rows must still appear
		// after a size change.
		relayout(list);
		waitForRows(list, "护肤直播己", "美妆直播戊");
		pickCategory(popupAfterClick(live, R.id.btn2), "全部");
		waitForRows(list, "美妆直播戊", null);

		// In the btn3 popup, rb3 leaves only the private live and rb1 shows both again.
		popupAfterClick(live, R.id.btn3).getContentView().findViewById(R.id.rb3).performClick();
		waitForRows(list, "护肤直播己", "美妆直播戊");
		popupAfterClick(live, R.id.btn3).getContentView().findViewById(R.id.rb1).performClick();
		waitForRows(list, "美妆直播戊", null);

		View sort = popupAfterClick(live, R.id.btn1).getContentView();
		assertNotNull(sort.findViewById(R.id.rg1));
		// Committing the sort popup unchanged must keep the list.
		sort.findViewById(R.id.commit).performClick();
		waitForRows(list, "美妆直播戊", null);

		live.findViewById(R.id.search_select_ll).performClick();
		((EditText) live.findViewById(R.id.search_et)).setText("直播");
		((EditText) live.findViewById(R.id.search_et)).setText("戊");
		waitForRows(list, "美妆直播戊", "护肤直播己");
		settle();
		assertEquals(Arrays.asList("美妆直播戊"), titles(list));
		// tv1 switches the search type; after that, the first name hides the public live and the
		// second name brings back the private one.
		popupAfterClick(live, R.id.ib_search_type).getContentView().findViewById(R.id.tv1).performClick();
		((EditText) live.findViewById(R.id.search_et)).setText("阿青");
		waitForRows(list, null, "美妆直播戊");
		((EditText) live.findViewById(R.id.search_et)).setText("蜜蛋");
		waitForRows(list, "护肤直播己", null);
	}

	@Test
	public void theLiveTabButtonsBadgesAndBottomBar() throws Exception {
		MiDanApp.uid = "1";
		MiDanApp.hasNew = true;
		// A single chat message to md1 and an IM login before the launch make the chat badge
		// visible as soon as the screen opens.
		post("http://im.example/im/send", "from", "md3", "to", "md1", "chatType", "single", "text", "在吗");
		EMClient.getInstance().login("md1", "", null);
		final LiveActivity live = launch(LiveActivity.class, new Intent());
		assertEquals(View.VISIBLE, live.findViewById(R.id.new_zan_iv).getVisibility());
		assertEquals(View.VISIBLE, live.findViewById(R.id.new_chat_iv).getVisibility());
		waitFor("the anchor's button", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the layout's text is the anchor's too: the member type's answer must have come
				return MiDanApp.userType == 2
						&& ((TextView) live.findViewById(R.id.commit_btn)).getText().toString().equals("发布直播");
			}
		});

		live.findViewById(R.id.commit_btn).performClick();
		assertStarted(SQzhiBActivity.class, nextStarted());
		live.findViewById(R.id.btn_yugao_btn).performClick();
		assertStarted(YGlistActivity.class, nextStarted());
		// group() and square() are called directly with a null view.
		live.group(null);
		assertStarted(GroupActivity.class, nextStarted());
		live.square(null);
		assertStarted(SquareActivity.class, nextStarted());

		popupAfterClick(live, R.id.btn3).dismiss();
		YGlistActivity yg = launch(YGlistActivity.class, new Intent());
		// The forecast list's popup must be built on its own activity as context.
		assertEquals(yg, popupAfterClick(yg, R.id.btn3).getContentView().getContext());
		// This lets outstanding requests finish before the test ends.
		settle();
	}

	@Test
	public void theForecastListShowsForecastsAndOpensTheTappedOne() throws Exception {
		String vid = forecast("预告庚");
		live("直播辛");
		// User 2 applies to become an anchor, which is expected to make userType 3 and the button
		// text change.
		call("anchor_apply", "uid", "2", "name", "阿青", "sex", "2", "address", "杭州", "idCard", "1", "intro", "爱分享",
				"cardPic", "a.png", "cardPic2", "b.png");
		MiDanApp.uid = "2";
		YGlistActivity yg = launch(YGlistActivity.class, new Intent());
		PullToRefreshListView list = list(yg);
		waitForRows(list, "预告庚", "直播辛");
		waitFor("under review", () -> MiDanApp.userType == 3);
		assertEquals("发布预告", ((TextView) yg.findViewById(R.id.commit_btn)).getText().toString());

		row(list, "预告庚").performClick();
		Intent detail = nextStarted();
		assertStarted(ZBYGDetailActivity.class, detail);
		// The forecast list passes the tapped video as a serializable VideoInfo extra.
		assertEquals(Integer.parseInt(vid), ((VideoInfo) detail.getSerializableExtra("VideoInfo")).getID());
	}

	@Test
	public void aFilterAfterPagingShowsPageOne() throws Exception {
		// Sixteen forecasts in one category fill more than one page: the first page shows 15 rows,
		// including the 16th but not the 1st.
		for (int i = 1; i <= 16; i++) {
			forecast("分页预告" + i, "categoryId", "5");
		}
		MiDanApp.uid = "2";
		YGlistActivity yg = launch(YGlistActivity.class, new Intent());
		final PullToRefreshListView list = list(yg);
		waitForRows(list, "分页预告16", null);
		assertEquals(15, titles(list).size());
		pullUp(list);
		// Pulling up loads the next page, which appends the 1st forecast.
		waitForRows(list, "分页预告1", null);

		pickCategory(popupAfterClick(yg, R.id.btn2), "生活");
		relayout(list);
		// After a filter the list holds page one alone again: 15 rows, with the 1st gone, so paged
		// rows are not kept.
		waitForRows(list, "分页预告16", "分页预告1");
		assertEquals(15, titles(list).size());
	}

	/** Long-presses a row and taps the delete item of the dialog it opens. */
	static void delete(PullToRefreshListView list, String title, String item) {
		// The long press goes to the row's ll_root, and the dialog's item text is checked before
		// it is tapped.
		row(list, title).findViewById(R.id.ll_root).performLongClick();
		TextView op = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.opnion_one_tv);
		assertEquals(item, op.getText().toString());
		op.performClick();
	}

	@Test
	public void myForecastsListMineAndDeleteRemovesTheRow() throws Exception {
		forecast("我的预告壬");
		live("我的直播壬");
		MiDanApp.uid = "1";
		MyYGlistActivity my = launch(MyYGlistActivity.class, new Intent());
		PullToRefreshListView list = list(my);
		waitForRows(list, "我的预告壬", "我的直播壬");

		delete(list, "我的预告壬", "删除预告");
		waitForRows(list, null, "我的预告壬");
		// The server must also return no matching forecast for that title, not just the screen.
		assertEquals(0, call("member_broad_cast_list", "uid", "1", "status", "1", "title", "我的预告壬")
				.getJSONObject("data").getInt("totalCount"));
	}

	@Test
	public void myLivesListMineAndDeleteRemovesTheRow() throws Exception {
		live("我的直播癸");
		String past = ended("我的回放子");
		forecast("我的预告丑");
		MiDanApp.uid = "1";
		MyZBlistActivity my = launch(MyZBlistActivity.class, new Intent());
		PullToRefreshListView list = list(my);
		waitForRows(list, "我的直播癸", "我的预告丑");
		// An ongoing live's status image must be created from the jinxingzhong drawable.
		assertEquals(R.drawable.jinxingzhong, shadowOf(((android.widget.ImageView) row(list, "我的直播癸")
				.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());

		row(list, "我的回放子").performClick();
		// Tapping an ended live in one's own list starts a screen with its vid.
		assertEquals(Integer.parseInt(past), nextStarted().getIntExtra("vid", 0));
		delete(list, "我的回放子", "删除直播");
		waitForRows(list, "我的直播癸", "我的回放子");
	}

	@Test
	public void theBroadcastListChecksALiveBeforeWatching() throws Exception {
		String vid = live("直播寅");
		String over = live("直播卯");
		ended("回放辰");
		MiDanApp.uid = "2";
		ZBlistActivity zb = launch(ZBlistActivity.class, new Intent());
		PullToRefreshListView list = list(zb);
		waitForRows(list, "直播卯", "回放辰");
		MiDanApp.uid = "";
		row(list, "直播寅").performClick();
		assertStarted(LoginActivity.class, nextStarted());
		MiDanApp.uid = "2";

		row(list, "直播寅").performClick();
		Intent watch = nextStarted();
		assertStarted(PlayerZActivity.class, watch);
		assertEquals(Integer.parseInt(vid), watch.getIntExtra("vid", 0));

		// The live ends on the server after the list has loaded, so the tap itself must check its
		// state and refuse with a toast.
		call("stop_live_new", "uid", "1", "vid", over);
		row(list, "直播卯").performClick();
		waitFor("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "直播已结束".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		assertTrue(zb.findViewById(R.id.edit).isShown());
		((EditText) zb.findViewById(R.id.edit)).setText("没有这场");
		zb.findViewById(R.id.search_select_ll).performClick();
		// The relayout comes before the search answer, so the empty result must survive a size
		// change.
		relayout(list);
		waitForRows(list, null, "直播寅");
		zb.findViewById(R.id.btn_yugao_btn).performClick();
		assertStarted(YGlistActivity.class, nextStarted());

		MiDanApp.uid = "1";
		// An anchor (userType 2) signed in as uid 1 is sent to apply for a live.
		MiDanApp.userType = 2;
		zb.Click(zb.findViewById(R.id.commit_btn));
		assertStarted(SQzhiBActivity.class, nextStarted());
	}

	static VideoInfo forecastInfo(String title) throws Exception {
		// The first item of fore_show_list filtered by title is parsed with Gson into the same
		// VideoInfo that the list screens pass.
		String json = call("fore_show_list", "title", title).getJSONObject("data").getJSONArray("videoList")
				.getJSONObject(0).toString();
		return new Gson().fromJson(json, VideoInfo.class);
	}

	@Test
	public void theOwnersDetailGoesLiveAndClosesWhenTheLiveEnds() throws Exception {
		String vid = forecast("预告巳");
		MiDanApp.uid = "1";
		final ZBYGDetailActivity detail = launch(ZBYGDetailActivity.class,
				new Intent().putExtra("VideoInfo", forecastInfo("预告巳")));
		waitFor("the detail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(detail.getWindow().getDecorView()).contains("预告巳的简介");
			}
		});

		View go = detail.findViewById(R.id.func_btn);
		assertEquals(View.VISIBLE, go.getVisibility());
		detail.Click(go);
		Intent zhibo = nextStarted();
		assertStarted(ZhiBoActivity.class, zhibo);
		// Here the vid travels as a string extra, unlike the int extra used by the players.
		assertEquals(vid, zhibo.getStringExtra("vid"));

		// Posting the live-ended event finishes the detail screen.
		EventBus.getDefault().post(new ZhiBoJieShuEvent());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aPrivateForecastIsSubscribedWithItsPassword() throws Exception {
		// Two comma-separated image URLs are expected to show as two rows in lv_pic.
		forecast("私密预告午", "pub", "false", "pwd", "5678",
				"image", "http://img.example/intro/1.jpg,http://img.example/intro/2.jpg");
		ended("作品未");
		MiDanApp.uid = "2";
		final YGDetailActivity detail = launch(YGDetailActivity.class,
				new Intent().putExtra("VideoInfo", forecastInfo("私密预告午")));
		final PullToRefreshListView works = (PullToRefreshListView) detail.findViewById(R.id.lv3);
		waitForRows(works, "作品未", null);
		pullDown(works);
		// A pull-down clears the rows at once, before any answer; after the relayout the rows come
		// back.
		assertEquals(0, titles(works).size());
		relayout(works);
		waitForRows(works, "作品未", null);
		assertEquals(2, ((ListView) detail.findViewById(R.id.lv_pic)).getAdapter().getCount());
		final TextView bottom = (TextView) detail.findViewById(R.id.bottom);

		detail.Click(bottom);
		// Subscribing to a private forecast asks for its password first.
		password(detail, "5678");
		waitFor("the subscription", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bottom.getText().toString().equals("取消订阅")
						&& ((TextView) detail.findViewById(R.id.rb2)).getText().toString().equals("订阅人(1)");
			}
		});
		// The adapter is read here without unwrapping, so position 1 is the first subscriber,
		// after the list's header row.
		assertEquals("阿青", ((TextView) ((PullToRefreshListView) detail.findViewById(R.id.lv2))
				.getRefreshableView().getAdapter().getView(1, null, null).findViewById(R.id.uname_tv)).getText());

		// Cancelling needs no password and drops the subscriber count back to 0.
		detail.Click(bottom);
		waitFor("the cancel", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bottom.getText().toString().equals("订阅")
						&& ((TextView) detail.findViewById(R.id.rb2)).getText().toString().equals("订阅人(0)");
			}
		});
	}
}
