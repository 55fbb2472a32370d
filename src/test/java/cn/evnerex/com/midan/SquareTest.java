/*
 * Checks the square feed, the ad carousel and ad list, the likes list, a post's detail and a
 * user's post list, using data each test creates itself. server posts a form to the HTTP server
 * the way another user's screen would and fails the test on any reply whose ret is not 1; publish
 * and like use it to add posts and likes. open sets the static MiDanApp.uid and isLevelOne before
 * launching, because the screens read them as soon as they start. Frames are paused, so shown and
 * row run a 20 ms frame on each poll and then search the visible view tree for a text; row climbs
 * from that text up to its list or feed row.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.ADActivity;
import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.InviteUserSelectActivity;
import cn.evnerex.com.midan.activity.ShoutActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.activity.SquareDetailActivity;
import cn.evnerex.com.midan.activity.UserSquareActivity;
import cn.evnerex.com.midan.activity.WebPageActivity;
import cn.evnerex.com.midan.activity.ZanActivity;
import cn.evnerex.com.midan.adapter.SquareListAdapter;
import cn.evnerex.com.midan.adapter.ZanListAdapter;
import cn.evnerex.com.midan.data.AD;
import cn.evnerex.com.midan.data.Square;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.view.CarouselView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The square: feed (ads, new likes, refresh, pages, likes, who may post), the likes list, a post's detail and a
 * user's posts. Each test makes its own posts on the stand-in server (as other users' screens would).
 */
public class SquareTest extends AppTest {

	/** Calls the stand-in server as another user's screen would; answers data. */
	static JSONObject server(String name, String... params) throws Exception {
		// params alternate names and values, and only the values are URL-encoded; an odd count
		// throws at params[i + 1].
		StringBuilder form = new StringBuilder("tic=" + PublicUtils.createTic());
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// setDoOutput(true) makes the connection send the form as a POST body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://sns.example/cgi-bin/" + name).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// The \A delimiter makes the whole body one token; an empty body makes next() throw.
		JSONObject reply = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		assertEquals(reply.toString(), 1, reply.getInt("ret"));
		// optJSONObject returns null when data is absent, so callers that read fields from it,
		// such as publish, then throw.
		return reply.optJSONObject("data");
	}

	static int publish(int uid, String content, String images) throws Exception {
		// images is a comma-separated list of URLs, or "" for a post without pictures; the new
		// post's id is returned.
		return server("square_pub", "uid", "" + uid, "content", content, "image", images).getInt("id");
	}

	static void like(int uid, int id) throws Exception {
		server("square_zan", "uid", "" + uid, "id", "" + id, "type", "1");
	}

	static <T extends Activity> T open(Class<T> c, String uid, int isLevelOne, String key, int value) {
		// Static app state, read by the screen when it starts; it has to be set before launch, and
		// it carries over into later tests.
		MiDanApp.uid = uid;
		MiDanApp.isLevelOne = isLevelOne;
		return launch(c, new Intent().putExtra(key, value));
	}

	static <T extends Activity> T open(Class<T> c, String uid, int isLevelOne) {
		// Passes a from extra of 0 where the test names no extra.
		return open(c, uid, isLevelOne, "from", 0);
	}

	/** Waits until the row showing content shows the like count. */
	static View liked(final Activity a, final String content, final String count) throws Exception {
		// Each poll looks up the row again, because a reload recreates rows and a view held from
		// earlier would stay stale.
		waitFor(content + " liked " + count, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return text(row(a, content), R.id.good_number_tv).equals(count);
			}
		});
		return row(a, content);
	}

	/** Long-presses a list row and picks 删除广场. */
	static void delete(View r) {
		// r must be a direct child of a ListView, which is what row returns for list rows.
		ListView list = (ListView) r.getParent();
		// Calls the long-click listener directly, with the row's index among the list's children
		// as its position.
		list.getOnItemLongClickListener().onItemLongClick(list, r, list.indexOfChild(r), 0);
		// The long press opens a dialog; its option is found by text in that dialog's window and
		// clicked.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除广场").performClick();
	}

	/** Runs a frame (frames are paused): windows attach and lay out, so lists and pagers make their rows. */
	static View frame(Activity a) {
		// Advances the paused main looper by 20 ms, so pending layout and frame callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		return a.getWindow().getDecorView();
	}

	static TextView find(View v, String text) {
		// A subtree that is INVISIBLE or GONE is skipped completely, so text inside it is never
		// found.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		// Depth-first search, where the first match in child order wins; for a view that is not a
		// ViewGroup the loop does not run.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Waits until the screen shows text; answers its view. */
	static TextView shown(final Activity a, final String text) throws Exception {
		final TextView[] found = new TextView[1];
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The frame runs before each search, so rows added by a load are laid out before
				// the text is looked for.
				return (found[0] = find(frame(a), text)) != null;
			}
		});
		return found[0];
	}

	/** Waits until the screen shows text; answers the row (of the feed or a list) holding it. */
	static View row(Activity a, String text) throws Exception {
		View v = shown(a, text);
		// Stops at a row whose parent is a ListView or the feed's water_fall_content_ll; text
		// inside neither ends in a cast failure at the root.
		while (!(v.getParent() instanceof ListView) && ((View) v.getParent()).getId() != R.id.water_fall_content_ll) {
			v = (View) v.getParent();
		}
		return v;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void touch(View v, long time, int action, float y) {
		// Down time and event time are both time, x is fixed at 10, and only y changes between
		// calls.
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, y, 0));
	}

	static void waitDialogGone() throws Exception {
		waitFor("the progress dialog to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Checks the latest dialog, so a progress dialog must already have been shown.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void anAdInTheCarouselOpensItsPage() throws Exception {
		SquareActivity square = open(SquareActivity.class, "", -1);
		shown(square, "更多活动");
		// The carousel's first child is its ViewPager.
		ViewPager pager = (ViewPager) ((ViewGroup) square.findViewById(R.id.promo_sg)).getChildAt(0);
		View page = null;
		// The page on screen is the child whose left edge equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				page = pager.getChildAt(i);
			}
		}
		// Maps the pager's current item to an ad by taking it modulo 3; for example, item 4 gives
		// ad 1.
		JSONObject ad = server("square_index_ad").getJSONArray("dataList").getJSONObject(pager.getCurrentItem() % 3);

		page.performClick();
		Intent web = nextStarted();

		assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
		WebPageActivity page2 = launch(WebPageActivity.class, web);
		assertEquals(ad.getString("title"), text(page2.getWindow().getDecorView(), R.id.title_tv));
		WebView wv = (WebView) page2.findViewById(R.id.content_wv);
		// The ad's link becomes the URL the web view loads, and its title becomes the screen's
		// title.
		assertEquals(ad.getString("link"), shadowOf(wv).getLastLoadedUrl());
		// a link tapped in the page (or a redirect) is left to the web view to load
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://sns.example/m/ad/2.htm"));
	}

	@Test
	public void noAdsLeaveTheCarouselEmpty() throws Exception {
		// A bare Activity is enough to host the carousel; with an empty ad list it adds no
		// children.
		CarouselView carousel = new CarouselView(launch(Activity.class, new Intent()));
		carousel.initAddress(new ArrayList<AD>());
		assertEquals(0, carousel.getChildCount());
	}

	@Test
	public void moreOpensTheAdListWhoseRowsOpenTheirPages() throws Exception {
		SquareActivity square = open(SquareActivity.class, "", -1);
		shown(square, "更多活动").performClick();
		Intent more = nextStarted();
		assertEquals(ADActivity.class.getName(), more.getComponent().getClassName());
		ADActivity ads = launch(ADActivity.class, more);

		View r = row(ads, "蜜蛋直播间开播啦");
		((ListView) r.getParent()).performItemClick(r, 1, 1);
		Intent web = nextStarted();

		assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("蜜蛋直播间开播啦", web.getStringExtra("title"));
		assertEquals("http://sns.example/m/ad/2.htm", web.getStringExtra("url"));
	}

	@Test
	public void newLikesShowInTheBannerWhichOpensTheLikes() throws Exception {
		// uid 3 likes uid 4's new post, so the banner tells uid 4 of one new message and sets
		// MiDanApp.hasNew.
		like(3, publish(4, "有人赞我吗", ""));
		SquareActivity square = open(SquareActivity.class, "4", 0);

		shown(square, "1条新消息");
		assertEquals(View.VISIBLE, square.findViewById(R.id.new_zan_iv).getVisibility());
		assertTrue(MiDanApp.hasNew);
		square.findViewById(R.id.new_ll).performClick();

		assertEquals(ZanActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void pullingDownReloadsTheFeedAndKeepsTheHeader() throws Exception {
		publish(3, "刷新之前", "");
		SquareActivity square = open(SquareActivity.class, "", -1);
		shown(square, "刷新之前");
		publish(3, "刷新之后", "");

		View sv = square.findViewById(R.id.water_fall_sv);
		long t = SystemClock.uptimeMillis();
		// Two MOVE events 390 px apart, then UP, make the pull-down; no DOWN event is sent.
		touch(sv, t, MotionEvent.ACTION_MOVE, 10);
		touch(sv, t, MotionEvent.ACTION_MOVE, 400);
		touch(sv, t, MotionEvent.ACTION_UP, 400);

		shown(square, "刷新之后");
		// After the reload the header with the ad carousel must still be there.
		assertNotNull(find(frame(square), "更多活动"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOfTen() throws Exception {
		// Eleven posts, one more than the feed's page of ten.
		for (int i = 1; i <= 11; i++) {
			publish(3, "分页" + i, "");
		}
		SquareActivity square = open(SquareActivity.class, "", -1);
		ViewGroup list = (ViewGroup) row(square, "分页11").getParent();
		// One child for the header plus ten rows; the oldest post, 分页1, is not on the first page.
		assertEquals(1 + 10, list.getChildCount());
		assertNull(find(frame(square), "分页1"));
		View first = list.getChildAt(1);
		// Reloads the feed and waits until row 1 is a new view, so the reload has finished before
		// the scroll.
		square.update();
		waitFor("the feed again", () -> list.getChildAt(1) != first);

		View sv = square.findViewById(R.id.water_fall_sv);
		// Scrolling far past the end, then one MOVE event, loads the next page; both 分页1 and 分页11
		// then show, so the page was appended and did not replace the feed.
		sv.scrollTo(0, 100000);
		touch(sv, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10);

		shown(square, "分页1");
		assertNotNull(find(frame(square), "分页11"));
	}

	@Test
	public void anEmptyFirstPageStillShowsTheHeader() throws Exception {
		// Deletes page by page until the first page comes back empty; each delete passes the
		// post's id and its owner's uid.
		for (JSONArray posts; (posts = server("square_index").getJSONArray("dataList")).length() > 0;) {
			for (int i = 0; i < posts.length(); i++) {
				JSONObject p = posts.getJSONObject(i);
				server("square_delete", "id", p.getString("id"), "uid", p.getString("uid"));
			}
		}
		SquareActivity square = open(SquareActivity.class, "", -1);
		waitDialogGone();

		assertEquals(View.VISIBLE, square.findViewById(R.id.content_ll).getVisibility());
		assertNotNull(find(frame(square), "更多活动"));
	}

	@Test
	public void theHeartLikesAPostAndTakesTheLikeBack() throws Exception {
		publish(3, "点我一下", "");
		SquareActivity square = open(SquareActivity.class, "1", 1);
		// Starting from 0, one tap raises the count to 1 and selects the heart; a second tap
		// brings back 0 and the plain heart.
		liked(square, "点我一下", "0").findViewById(R.id.good_iv).performClick();

		ImageView heart = (ImageView) liked(square, "点我一下", "1").findViewById(R.id.good_iv);
		assertEquals(R.drawable.good_select, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();

		heart = (ImageView) liked(square, "点我一下", "0").findViewById(R.id.good_iv);
		assertEquals(R.drawable.good, shadowOf(heart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void onlyLevelOneMembersMayPost() throws Exception {
		// With uid 1 and isLevelOne 1, the cancel button shows and 发布 opens ShoutActivity; with
		// uid 2 and 0 it is hidden, an alert appears and nothing starts.
		SquareActivity agent = open(SquareActivity.class, "1", 1);
		assertEquals(View.VISIBLE, agent.findViewById(R.id.cancel_btn).getVisibility());
		shown(agent, "发布").performClick();
		assertEquals(ShoutActivity.class.getName(), nextStarted().getComponent().getClassName());

		SquareActivity normal = open(SquareActivity.class, "2", 0);
		assertEquals(View.GONE, normal.findViewById(R.id.cancel_btn).getVisibility());
		shown(normal, "发布").performClick();
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				normal.getString(R.string.square_add_alert_content)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theLikesListLoadsOnOpenAndARowOpensThePostAndMarksItRead() throws Exception {
		final int id = publish(2, "看看谁赞了", "");
		like(3, id);
		// Clears the shared static like list, so the screen loads its rows from the server when it
		// opens.
		MiDanApp.zanList = new ArrayList<Zan>();
		ZanActivity zans = open(ZanActivity.class, "2", 0);

		View r = row(zans, "看看谁赞了");
		assertEquals("王老师", text(r, R.id.name_tv));
		ListView list = (ListView) r.getParent();
		list.performItemClick(r, list.indexOfChild(r), 0);
		Intent detail = nextStarted();

		assertEquals(SquareDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getIntExtra("id", -1));
		waitFor("the like marked read", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The trailing comma keeps an id from matching a longer one that starts with it,
				// such as 12 inside 123.
				return !server("message_zan_list", "uid", "2").toString().contains("\"bid\":" + id + ",");
			}
		});
	}

	@Test
	public void aRecycledLikeRowKeepsNoNameOrAvatarOfThePreviousOne() throws Exception {
		Zan named = new Zan(), blank = new Zan();
		named.uname = "王老师";
		named.upic = "http://img.example/avatar/3.png";
		ZanListAdapter adapter = new ZanListAdapter(launch(Activity.class, new Intent()), Arrays.asList(named, blank));
		View r = adapter.getView(0, null, null);
		ImageView avatar = (ImageView) r.findViewById(R.id.avatar_iv);
		// Waits until the first row's avatar has loaded and replaced the app_logo placeholder.
		waitFor("the first avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.mipmap.app_logo);

		// Passing r as the recycled view must return r itself; the blank Zan then has to clear the
		// name and put back the placeholder.
		assertEquals(r, adapter.getView(1, r, null));
		assertEquals("", text(r, R.id.name_tv));
		assertEquals(R.mipmap.app_logo, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void myPostShowsItsLikersByTypeAndAManagerMayInviteThem() throws Exception {
		// Two comma-separated image URLs give two thumbnails.
		int id = publish(1, "我的新品", "http://img.example/square/a.jpg,http://img.example/square/b.jpg");
		// Likes come from uids 2 and 3, so the count reads 点赞(2) and each tab below lists one
		// liker.
		like(2, id);
		like(3, id);
		SquareDetailActivity detail = open(SquareDetailActivity.class, "1", 1, "id", id);
		shown(detail, "阿青");
		waitDialogGone();

		assertEquals("蜜蛋小美", text(detail.getWindow().getDecorView(), R.id.name_tv));
		assertEquals("我的新品", text(detail.getWindow().getDecorView(), R.id.content_tv));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.image_content_one_ll)).getChildCount());
		assertEquals("点赞(2)", text(detail.getWindow().getDecorView(), R.id.good_number_two_tv));
		detail.findViewById(R.id.agent_user_btn).performClick();
		// On this tab the operation button is hidden; on the normal-user tab it shows and leads to
		// InviteUserSelectActivity with MiDanApp.zanUserList filled.
		assertEquals(View.GONE, detail.findViewById(R.id.operation_btn).getVisibility());
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.like_user_ll)).getChildCount());
		shown(detail, "王老师");
		detail.findViewById(R.id.normal_user_btn).performClick();
		shown(detail, "阿青");
		detail.findViewById(R.id.operation_btn).performClick();

		assertEquals(InviteUserSelectActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("阿青", MiDanApp.zanUserList.get(0).uname);
	}

	@Test
	public void operatingWithoutBeingATutorManagerGivesAnAlert() throws Exception {
		int id = publish(2, "普通用户的广场", "");
		like(4, id);
		// Here uid 2, with isLevelOne 0, owns the post; pressing operation gives the alert and
		// starts nothing.
		SquareDetailActivity detail = open(SquareDetailActivity.class, "2", 0, "id", id);
		shown(detail, "小林");
		waitDialogGone();

		detail.findViewById(R.id.operation_btn).performClick();

		assertEquals(detail.getString(R.string.square_detail_operation_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anotherUsersPostCanBeLikedSharedAndLeadsToItsAuthor() throws Exception {
		int id = publish(3, "王老师的广场", "");
		SquareDetailActivity detail = open(SquareDetailActivity.class, "4", 0, "id", id);
		shown(detail, "王老师的广场");
		// On another user's post like_rl is hidden, and the avatar opens the author with from 1
		// and uid 3.
		assertEquals(View.GONE, detail.findViewById(R.id.like_rl).getVisibility());

		detail.findViewById(R.id.good_iv).performClick();
		waitFor("the like", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(detail.getWindow().getDecorView(), R.id.good_number_tv).equals("1");
			}
		});
		detail.findViewById(R.id.avatar_iv).performClick();
		Intent info = nextStarted();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("from", -1));
		assertEquals(3, info.getIntExtra("uid", -1));

		shown(detail, "分享").performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// Picking a target in the share dialog closes the dialog.
		share.findViewById(R.id.share3_iv).performClick();
		assertFalse(share.isShowing());
	}

	/** The saved picture's address gives a Base64 name with '/' (from the '?'). */
	@Test
	public void anImageOpensFullScreenAndADoubleTapSavesIt() throws Exception {
		int id = publish(3, "三张图", "http://img.example/square/x.jpg,http://img.example/square/yy.jpg?w=640,"
				+ "http://img.example/square/z.jpg");
		SquareDetailActivity detail = open(SquareDetailActivity.class, "", -1, "id", id);
		shown(detail, "三张图");
		((ViewGroup) detail.findViewById(R.id.image_content_one_ll)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.image_rl).getVisibility());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.gallery_vp);
		// Tapping the second thumbnail opens the gallery at item 1.
		assertEquals(1, pager.getCurrentItem());

		frame(detail);
		View page = pager.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Two down and up pairs 50 ms apart make a double tap, which shows the save bar.
		touch(page, t, MotionEvent.ACTION_DOWN, 10);
		touch(page, t + 50, MotionEvent.ACTION_UP, 10);
		touch(page, t + 100, MotionEvent.ACTION_DOWN, 10);
		touch(page, t + 150, MotionEvent.ACTION_UP, 10);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.save_ll).getVisibility());
		shown(detail, "保存图片").performClick();

		assertEquals(detail.getString(R.string.community_save_image_success, Constants.SAVED_IMAGE_PATH),
				ShadowToast.getTextOfLatestToast());
		// The save folder must hold exactly one non-empty file after the save.
		File[] saved = new File(Constants.SAVED_IMAGE_PATH).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	@Test
	public void myPostsListLikesOpensAndDeletesOnLongPress() throws Exception {
		int id = publish(1, "我自己的一条", "");
		// uid 1 views their own posts, so this list allows liking, opening and deleting a post.
		final UserSquareActivity mine = open(UserSquareActivity.class, "1", 1, "uid", 1);
		liked(mine, "我自己的一条", "0").findViewById(R.id.good_iv).performClick();
		View r = liked(mine, "我自己的一条", "1");
		ListView list = (ListView) r.getParent();
		list.performItemClick(r, list.indexOfChild(r), 0);
		assertEquals(id, nextStarted().getIntExtra("id", -1));

		// Long-press delete of one's own post: the row goes away and the server's list for uid 1
		// no longer contains the post.
		delete(r);

		waitFor("the post gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(frame(mine), "我自己的一条") == null;
			}
		});
		assertFalse(server("member_square_list", "uid", "1").toString().contains("我自己的一条"));
	}

	@Test
	public void aRecycledPostRowKeepsNoTextOfThePreviousPost() throws Exception {
		Square full = new Square(), empty = new Square();
		full.content = "上一条的文字";
		// Both posts share one empty image list, so content is the only field that differs between
		// them.
		full.imageList = empty.imageList = new ArrayList<String>();
		SquareListAdapter adapter = new SquareListAdapter(launch(Activity.class, new Intent()),
				Arrays.asList(full, empty), null);
		View r = adapter.getView(0, null, null);

		assertEquals(r, adapter.getView(1, r, null));
		assertEquals("", text(r, R.id.content_tv));
	}

	@Test
	public void deletingAnotherUsersPostIsRefused() throws Exception {
		publish(3, "不是我的", "");
		// uid 1 views uid 3's posts; the delete is refused with a toast, and the post stays on the
		// server.
		UserSquareActivity theirs = open(UserSquareActivity.class, "1", 1, "uid", 3);

		delete(row(theirs, "不是我的"));

		waitFor("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "只能删除自己发布的广场".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(server("member_square_list", "uid", "3").toString().contains("不是我的"));
	}
}
