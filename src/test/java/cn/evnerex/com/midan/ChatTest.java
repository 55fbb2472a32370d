/*
 * Runs chat scenarios between several users on one emulated phone. as() tears down every screen
 * opened through show() before TeamTest.as signs in another user, since the IM client is one for
 * the app. Helpers find a chat row in the chat tab by its text, open it through the started intent
 * into TalkActivity and send text, while post() calls the app server or IM service directly to set
 * up or check state the screens can't. Teams are made and joined through TeamTest before users
 * switch.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.TeamTest.call;
import static cn.evnerex.com.midan.TeamTest.decor;
import static cn.evnerex.com.midan.TeamTest.has;
import static cn.evnerex.com.midan.TeamTest.join;
import static cn.evnerex.com.midan.TeamTest.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.AddChatActivity;
import cn.evnerex.com.midan.activity.ChatActivity;
import cn.evnerex.com.midan.activity.GroupActivity;
import cn.evnerex.com.midan.activity.TalkActivity;
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The chat tab, team group chat with mute, one-to-one chats started from a team and deleted. */
public class ChatTest extends AppTest {

	/**
	 * Controllers of the screens shown since the last user switch; cleared before each test so an
	 * earlier test's screens are never driven again.
	 */
	static List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void noScreens() {
		screens.clear();
	}

	/** Another user on this phone: the screens shown so far close first (the IM client is one for the app). */
	static void as(int uid) {
		// Each screen goes through pause, stop and destroy in lifecycle order before the signed-in
		// user changes.
		for (ActivityController<?> a : screens) {
			a.pause().stop().destroy();
		}
		screens.clear();
		TeamTest.as(uid);
	}

	static <T extends Activity> T show(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start and resume; the controller is kept so
		// as() can destroy it later.
		ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
		screens.add(a);
		return a.get();
	}

	static void shows(final View root, final String text, final boolean shown) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// Compares with shown, so the same helper waits for a text to appear (true) or to
				// disappear (false).
				return has(root, text) == shown;
			}
		});
	}

	/** The chat tab once it lists the chat named title. */
	static ChatActivity tab(String title) throws Exception {
		ChatActivity c = show(ChatActivity.class, new Intent());
		shows(decor(c), title, true);
		return c;
	}

	/** The row of the chat named title. */
	static View row(ChatActivity c, String title) {
		// Group chat rows are searched before one-to-one rows, and the first row containing the
		// title is returned; none found fails the test.
		for (int id : new int[] {R.id.group_chat_ll, R.id.single_chat_ll}) {
			ViewGroup list = (ViewGroup) c.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (has(list.getChildAt(i), title)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no chat " + title);
	}

	static TalkActivity open(ChatActivity c, String title) throws Exception {
		row(c, title).performClick();
		Intent talk = nextStarted();
		// The tapped row must start TalkActivity; showing it with that very intent keeps the
		// extras the chat screen needs.
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		return show(TalkActivity.class, talk);
	}

	static void send(TalkActivity t, String text) {
		((EditText) t.findViewById(R.id.input_et)).setText(text);
		t.findViewById(R.id.send_btn).performClick();
	}

	static String groupid(int tid) throws Exception {
		return call("team_info", "uid", "1", "tid", "" + tid).getString("groupid");
	}

	/** A call to the app server or the IM service that may be refused; answers the whole reply. */
	static JSONObject post(String url, String... kv) throws Exception {
		// The tic from PublicUtils.createTic goes first, then kv is read two at a time as name and
		// value, so kv must have an even length. For example post(url, "uid", "2", "tid", "7")
		// sends tic, uid=2 and tid=7; the whole reply is returned so callers check "ret"
		// themselves.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("tic", PublicUtils.createTic()));
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new NameValuePair(kv[i], kv[i + 1]));
		}
		return new JSONObject(NetworkUtils.httpRequest(RuntimeEnvironment.getApplication(), url, "POST", params).data);
	}

	@Test
	public void aTeamMessageFromOneMemberReachesTheOthersTeamChatUnread() throws Exception {
		int tid = team(1, "聊天团");
		join(1, tid, 2);
		// User 2 sends in the team chat; user 1 must then see the text and an unread count of 1 in
		// the team's row, and the new-chat mark on both the chat tab and GroupActivity.
		as(2);
		send(open(tab("聊天团"), "聊天团"), "大家好");

		as(1);
		final ChatActivity c = tab("聊天团");
		waitFor("the unread message", new Callable<Boolean>() {
			public Boolean call() {
				return has(row(c, "聊天团"), "大家好") && has(row(c, "聊天团"), "1");
			}
		});
		assertEquals(View.VISIBLE, c.findViewById(R.id.new_chat_iv).getVisibility());
		assertEquals(View.VISIBLE, show(GroupActivity.class, new Intent()).findViewById(R.id.new_chat_iv).getVisibility());

		TalkActivity t = open(c, "聊天团");
		shows(decor(t), "大家好", true);
		shows(decor(t), "阿青", true);
		// Opening the chat must bring the group conversation's unread count to 0, and it stays 0
		// after user 1's screens are torn down and opened again.
		final String groupid = groupid(tid);
		waitFor("the message read", new Callable<Boolean>() {
			public Boolean call() {
				return EMClient.getInstance().chatManager().getConversation(groupid).getUnreadMsgCount() == 0;
			}
		});
		as(1);
		assertEquals(0, EMClient.getInstance().chatManager().getConversation(groupid).getUnreadMsgCount());
	}

	@Test
	public void theLeadersMuteStopsAnOrdinaryMemberFromSendingAndTheUnmuteLetsThem() throws Exception {
		int tid = team(1, "禁言团");
		join(1, tid, 2);
		String groupid = groupid(tid);
		as(1);
		TalkActivity lead = open(tab("禁言团"), "禁言团");
		// Toasts are counted first because both taps must each be answered with a toast; the
		// latest must be the mute text, the leader can still send, and team_info reports jinyan.
		final int toasts = ShadowToast.shownToastCount();
		lead.jingyan(null);
		lead.jingyan(null); // tapped again before the reply: both calls ask for the mute
		waitFor("the mute", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == toasts + 2;
			}
		});
		assertEquals("开启禁言", ShadowToast.getTextOfLatestToast());
		assertTrue(lead.findViewById(R.id.send_btn).isEnabled());
		assertTrue(call("team_info", "uid", "1", "tid", "" + tid).getBoolean("jinyan"));
		assertEquals(0, post("http://sns.example/cgi-bin/team_cancel_gag", "uid", "2", "tid", "" + tid).getInt("ret"));

		as(2);
		final TalkActivity member = open(tab("禁言团"), "禁言团");
		// As user 2 the mute shows: the send button is disabled and the forbidden notice is
		// visible.
		assertFalse(member.findViewById(R.id.send_btn).isEnabled());
		assertEquals(View.VISIBLE, member.findViewById(R.id.forbidden_tv).getVisibility());

		// the leader unmutes on the other phone: the server call, then the command to the group
		call("team_cancel_gag", "uid", "1", "tid", "" + tid);
		// An EnableChat command with status 0 from md1 to the group, as the leader's phone would
		// send, must enable the member's send button; the member's reply then has to reach the IM
		// server, polled by fetching md1's messages.
		post("http://im.example/im/send", "from", "md1", "to", groupid, "chatType", "group", "type", "cmd",
				"text", "EnableChat", "attrs", "{\"cmd\":\"EnableChat\",\"status\":0}", "msgId", "cmd-unmute");
		waitFor("the unmute", new Callable<Boolean>() {
			public Boolean call() {
				return member.findViewById(R.id.send_btn).isEnabled();
			}
		});
		send(member, "收到");
		waitFor("the message on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("http://im.example/im/fetch", "user", "md1", "since", "0").toString().contains("收到");
			}
		});
	}

	@Test
	public void aMemberIsFoundByNameAndAFourthOneToOneChatInATeamIsRefused() throws Exception {
		int tid = team(1, "单聊团");
		for (int uid = 2; uid <= 5; uid++) {
			join(1, tid, uid);
		}
		as(1);
		// User 1 already holds one-to-one chats with md2 and md3, so the chat opened below with
		// md4 is the third.
		for (String to : new String[] {"md2", "md3"}) {
			EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage("你好", to));
		}
		call("member_memo_modify", "uid", "2", "tid", "" + tid, "memo", "老客户");
		Intent add = new Intent().putExtra("tid", tid).putExtra("groupid", groupid(tid));
		AddChatActivity a = show(AddChatActivity.class, add);
		final ListView members = (ListView) a.findViewById(R.id.member_lv);
		MemberTest.rows(members, 4);
		// md2's row recycled for md3, who has no memo, loses md2's memo
		View row = members.getAdapter().getView(0, null, members);
		assertEquals("老客户", ((TextView) row.findViewById(R.id.reason_memo_tv)).getText().toString());
		row = members.getAdapter().getView(1, row, members);
		assertEquals("", ((TextView) row.findViewById(R.id.reason_memo_tv)).getText().toString());
		((EditText) a.findViewById(R.id.search_et)).setText("无此人");
		((EditText) a.findViewById(R.id.search_et)).setText("");
		assertEquals(View.VISIBLE, members.getVisibility());
		((EditText) a.findViewById(R.id.search_et)).setText("小林");
		assertEquals(1, members.getAdapter().getCount());
		members.performItemClick(null, 0, 0);
		Intent talk = nextStarted();
		assertEquals("md4", talk.getStringExtra("hxid"));
		assertEquals("小林", talk.getStringExtra("title"));
		send(show(TalkActivity.class, talk), "你好");

		a = show(AddChatActivity.class, add);
		final ListView again = (ListView) a.findViewById(R.id.member_lv);
		MemberTest.rows(again, 4);
		for (int i = 0; i < 4; i++) {
			// Picking uid 5 would be a fourth one-to-one chat: after idling the main looper an
			// alert with chat_single_max_alert must be shown and no activity started.
			if (((ChatMember) again.getAdapter().getItem(i)).uid.equals("5")) {
				again.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.chat_single_max_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void deletingAOneToOneChatRemovesTheConversation() throws Exception {
		join(1, team(1, "删除团"), 2);
		as(2);
		// User 2 messages md1 directly, so user 1's chat tab lists a chat titled with user 2's
		// name.
		EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage("在吗", "md1"));
		as(1);
		ChatActivity c = tab("阿青");
		TalkActivity t = open(c, "阿青");
		shows(decor(t), "在吗", true);

		// Deleting asks for confirmation; after the positive button and a second of main-looper
		// time the screen must finish, md2's conversation be gone and the tab no longer list the
		// chat.
		t.delete(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(t.isFinishing());
		assertFalse(EMClient.getInstance().chatManager().getAllConversations().containsKey("md2"));
		View list = decor(tab("删除团"));
		assertFalse(has(list, "阿青"));
	}
}
