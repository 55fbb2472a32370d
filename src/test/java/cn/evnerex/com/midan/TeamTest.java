/*
 * Drives the team screens under Robolectric against a running server, signing in through the
 * static MiDanApp fields. Each test first builds server state with direct calls that play other
 * clients (call, team, join, member_invite), then signs in with as, opens a screen and waits until
 * its views, toasts or dialogs show that state. Some tests end by asking the server again. Because
 * the sign-in is static, as must run before the screen that reads it, and a later as changes who
 * both the screens and the following calls act for. The dialog helpers work on the latest dialog
 * shown, so each must come right after the action that opens its dialog.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.ChatActivity;
import cn.evnerex.com.midan.activity.CreateGroupActivity;
import cn.evnerex.com.midan.activity.GroupActivity;
import cn.evnerex.com.midan.activity.GroupApplyActivity;
import cn.evnerex.com.midan.activity.GroupDetailActivity;
import cn.evnerex.com.midan.activity.GroupInfoActivity;
import cn.evnerex.com.midan.activity.GroupMemberActivity;
import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.InputActivity;
import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.ShoutActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.activity.TalkActivity;
import cn.evnerex.com.midan.activity.UserGroupActivity;
import cn.evnerex.com.midan.activity.ZanSpaceActivity;
import cn.evnerex.com.midan.data.ApplyUser;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.WaterFall;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The team tab, search, create, join (apply with a reason, invites), the team detail, edit, leave and dissolve. */
public class TeamTest extends AppTest {

	/** Signs in as seeded user uid (users 2 and 4 are not agents). */
	static void as(int uid) {
		MiDanApp.uid = "" + uid;
		MiDanApp.hxid = "md" + uid;
		// Users 2 and 4 get 0 here; every other uid gets 1, including users made during a test.
		MiDanApp.isLevelOne = uid == 2 || uid == 4 ? 0 : 1;
		// The chat sign-in uses the hxid as the user name and the uid as the password, with no
		// callback to wait on.
		EMClient.getInstance().login(MiDanApp.hxid, MiDanApp.uid, null);
	}

	/** What another client does meanwhile: one call to the server, which must succeed; answers its data. */
	static JSONObject call(String name, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Every request carries a fresh tic as its first parameter, before the caller's pairs.
		params.add(new NameValuePair("tic", PublicUtils.createTic()));
		// kv is read as key, value pairs; an odd count throws on the last key because kv[i + 1] is
		// out of range.
		for (int i = 0; i < kv.length; i += 2) {
			// The value's UTF-8 bytes are read back as ISO-8859-1, one char per byte, so a
			// two-character Chinese title (6 bytes) becomes a 6-char string.
			params.add(new NameValuePair(kv[i], new String(kv[i + 1].getBytes("utf-8"), "iso-8859-1")));
		}
		JSONObject o = new JSONObject(NetworkUtils.httpRequest(RuntimeEnvironment.getApplication(),
				"http://service.example/cgi-bin/" + name, "POST", params).data);
		// Fails the test unless ret is 1, and puts the server's msg in the failure message.
		assertEquals(o.optString("msg"), 1, o.getInt("ret"));
		// Answers null when the reply has no data object, so callers that chain on it throw.
		return o.optJSONObject("data");
	}

	/**
	 * Publishes a team for leader, then finds its id with the leader's title search.
	 */
	static int team(int leader, String title) throws Exception {
		call("team_pub", "uid", "" + leader, "title", title, "cover", "http://img.example/c.png", "intro", "简介");
		// The id is read from the first match, so a title that also matches other teams can give
		// another team's id.
		return call("team_list", "uid", "" + leader, "key", "title", "keyValue", title).getJSONArray("teamList")
				.getJSONObject(0).getInt("id");
	}

	/**
	 * Makes uid a member as the server would after the normal flow: uid applies, then the leader
	 * agrees to it.
	 */
	static void join(int leader, int tid, int uid) throws Exception {
		call("team_group_apply", "uid", "" + uid, "tid", "" + tid);
		JSONArray applies = call("team_apply_list", "uid", "" + leader, "tid", "" + tid).getJSONArray("dataList");
		// Agrees to the first application listed for tid, so another pending application for the
		// same team could be agreed instead.
		call("team_group_agree", "uid", "" + leader, "gids", "" + applies.getJSONObject(0).getInt("id"));
	}

	static boolean has(View root, String text) {
		// An exact match of a whole visible text, not a substring.
		return visibleTexts(root).contains(text);
	}

	static void shows(final View root, final String text, final boolean shown) throws Exception {
		// With shown false this waits for the text to go away; with true, for it to appear.
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return has(root, text) == shown;
			}
		});
	}

	static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The row of team title in a list of item_group rows. */
	static View row(ViewGroup list, String title) {
		// Only direct children are searched, so list must be the container whose children are the
		// rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The team tab, once it shows text and (signed in) its lists. */
	static GroupActivity tab(final String shown) throws Exception {
		// Starts the tab with an empty intent, so it shows its default section.
		final GroupActivity g = launch(GroupActivity.class, new Intent());
		waitFor(shown, new Callable<Boolean>() {
			public Boolean call() {
				// A guest (empty uid) gets no relation sections, so only the text is awaited; a
				// signed-in user also waits for relative_type_rl, which means the lists have come.
				return has(decor(g), shown) && (MiDanApp.uid.isEmpty()
						|| g.findViewById(R.id.relative_type_rl).getVisibility() == View.VISIBLE);
			}
		});
		return g;
	}

	/** Waits for the like count of the first post in a list of posts. */
	static void likes(final ViewGroup posts, final String number) throws Exception {
		waitFor(number + " likes", new Callable<Boolean>() {
			public Boolean call() {
				// Only the first post's count is read, so posts must already have at least one
				// child.
				return ((TextView) posts.getChildAt(0).findViewById(R.id.good_number_tv)).getText().toString()
						.equals(number);
			}
		});
	}

	/** Long-presses a row and picks the one operation of dialog_group_operation, whose text must be label. */
	static void operate(View row, int label) {
		// A long press that is not consumed would be followed by a click, which opens the team
		// instead of the dialog.
		assertTrue("the long press is consumed, so no click follows it", row.performLongClick());
		// Runs the queued main-thread work so the operation dialog is shown before it is looked
		// up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TextView op = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.opnion_one_tv);
		// Checks the label before clicking, so a dialog offering a different operation fails here
		// instead of doing the wrong thing.
		assertEquals(RuntimeEnvironment.getApplication().getString(label), op.getText().toString());
		op.performClick();
	}

	static void alertOk(final String message) throws Exception {
		waitFor("alert " + message, new Callable<Boolean>() {
			public Boolean call() {
				// Only the most recent AlertDialog is checked; an older dialog with the same
				// message does not count.
				AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
				return a != null && a.isShowing() && message.equals(shadowOf(a).getMessage().toString());
			}
		});
		// The dialog is answered with its negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the button's message comes a moment later
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Types text into dialog_input and sends it. */
	static void reason(String text) {
		// Works on whichever dialog was shown last, so the reason dialog must have just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_et)).setText(text);
		d.findViewById(R.id.confirm_btn).performClick();
	}

	/** Plays InputActivity for a screen that asked for text. */
	static void input(Activity screen, String text) {
		// Takes the request the screen made last; input must follow the call that asked for text,
		// or it answers the wrong request.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		InputActivity in = launch(InputActivity.class, asked.intent);
		((EditText) in.findViewById(R.id.input_et)).setText(text);
		// publish sets InputActivity's result, which is then passed back to the screen with the
		// original request code.
		in.publish(null);
		shadowOf(screen).callOnActivityResult(asked.requestCode, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
	}

	/** Plays the system app a screen started for a photo: writes a JPEG where it was asked to, answers OK. */
	static void photo(Activity screen) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// A chooser wraps the real request in EXTRA_INTENT; the inner intent holds the output Uri.
		Intent i = asked.intent.hasExtra(Intent.EXTRA_INTENT)
				? (Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT) : asked.intent;
		// A request without EXTRA_OUTPUT has no Uri here, and the test fails with a
		// NullPointerException.
		File f = new File(((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Creates missing parent folders, since the screen may ask for a path that does not exist
		// yet.
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		// A 30×30 bitmap at JPEG quality 90 is enough for the screen to find a readable file.
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		o.close();
		// The answer carries an empty intent: the screen is expected to read the file it named,
		// not any returned data.
		shadowOf(screen).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent());
	}

	static void systemApp(Intent handled) {
		// Registers one activity for the intent so the package manager resolves it and the screen
		// finds an app to start.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.photos";
		ri.activityInfo.name = "Photos";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(handled, ri);
	}

	static String started() throws Exception {
		// The class name of the next started activity; the start must already have happened.
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void mastersShowFourAtATimeAndOpenTheirProfile() throws Exception {
		GroupActivity g = tab("陈导师");
		// A guest sees the first set of masters without signing in.
		assertTrue(visibleTexts(decor(g)).containsAll(java.util.Arrays.asList("王老师", "蜜蛋小美", "李导师")));
		// As a guest, opening a master's profile asks for sign-in first.
		g.masterOne(null);
		assertEquals(LoginActivity.class.getName(), started());

		as(2);
		// After change, the only master is in the first slot, and the second slot is INVISIBLE (it
		// keeps its space) rather than GONE.
		g.change(null);
		assertTrue(has(g.findViewById(R.id.master_one_ll), "周导师"));
		assertEquals(View.INVISIBLE, g.findViewById(R.id.master_two_ll).getVisibility());
		g.masterOne(null);
		Intent info = nextStarted();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// from 2 and uid 7 are the extras the profile screen gets for the master in the first
		// slot.
		assertEquals(2, info.getIntExtra("from", 0));
		assertEquals(7, info.getIntExtra("uid", 0));
	}

	@Test
	public void theTabListsJoinedInvitedAndInterestingTeamsAndTheNewLikesDot() throws Exception {
		// User 4 ends up in three relations: a member of user 3's team, invited to user 1's, and
		// unrelated to user 5's, which should show as interesting.
		join(3, team(3, "青春护肤团"), 4);
		call("member_invite", "uid", "1", "uids", "4", "tids", "" + team(1, "好物分享团"));
		team(5, "导师美妆团");
		// A like from user 1 that the tab should report to user 4 through the new-likes dot.
		call("square_zan", "uid", "1", "id", "3", "type", "1");
		as(4);

		GroupActivity g = tab("导师美妆团");
		// The three section headings appear in this order.
		assertEquals(java.util.Arrays.asList("感兴趣的团", "参加的团", "被邀请的团"), visibleTexts(g.findViewById(R.id.relative_type_rl)));
		View interest = g.findViewById(R.id.interest_content_ll);
		assertTrue(has(interest, "导师美妆团"));
		// A team the user already belongs to is not offered as interesting.
		assertFalse(has(interest, "青春护肤团"));
		final View dot = g.findViewById(R.id.new_zan_iv);
		waitFor("new likes", new Callable<Boolean>() {
			public Boolean call() {
				return dot.getVisibility() == View.VISIBLE;
			}
		});
		// The pending invite sets the invite dot.
		assertEquals(View.VISIBLE, g.findViewById(R.id.my_invite_new_iv).getVisibility());
		g.myJoint(null);
		assertTrue(has(g.findViewById(R.id.relative_content_ll), "青春护肤团"));
		g.myInvite(null);
		assertTrue(has(g.findViewById(R.id.relative_content_ll), "好物分享团"));
	}

	@Test
	public void searchFindsTeamsByTitleLeaderNicknameAndIdAndOpensOne() throws Exception {
		int tid = team(3, "搜索测试团");
		as(2);
		// Waits for a master's name, which shows once the tab has loaded.
		final GroupActivity g = tab("王老师");
		final ListView result = (ListView) g.findViewById(R.id.result_lv);
		final EditText search = (EditText) g.findViewById(R.id.search_et);
		// Each step pairs a search kind with a query: the title by its start, the leader's
		// nickname by its start, and the exact id.
		String[][] steps = {{"title", "搜索测试"}, {"nicheng", "王老"}, {"id", "" + tid}};
		for (final String[] step : steps) {
			// The box is cleared before the kind changes, so the old query is not run again under
			// the new kind.
			search.setText("");
			if (step[0].equals("nicheng")) {
				g.typeUname(null);
			} else if (step[0].equals("id")) {
				g.typeId(null);
			}
			search.setText(step[1]);
			waitFor(step[0], new Callable<Boolean>() {
				public Boolean call() {
					return result.getAdapter() != null && result.getAdapter().getCount() > 0
							&& ((Group) result.getAdapter().getItem(0)).title.equals("搜索测试团");
				}
			});
			// The rows are dropped so the next step's wait cannot pass on this step's result; the
			// id step keeps its rows for the click below.
			if (!step[0].equals("id")) {
				result.setAdapter(null);
			}
		}
		// Position 0 is the team the id search found.
		result.performItemClick(null, 0, 0);
		assertEquals(tid, nextStarted().getIntExtra("id", 0));
		// A query with no match hides the result list completely (GONE).
		search.setText("没有这个团");
		waitFor("no result", new Callable<Boolean>() {
			public Boolean call() {
				return result.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void longPressLeavesATeamAndDropsAnInvite() throws Exception {
		join(3, team(3, "退出测试团"), 4);
		call("member_invite", "uid", "1", "uids", "4", "tids", "" + team(1, "邀请删除团"));
		as(4);
		GroupActivity g = tab("王老师");
		final ViewGroup list = (ViewGroup) g.findViewById(R.id.relative_content_ll);
		g.myJoint(null);
		// A joined team's long press offers leaving; the row disappears once the server confirms.
		operate(row(list, "退出测试团"), R.string.group_exit);
		shows(list, "退出测试团", false);
		g.myInvite(null);
		// An invite's long press offers deleting the invite instead.
		operate(row(list, "邀请删除团"), R.string.group_delete);
		shows(list, "邀请删除团", false);
	}

	@Test
	public void dissolvingATeamRemovesItFromEveryList() throws Exception {
		// After dissolving, the team must vanish for each relation: member 2 in joined, user 4 in
		// invited, and in the server's search.
		int tid = team(6, "解散测试团");
		join(6, tid, 2);
		call("member_invite", "uid", "6", "uids", "4", "tids", "" + tid);
		as(6);
		GroupActivity g = tab("解散测试团");
		ViewGroup list = (ViewGroup) g.findViewById(R.id.relative_content_ll);
		// The leader's long press offers dissolving.
		operate(row(list, "解散测试团"), R.string.group_release);
		shows(list, "解散测试团", false);

		as(2);
		// tab waits for a master's name here, since the dissolved team is no longer there to wait
		// for.
		g = tab("王老师");
		g.myJoint(null);
		assertFalse(has(decor(g), "解散测试团"));
		as(4);
		g = tab("王老师");
		g.myInvite(null);
		assertFalse(has(decor(g), "解散测试团"));
		// The server's title search no longer finds the team.
		assertEquals(0, call("team_list", "uid", "4", "key", "title", "keyValue", "解散测试团")
				.getJSONArray("teamList").length());
	}

	@Test
	public void dissolvingTheLastCreatedTeamTurnsToTheInterestingTeams() throws Exception {
		// A new user from a WeChat-style sign-in has no teams yet, so the one made below is the
		// only team they lead.
		int leader = call("member_login", "unionid", "wx_union_leader").getInt("uid");
		team(3, "推荐看看团");
		team(leader, "最后一个团");
		as(leader);
		ViewGroup list = (ViewGroup) tab("最后一个团").findViewById(R.id.relative_content_ll);
		operate(row(list, "最后一个团"), R.string.group_release);
		// With no team left to list, the section turns to the interesting teams, which include
		// user 3's team.
		shows(list, "推荐看看团", true);
	}

	@Test
	public void theBottomBarAsksAGuestToSignInForChatAndAccount() throws Exception {
		// A guest can reach the square but is sent to sign in for chat and account.
		GroupActivity g = tab("王老师");
		g.chat(null);
		assertEquals(LoginActivity.class.getName(), started());
		g.account(null);
		assertEquals(LoginActivity.class.getName(), started());
		g.square(null);
		assertEquals(SquareActivity.class.getName(), started());
		as(1);
		g.chat(null);
		assertEquals(ChatActivity.class.getName(), started());
	}

	@Test
	public void createATeamWithACoverANameAndADescriptionAndItsChatGroup() throws Exception {
		as(6);
		GroupActivity g = tab("王老师");
		g.create(null);
		CreateGroupActivity c = launch(CreateGroupActivity.class, nextStarted());
		// With nothing filled in, the cover is the first missing item reported.
		c.submit(null);
		assertEquals(c.getString(R.string.create_group_cover), ShadowToast.getTextOfLatestToast());

		// Makes the gallery pick resolve so gallery starts a request that photo can answer.
		systemApp(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*"));
		c.sign(null);
		c.gallery(null);
		photo(c);
		c.name(null);
		input(c, "新建测试团");
		// With a cover and name but no description, the description is reported missing.
		c.submit(null);
		assertEquals(c.getString(R.string.create_group_desc), ShadowToast.getTextOfLatestToast());
		c.desc(null);
		input(c, "一起变美");
		c.submit(null);
		alertOk(c.getString(R.string.group_create_success));
		assertTrue(c.isFinishing());
		// Restarting the tab makes it reload, so the new team appears in the created list.
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(g);
		shows(g.findViewById(R.id.relative_content_ll), "新建测试团", true);

		JSONObject t = call("team_list", "uid", "1", "key", "title", "keyValue", "新建测试团").getJSONArray("teamList")
				.getJSONObject(0);
		assertEquals("一起变美", t.getString("content"));
		// A cover ending in .jpg shows that the picked photo was uploaded.
		assertTrue(t.getString("cover").endsWith(".jpg"));
		JSONObject info = call("team_info", "uid", "1", "tid", "" + t.getInt("id"));
		boolean found = false;
		for (EMGroup group : EMClient.getInstance().groupManager().getJoinedGroupsFromServer()) {
			// found ends up true only if some joined chat group has both the team's group id and
			// its title.
			found |= group.getGroupId().equals(info.getString("groupid")) && group.getGroupName().equals("新建测试团");
		}
		assertTrue(found);
	}

	@Test
	public void aTeamMadeWhileTheChatIsSignedOutIsStillReportedMade() throws Exception {
		as(6);
		// Signing out of chat before submitting checks that the team is still reported made
		// without the chat.
		EMClient.getInstance().logout(true);
		CreateGroupActivity c = launch(CreateGroupActivity.class, new Intent());
		systemApp(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*"));
		c.gallery(null);
		photo(c);
		c.name(null);
		input(c, "聊天离线团");
		c.desc(null);
		input(c, "一起变美");
		c.submit(null);
		alertOk(c.getString(R.string.group_create_success));
		assertTrue(c.isFinishing());
	}

	@Test
	public void teamsNotJoinedComeTenAPageAndTheJoinDialogSendsAReason() throws Exception {
		// Eleven teams one more than a page, so the eleventh row can only come from the second
		// page.
		for (int i = 1; i <= 11; i++) {
			team(7, "分页团" + i);
		}
		// User 2 has joined none of them, so all eleven are listed.
		as(2);
		GroupApplyActivity a = launch(GroupApplyActivity.class, new Intent());
		final ViewGroup rows = (ViewGroup) a.findViewById(R.id.water_fall_content_ll);
		waitFor("the first page", () -> rows.getChildCount() == 10);
		EditText search = (EditText) a.findViewById(R.id.search_et);
		search.setText("分页团1");
		search.setText("分页团"); // typed on before an answer came: only the last search's rows
		ViewGroup list = (ViewGroup) a.findViewById(R.id.search_ll);
		// The WaterFall is the last child of search_ll; isRefresh false means it has no load in
		// progress.
		final WaterFall waterFall = (WaterFall) list.getChildAt(list.getChildCount() - 1);
		waitFor("the last search's rows", () -> !waterFall.isRefresh && rows.getChildCount() == 10);
		// A real size is needed so the ScrollView has a bottom to reach.
		View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 800);
		ScrollView sv = (ScrollView) a.findViewById(R.id.water_fall_sv);
		// A target far past the end stops at the bottom of the content.
		sv.scrollTo(0, 100000);
		// A move touch after the scroll, before the wait for the second page's row.
		sv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 5, 5, 0));
		waitFor("eleven rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 11;
			}
		});

		// A long press on a team not joined opens the reason dialog.
		row(rows, "分页团1").performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		reason("想学穿搭");
		alertOk("申请已发送，请等待审核");
		// The title search also matches the two titles that extend it (ending in 10 and 11), three
		// matches in all; the test reads the team at index 2.
		int tid = call("team_list", "uid", "2", "key", "title", "keyValue", "分页团1").getJSONArray("teamList")
				.getJSONObject(2).getInt("id");
		assertEquals("想学穿搭", call("team_apply_list", "uid", "7", "tid", "" + tid).getJSONArray("dataList")
				.getJSONObject(0).getString("reason"));
		// A short press opens the detail, marked as coming from this list.
		row(rows, "分页团1").performClick();
		assertTrue(nextStarted().getBooleanExtra("fromApply", false));
		a.typeName(null);
		// Switching the search kind loads the list from its first page again.
		waitFor("the first page again", () -> rows.getChildCount() == 10);
	}

	@Test
	public void aMemberSeesTopicsLikesOneAndReachesPostingNewLikesAndTheChat() throws Exception {
		int tid = team(1, "空间测试团");
		// User 1 leads the team, and user 2 joins it and likes its topic, so the leader has one
		// new like to see.
		join(1, tid, 2);
		call("topic_pub", "uid", "1", "tid", "" + tid, "content", "第一条团话题", "image", "");
		int topic = call("topic_list", "uid", "1", "tid", "" + tid).getJSONArray("dataList").getJSONObject(0).getInt("id");
		call("topic_zan", "uid", "2", "tid", "" + topic, "type", "1");
		as(1);
		GroupDetailActivity d = launch(GroupDetailActivity.class, new Intent().putExtra("id", tid));
		shows(decor(d), d.getString(R.string.group_detail_chat), true);
		shows(decor(d), d.getString(R.string.square_new_message, "1"), true);
		ViewGroup topics = (ViewGroup) d.findViewById(R.id.square_ll);
		shows(topics, "第一条团话题", true);
		shows(decor(d), "暂无公告", true);

		// The leader's own like raises the count from 1 to 2.
		topics.getChildAt(0).findViewById(R.id.good_iv).performClick();
		likes(topics, "2");
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.sign_ll)).getChildCount());
		d.addSpace(null);
		Intent shout = nextStarted();
		assertEquals(ShoutActivity.class.getName(), shout.getComponent().getClassName());
		assertTrue(shout.getBooleanExtra("fromGroup", false));
		d.newMsg(null);
		Intent zan = nextStarted();
		assertEquals(ZanSpaceActivity.class.getName(), zan.getComponent().getClassName());
		assertEquals(tid, zan.getIntExtra("tid", 0));
		d.func(null);
		Intent talk = nextStarted();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		// The chat is opened with the team's chat group id.
		assertEquals(call("team_info", "uid", "1", "tid", "" + tid).getString("groupid"), talk.getStringExtra("hxid"));
		// Two chat members: the leader and the member who joined.
		assertEquals(2, MiDanApp.chatMemberList.size());
	}

	@Test
	public void aVisitorLikesTheCreatorsPostAppliesWithAReasonAndTheLeadersAgreeMakesThemAMember() throws Exception {
		int tid = team(1, "申请测试团");
		as(3);
		// An empty invited list, so nothing left by earlier tests marks this team as one user 3
		// was invited to.
		MiDanApp.inviteGroupList = new ArrayList<Group>();
		GroupDetailActivity d = launch(GroupDetailActivity.class, new Intent().putExtra("id", tid));
		shows(decor(d), "今天的新品到货啦，欢迎来看看～", true);
		// A non-member's main button offers applying.
		assertEquals(d.getString(R.string.group_detail_apply), ((TextView) d.findViewById(R.id.func_btn)).getText());
		ViewGroup posts = (ViewGroup) d.findViewById(R.id.square_ll);
		posts.getChildAt(0).findViewById(R.id.good_iv).performClick();
		likes(posts, "1");

		d.func(null);
		reason("我想加入");
		waitFor("applied", new Callable<Boolean>() {
			public Boolean call() {
				return "申请已发送，请等待审核".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		as(1);
		// The leader's row has a dot for the pending application.
		assertEquals(View.VISIBLE, row((ViewGroup) tab("申请测试团").findViewById(R.id.relative_content_ll), "申请测试团")
				.findViewById(R.id.new_iv).getVisibility());
		// relation 1 and manager 0 are the extras of a leader opening the member list.
		Intent members = new Intent().putExtra("tid", tid).putExtra("relation", 1).putExtra("manager", 0);
		GroupMemberActivity m = launch(GroupMemberActivity.class, members);
		final ListView applicants = (ListView) m.findViewById(R.id.request_lv);
		MemberTest.rows(applicants, 1);
		assertEquals("我想加入", ((ApplyUser) applicants.getAdapter().getItem(0)).reason);
		// The agree button is on a view built from the adapter, so it runs the same handler as a
		// row on screen.
		applicants.getAdapter().getView(0, null, applicants).findViewById(R.id.agree_btn).performClick();
		MemberTest.rows(applicants, 0);

		as(3);
		d = launch(GroupDetailActivity.class, new Intent().putExtra("id", tid));
		// After the leader agrees, the former visitor sees the chat button.
		shows(decor(d), d.getString(R.string.group_detail_chat), true);
	}

	@Test
	public void anInvitedUserAcceptsFromTheDetail() throws Exception {
		int tid = team(1, "邀请测试团");
		call("member_invite", "uid", "1", "uids", "4", "tids", "" + tid);
		as(4);
		GroupActivity g = tab("王老师");
		g.myInvite(null);
		row((ViewGroup) g.findViewById(R.id.relative_content_ll), "邀请测试团").performClick();
		GroupDetailActivity d = launch(GroupDetailActivity.class, nextStarted());
		// For an invited user, the detail's main button offers accepting the invite.
		shows(decor(d), d.getString(R.string.group_detail_accept_invite), true);
		d.func(null);
		shows(decor(d), d.getString(R.string.group_detail_chat), true);
	}

	@Test
	public void theLeaderEditsTheTeamAndDissolvesItAndAMemberLeaves() throws Exception {
		int tid = team(5, "编辑测试团");
		join(5, tid, 2);
		as(5);
		// The intent holds the team's current values, as the edit screen receives them.
		Intent edit = new Intent().putExtra("tid", tid).putExtra("relation", 1).putExtra("manager", 0)
				.putExtra("cover", "http://img.example/c.png").putExtra("title", "编辑测试团").putExtra("intro", "简介");
		GroupInfoActivity e = launch(GroupInfoActivity.class, edit);
		e.name(null);
		input(e, "改名后的团");
		File original = new File(Constants.EXTERNAL_STORAGE_PATH + "original_info_photo.jpg");
		// Registers a crop app for the camera file, so a capture is followed by a crop request.
		systemApp(new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(original), "image/*"));
		e.sign(null);
		e.camera(null);
		// The first answer is for the camera capture, the second for the crop that follows it.
		photo(e);
		photo(e);
		e.submit(null);
		alertOk("修改成功");
		JSONObject info = call("team_info", "uid", "5", "tid", "" + tid);
		assertEquals("改名后的团", info.getString("title"));
		assertTrue(info.getString("cover").endsWith(".jpg"));

		as(2);
		// relation 2, a member, shows exit instead of dissolve.
		e = launch(GroupInfoActivity.class, edit.putExtra("relation", 2));
		assertEquals(e.getString(R.string.group_edit_exit), ((TextView) e.findViewById(R.id.func_btn)).getText());
		// Clears earlier starts so started reads the navigation that follows leaving.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		e.func(null);
		alertOk("已退出该团");
		assertEquals(GroupActivity.class.getName(), started());
		as(5);
		e = launch(GroupInfoActivity.class, edit.putExtra("relation", 1));
		e.func(null);
		alertOk("该团已解散");
		Intent tab = nextStarted();
		assertEquals(GroupActivity.class.getName(), tab.getComponent().getClassName());
		// The tab is reopened with CLEAR_TOP, so screens above it are closed.
		assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** The position of team title in a list of Group rows, or -1. */
	static int position(ListView list, String title) {
		// A list with no adapter yet counts as not containing the team.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (((Group) list.getAdapter().getItem(i)).title.equals(title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void myTeamsListOpensAndDissolvesATeam() throws Exception {
		int tid = team(7, "我的团列表");
		// The list belongs to user 7, as the intent says, while user 2 views it.
		as(2); // another user's teams, as the intent names them
		UserGroupActivity u = launch(UserGroupActivity.class, new Intent().putExtra("uid", 7));
		final ListView list = (ListView) u.findViewById(R.id.group_lv);
		waitFor("my team", new Callable<Boolean>() {
			public Boolean call() {
				return position(list, "我的团列表") >= 0;
			}
		});
		int pos = position(list, "我的团列表");
		// Opening from another user's list works by id.
		list.performItemClick(null, pos, 0);
		assertEquals(tid, nextStarted().getIntExtra("id", 0));
		// The sign-in changes to the team's leader before the long press, so dissolving acts for
		// user 7.
		as(7);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.opnion_one_tv)).performClick();
		waitFor("dissolved", new Callable<Boolean>() {
			public Boolean call() {
				return position(list, "我的团列表") < 0;
			}
		});
	}
}
