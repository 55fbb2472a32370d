/*
 * Checks the team-space screens by seeding data through the TeamTest server helpers and then
 * driving the activities directly. topic builds the data for a test: it has uid 2 join the team,
 * publishes a one-image topic as the leader and reads the topic's id back from the team's topic
 * list. Each test then picks the viewing user with as and calls the activity's click handlers with
 * a null view. Results load asynchronously, so checks go through waitFor or shows, which poll
 * until the screen matches, rather than reading the views once.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.TeamTest.as;
import static cn.evnerex.com.midan.TeamTest.call;
import static cn.evnerex.com.midan.TeamTest.decor;
import static cn.evnerex.com.midan.TeamTest.join;
import static cn.evnerex.com.midan.TeamTest.shows;
import static cn.evnerex.com.midan.TeamTest.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.SpaceDetailActivity;
import cn.evnerex.com.midan.activity.ZanSpaceActivity;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.dialog.WeixinDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The team space: a topic's detail with likes and comments, and the new likes and comments of my topics. */
public class SpaceTest extends AppTest {

	/** A topic of leader in a new team that uid 2 has joined. */
	static int topic(int leader, String title, String content) throws Exception {
		// Makes a new team titled title and led by leader for every call, so tests do not share
		// topics; the overload below reuses an existing tid.
		return topic(leader, team(leader, title), content);
	}

	static int topic(int leader, int tid, String content) throws Exception {
		// uid 2 joins before the topic is published, so the tests that view as uid 2 are members
		// of the topic's team.
		join(leader, tid, 2);
		call("topic_pub", "uid", "" + leader, "tid", "" + tid, "content", content, "image", "http://img.example/t1.png");
		// The id comes from the first row of the team's topic list; in a team made fresh by the
		// overload above, that row is the only topic.
		return call("topic_list", "uid", "" + leader, "tid", "" + tid).getJSONArray("dataList").getJSONObject(0)
				.getInt("id");
	}

	static void text(final View v, final String text) throws Exception {
		// Polls until the view's text equals text exactly; text also serves as the wait's
		// description when it times out.
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) v).getText().toString().equals(text);
			}
		});
	}

	@Test
	public void aMemberLikesAndCommentsATopicAndSeesBothTabs() throws Exception {
		// Leader uid 1 writes the topic, and uid 2, already a member, views it.
		int id = topic(1, "话题详情团", "团里的第一条话题");
		as(2);
		SpaceDetailActivity s = launch(SpaceDetailActivity.class, new Intent().putExtra("id", id));
		shows(decor(s), "团里的第一条话题", true);
		shows(decor(s), "评论(0)", true);
		// Like works as a toggle: this call raises the count to 1, and the second call further
		// down brings it back to 0.
		s.like(null);
		text(s.findViewById(R.id.agent_user_btn), "点赞(1)");
		// Switches to the likes tab, so like_user_ll lists the likers, here the viewing user.
		s.agentUser(null);
		shows(s.findViewById(R.id.like_user_ll), "阿青", true);

		// Opens the input row; after send, the comment count goes to 1 and the row is hidden
		// again.
		s.comment(null);
		assertEquals(View.VISIBLE, s.findViewById(R.id.input_ll).getVisibility());
		((TextView) s.findViewById(R.id.mExtSendInfo)).setText("说得真好");
		s.send(null);
		text(s.findViewById(R.id.normal_user_btn), "评论(1)");
		assertEquals(View.GONE, s.findViewById(R.id.input_ll).getVisibility());
		s.normalUser(null);
		shows(s.findViewById(R.id.comment_ll), "说得真好", true);
		s.like(null);
		text(s.findViewById(R.id.agent_user_btn), "点赞(0)");
	}

	@Test
	public void aTopicSharesOpensItsAuthorAndItsImages() throws Exception {
		int id = topic(3, "话题分享团", "分享这条话题");
		as(2);
		SpaceDetailActivity s = launch(SpaceDetailActivity.class, new Intent().putExtra("id", id));
		shows(decor(s), "分享这条话题", true);
		s.share(null);
		// Share shows a WeixinDialog, which the test finds as the latest dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WeixinDialog);
		s.info(null);
		// info starts InfoActivity with the topic author's uid, 3, as its extra.
		Intent card = nextStarted();
		assertEquals(InfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(3, card.getIntExtra("uid", 0));
		((ViewGroup) s.findViewById(R.id.image_content_one_ll)).getChildAt(0).performClick();
		// The pager holds one page because topic publishes exactly one image URL.
		assertEquals(View.VISIBLE, s.findViewById(R.id.image_rl).getVisibility());
		assertEquals(1, ((android.support.v4.view.ViewPager) s.findViewById(R.id.gallery_vp)).getAdapter().getCount());
		s.imageHide(null);
		assertEquals(View.GONE, s.findViewById(R.id.image_rl).getVisibility());
	}

	@Test
	public void tapsBeforeTheTopicHasLoadedDoNothing() throws Exception {
		int id = topic(3, "未加载团", "还在加载的话题");
		as(2);
		// The array lets the lambda record an exception thrown on any thread, such as a crash from
		// an early tap.
		final Throwable[] failed = new Throwable[1];
		// The previous handler is put back in finally, so later tests run with the normal handler
		// even if this one fails.
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed[0] = e);
		try {
			// Only create() has run, so the info, play and like calls below reach the activity
			// before the topic has loaded.
			ActivityController<SpaceDetailActivity> c = Robolectric.buildActivity(SpaceDetailActivity.class,
					new Intent().putExtra("id", id)).create();
			SpaceDetailActivity s = c.get();
			s.info(null);
			s.play(null);
			s.like(null);
			// Finishing the lifecycle must still load and show the topic; afterwards nothing may
			// have crashed and no activity may have been started by the early taps.
			c.start().resume().visible();
			shows(decor(s), "还在加载的话题", true);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertNull(failed[0]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void newLikesAndCommentsOfMyTopicsOpenTheTopicAndAreMarkedRead() throws Exception {
		final int tid = team(1, "话题消息团");
		final int id = topic(1, tid, "我的话题");
		// uid 2 likes and then comments on uid 1's topic, giving uid 1 one unread message of each
		// kind.
		call("topic_zan", "uid", "2", "tid", "" + id, "type", "1");
		call("topic_comment_pub", "uid", "2", "tid", "" + id, "content", "来评论了");
		as(1);
		ActivityController<ZanSpaceActivity> c = Robolectric.buildActivity(ZanSpaceActivity.class,
				new Intent().putExtra("tid", tid)).setup();
		ZanSpaceActivity z = c.get();
		final ListView list = (ListView) z.findViewById(R.id.zan_lv);
		// The screen opens on the comments tab: one row holding the comment's text.
		waitFor("the comment", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1
						&& "来评论了".equals(((Zan) list.getAdapter().getItem(0)).content);
			}
		});
		// On the likes tab the single row is a like, whose content is empty.
		z.zan(null);
		assertEquals("", ((Zan) list.getAdapter().getItem(0)).content);

		// a reload keeps the likes tab's list
		join(1, tid, 4);
		call("topic_zan", "uid", "4", "tid", "" + id, "type", "1");
		// The stop and restart cycle reloads the screen; two rows then show that the likes tab
		// stayed selected.
		c.pause().stop().restart().start().resume();
		MemberTest.rows(list, 2);
		list.performItemClick(null, 0, 0);
		Intent open = nextStarted();
		assertEquals(SpaceDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("id", 0));
		// Opening the row marks the topic's likes read, so the unread like list empties, while the
		// unread comment is left untouched.
		waitFor("likes read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TeamTest.call("topic_message_zan_list", "uid", "1", "tid", "" + tid).getJSONArray("dataList")
						.length() == 0;
			}
		});
		assertEquals(1, call("topic_message_comment_list", "uid", "1", "tid", "" + tid).getJSONArray("dataList")
				.length());
	}
}
