/*
 * Tests of a live's group drive PlayerZActivity as both anchor and viewer against the server.
 * Server calls through call() create the live, file an application and approve it. open() signs a
 * user in, launches the player and waits until the group button's text and the video detail have
 * both arrived. menu() taps an item of the group button's popup and then idles the main looper.
 * rows() and name() read the ZbQunFragment list through its adapter. The first test approves an
 * application on screen; the second sends a chat message before the viewer is approved and checks
 * that the viewer sees it later.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.LiveTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.PlayerZActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The live group: its applications and members (ZbQunFragment) and its chat. */
public class LiveGroupTest extends AppTest {

	/**
	 * User uid (signed in to IM too) on the live's screen, once the group button tells the identity and the detail,
	 * which shows the comments below, has come.
	 */
	static PlayerZActivity open(int uid, String vid, final String qun) throws Exception {
		// The sign-in comes before the launch, so the screen's requests are made as this user.
		TeamTest.as(uid);
		final PlayerZActivity z = launch(PlayerZActivity.class, new Intent().putExtra("vid", Integer.parseInt(vid)));
		waitFor(qun, () -> ((TextView) z.findViewById(R.id.qun)).getText().toString().equals(qun)
				&& ReflectionHelpers.getField(z, "videoDetail") != null);
		return z;
	}

	/** Picks an item (apply_btn, member_btn, ...) of the group button's menu. */
	static void menu(PlayerZActivity z, int item) {
		z.Click(z.findViewById(R.id.quncaozuo_btn));
		// The popup is taken as the latest one the application recorded, so this only works right
		// after the click that opens it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
		// Idling the main looper for 50 ms lets the work posted by the click run before the caller
		// reads the fragment it switched to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static View fragment(PlayerZActivity z, String field) {
		// The field is read by reflection, so the string must match the activity's field name
		// exactly.
		return ((Fragment) ReflectionHelpers.getField(z, field)).getView();
	}

	static List<View> rows(PlayerZActivity z) {
		// The rows are fresh views built by the adapter, one per item, rather than the children
		// laid out on screen.
		return LiveTest.rows((PullToRefreshListView) fragment(z, "zbQunFragment").findViewById(R.id.lv));
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.uname_tv)).getText().toString();
	}

	@Test
	public void theAnchorApprovesAViewerWhoBecomesAMember() throws Exception {
		String vid = LiveTest.live("群直播");
		// User 2 applies before the anchor opens the screen, so the application is already there
		// when the list first loads.
		call("livegroup_apply", "userId", "2", "vid", vid, "reason", "想学化妆");
		final PlayerZActivity z = open(1, vid, "进入群");
		z.Click(z.findViewById(R.id.qun));
		menu(z, R.id.apply_btn);
		// The application list loads asynchronously, so the test polls until it holds exactly the
		// one row.
		waitFor("the application", () -> rows(z).size() == 1);
		assertEquals("阿青", name(rows(z).get(0)));
		Button agree = (Button) rows(z).get(0).findViewById(R.id.agree_btn);
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();
		// Both the toast and the emptied list are required, so approval must also remove the row
		// from the application list.
		waitFor("approved", () -> "已通过".equals(ShadowToast.getTextOfLatestToast()) && rows(z).isEmpty());

		menu(z, R.id.member_btn);
		waitFor("the member", () -> rows(z).size() == 1);
		assertEquals("阿青", name(rows(z).get(0)));
		// In the member list the same row layout hides its agree button.
		assertEquals(View.GONE, rows(z).get(0).findViewById(R.id.agree_btn).getVisibility());

		// Reopening as the approved viewer must reach the same group button text; open() itself
		// waits for it.
		open(2, vid, "进入群");
	}

	@Test
	public void aMessageInTheLiveGroupChatReachesAMemberApprovedLater() throws Exception {
		String vid = LiveTest.live("聊天直播");
		call("livegroup_apply", "userId", "2", "vid", vid, "reason", "来聊天");
		PlayerZActivity anchor = open(1, vid, "进入群");
		anchor.Click(anchor.findViewById(R.id.qun));
		menu(anchor, R.id.apply_btn);
		menu(anchor, R.id.message_btn);
		assertFalse(((Fragment) ReflectionHelpers.getField(anchor, "conversationFragment")).isHidden());
		// Child 1 of the conversation fragment's root is the input row: its child 0 is the text
		// field and its child 1 is the send button.
		ViewGroup input = (ViewGroup) ((ViewGroup) fragment(anchor, "conversationFragment")).getChildAt(1);
		((EditText) input.getChildAt(0)).setText("欢迎");
		input.getChildAt(1).performClick();
		// The test polls the IM server for md1's messages from time 0 until the text is stored, so
		// the message exists before the viewer is approved.
		waitFor("the message on the server", () -> LiveTest.post("http://im.example/im/fetch", "user", "md1", "since", "0")
				.toString().contains("欢迎"));
		// Approval goes straight to the server as the anchor (uid 1), not through the screen.
		call("livegroup_agree", "uid", "1", "userId", "2", "vid", vid);

		PlayerZActivity viewer = open(2, vid, "进入群");
		viewer.Click(viewer.findViewById(R.id.qun));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Child 0 of the conversation root is the message list.
		final ListView messages = (ListView) ((ViewGroup) fragment(viewer, "conversationFragment")).getChildAt(0);
		// Each item renders as sender, a full-width colon, then the text, and exactly one message
		// is expected.
		waitFor("the message", () -> messages.getCount() == 1
				&& messages.getAdapter().getItem(0).toString().equals("md1：欢迎"));
	}
}
