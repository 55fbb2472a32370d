/*
 * Drives the contacts screen, the team-pick screens and the team dialogs under Robolectric against
 * the test server, then checks results by calling server actions directly through call(). The
 * helpers rows, tick and pick read and drive a ListView's adapter: rows polls until the shown
 * names match, and pick polls until a team title appears, then ticks that row. invited asks the
 * server for one user's invites. Each test sets the acting user with as() before launching
 * anything. Invite flows hand selections onward through the Intent one screen starts, which the
 * test then launches itself, and through the shared MiDanApp.contactSelectList.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.TeamTest.alertOk;
import static cn.evnerex.com.midan.TeamTest.as;
import static cn.evnerex.com.midan.TeamTest.call;
import static cn.evnerex.com.midan.TeamTest.has;
import static cn.evnerex.com.midan.TeamTest.tab;
import static cn.evnerex.com.midan.TeamTest.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.ContactActivity;
import cn.evnerex.com.midan.activity.ContactInviteGroupSelectActivity;
import cn.evnerex.com.midan.activity.GroupActivity;
import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.InviteGroupSelectActivity;
import cn.evnerex.com.midan.activity.InviteUserSelectActivity;
import cn.evnerex.com.midan.activity.SquareDetailActivity;
import cn.evnerex.com.midan.adapter.ContactListAdapter;
import cn.evnerex.com.midan.data.Contact;
import cn.evnerex.com.midan.data.InviteGroup;
import cn.evnerex.com.midan.dialog.SQJQDialog;
import cn.evnerex.com.midan.dialog.team.ApplyChatRoomDialog;
import cn.evnerex.com.midan.dialog.team.FKB_TeamDialog;
import cn.evnerex.com.midan.dialog.team.PwdDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Contacts, inviting contacts or post likers to teams, moving members between tutor teams, the team dialogs. */
public class ContactTest extends AppTest {

	/** Waits until list shows exactly the names (in order). */
	static void rows(final ListView list, final String... names) throws Exception {
		// waitFor calls this again and again, so the adapter is re-read each time: loading can
		// replace it, and a null adapter counts as an empty list.
		waitFor(Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					Object o = list.getAdapter().getItem(i);
					// A row is either a Contact, named by uname, or an InviteGroup, named by
					// title; any other item type would fail the cast.
					shown.add(o instanceof Contact ? ((Contact) o).uname : ((InviteGroup) o).title);
				}
				// List equality checks both count and order, so an extra, missing or reordered row
				// keeps the wait going until it times out.
				return shown.equals(Arrays.asList(names));
			}
		});
	}

	/** Ticks the checkbox of row i. */
	static void tick(ListView list, int i) {
		// Builds a throwaway row view for position i and clicks its checkbox; the tests later
		// count the selection, so the tick has to land in the adapter's state and not only in this
		// view.
		list.getAdapter().getView(i, null, list).findViewById(R.id.select_cb).performClick();
	}

	/** Waits for team title in a list of teams and ticks it. */
	static void pick(final ListView teams, final String title) throws Exception {
		// A one-element array lets the anonymous Callable write the found index; it stays -1 while
		// no row has the title.
		final int[] at = {-1};
		waitFor(title, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; teams.getAdapter() != null && i < teams.getAdapter().getCount(); i++) {
					// Keeps the last matching row, so if two teams share a title the later one is
					// ticked.
					at[0] = ((InviteGroup) teams.getAdapter().getItem(i)).title.equals(title) ? i : at[0];
				}
				return at[0] >= 0;
			}
		});
		// waitFor has returned, so at[0] is at least 0 here.
		tick(teams, at[0]);
	}

	/** uid has an invite to team title. */
	static boolean invited(int uid, String title) throws Exception {
		// Matches by title only, over the dataList of the user's pending invites.
		JSONArray invites = call("member_group_invite_list", "uid", "" + uid).getJSONArray("dataList");
		for (int i = 0; i < invites.length(); i++) {
			if (invites.getJSONObject(i).getString("title").equals(title)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void contactsAreSearchedByNicknameAndByBrandAndClassAndOpenTheirProfile() throws Exception {
		as(1);
		ContactActivity c = launch(ContactActivity.class, new Intent());
		ListView list = (ListView) c.findViewById(R.id.contact_lv);
		// The six contacts of user 1, in the order the server returns them.
		rows(list, "阿青", "王老师", "小林", "李导师", "陈导师", "周导师");
		// a row recycled for a contact without a picture or name shows neither of the previous contact's
		ContactListAdapter two = new ContactListAdapter(c, Arrays.asList((Contact) list.getAdapter().getItem(0),
				new Contact()), Arrays.asList(false, false), false);
		// Row 0 is a contact with a picture, which loads asynchronously, hence the wait before the
		// row is reused.
		View row = two.getView(0, null, list);
		final ImageView avatar = (ImageView) row.findViewById(R.id.avatar_iv);
		waitFor("the picture", () -> avatar.getDrawable() != null);
		// Passing the old row as convertView for an empty Contact checks that the adapter clears
		// the picture and the name instead of leaving them from the earlier contact.
		two.getView(1, row, list);
		assertNull(avatar.getDrawable());
		assertEquals("", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
		// Position 2 is 小林, so the profile opens with uid 4 and from 1.
		list.performItemClick(null, 2, 0);
		Intent info = nextStarted();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("from", 0));
		assertEquals(4, info.getIntExtra("uid", 0));

		// The click handlers are called with a null View, as the layout's onClick would call them
		// but without a source view; this sequence ends in nickname search.
		c.search(null);
		c.typeSelect(null);
		c.typeNickname(null);
		((EditText) c.findViewById(R.id.search_et)).setText("导师");
		// Setting the text runs the search, so only the names containing 导师 remain.
		rows(list, "李导师", "陈导师", "周导师");

		// by brand and class: a brand starts at its first class
		c.typeAuth(null);
		// Brand-and-class mode starts at brand 0 and its first class, which gives these two
		// contacts.
		rows(list, "王老师", "李导师");
		Spinner brand = (Spinner) c.findViewById(R.id.brand_sp), cls = (Spinner) c.findViewById(R.id.class_sp);
		brand.setSelection(1);
		rows(list, "陈导师");
		// the brand's class list resets to its first class, one more search: let it answer before the next pick
		for (int i = 0; i < 10; i++) {
			// Each round advances the Robolectric main looper clock and also lets real time pass,
			// so both the posted callbacks and the network thread's answer can land; ten rounds
			// give about a second of each.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		rows(list, "陈导师");
		// Item 2 of the class list that belongs to brand 1.
		assertEquals("二级代理", cls.getAdapter().getItem(2));
		cls.setSelection(2);
		rows(list, "小林");
		// 小林 joins my team meanwhile: the same picks again find him, now a teammate
		TeamTest.join(1, team(1, "同组团"), 4);
		c.typeAuth(null);
		// The relation of the first row changes only after the repeated search has answered from
		// the server.
		waitFor("the same search again", () -> ((Contact) list.getAdapter().getItem(0)).relation == 1);
		rows(list, "小林");
	}

	@Test
	public void twoContactsInvitedToATeamSeeTheInvite() throws Exception {
		// The team is created before the launch so that the team-pick screen lists it.
		team(1, "通讯录邀请团");
		as(1);
		ContactActivity c = launch(ContactActivity.class, new Intent());
		// Entering and leaving select mode on a list that has not loaded yet must not break the
		// later steps.
		c.invite(null); // before the list has loaded
		c.cancel(null);
		ListView list = (ListView) c.findViewById(R.id.contact_lv);
		rows(list, "阿青", "王老师", "小林", "李导师", "陈导师", "周导师");
		c.invite(null);
		assertEquals(android.view.View.VISIBLE, c.findViewById(R.id.all_btn).getVisibility());
		// Row 5 is the last contact, so its ticked box shows that all() reached every row.
		c.all(null);
		assertTrue(((android.widget.CheckBox) list.getAdapter().getView(5, null, list).findViewById(R.id.select_cb)).isChecked());
		// Cancelling also has to drop the ticks from all(): after two new ticks the selection
		// holds 2 contacts, not 6.
		c.cancel(null);
		assertEquals(android.view.View.GONE, c.findViewById(R.id.all_btn).getVisibility());
		c.invite(null);
		tick(list, 0);
		tick(list, 2);
		// A second invite in select mode with ticks starts the team-pick screen and fills
		// MiDanApp.contactSelectList.
		c.invite(null);
		Intent pick = nextStarted();
		assertTrue(pick.getBooleanExtra("fromContact", false));
		assertEquals(2, MiDanApp.contactSelectList.size());

		// The pick screen is launched from the exact Intent the contact screen started, so its
		// fromContact extra is used.
		InviteGroupSelectActivity s = launch(InviteGroupSelectActivity.class, pick);
		ListView teams = (ListView) s.findViewById(R.id.invite_lv);
		pick(teams, "通讯录邀请团");
		s.invite(null);
		alertOk("邀请已发送");
		assertTrue(s.isFinishing());

		// Users 2 and 4 are the ticked rows 0 and 2; each must see the team under its own invites.
		for (int uid : new int[] {2, 4}) {
			as(uid);
			GroupActivity g = tab("王老师");
			g.myInvite(null);
			assertTrue(has(g.findViewById(R.id.relative_content_ll), "通讯录邀请团"));
		}
		// User 3, the unticked row 1, gets no invite.
		assertFalse(invited(3, "通讯录邀请团"));
	}

	@Test
	public void aTutorInvitesTheLikersOfHisPostToHisTeam() throws Exception {
		team(1, "导师邀请团");
		// Users 2 and 4 like post 2 (type 1), so these two are its likers.
		call("square_zan", "uid", "2", "id", "2", "type", "1");
		call("square_zan", "uid", "4", "id", "2", "type", "1");
		as(1);
		SquareDetailActivity d = launch(SquareDetailActivity.class, new Intent().putExtra("id", 2));
		// loaded when its progress dialog has closed (after is_tutor_manager)
		waitFor("the detail", new Callable<Boolean>() {
			public Boolean call() {
				// The detail screen counts as loaded once its latest dialog exists and is no
				// longer showing.
				return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// operation opens the liker list, which the test then launches from the started Intent.
		d.operation(null);
		InviteUserSelectActivity u = launch(InviteUserSelectActivity.class, nextStarted());
		ListView likers = (ListView) u.findViewById(R.id.invite_select_lv);
		assertEquals(2, likers.getAdapter().getCount());
		u.all(null);
		// Sending the invite closes the liker list and starts the team-pick screen.
		u.invite(null);
		assertTrue(u.isFinishing());

		InviteGroupSelectActivity s = launch(InviteGroupSelectActivity.class, nextStarted());
		ListView teams = (ListView) s.findViewById(R.id.invite_lv);
		pick(teams, "导师邀请团");
		s.invite(null);
		alertOk("邀请已发送");
		assertTrue(invited(2, "导师邀请团") && invited(4, "导师邀请团"));
	}

	@Test
	public void theContactEntrySendsContactIds() throws Exception {
		team(3, "直接邀请团");
		as(3);
		// A contact is built by hand in place of the contact screen; it has to be in
		// MiDanApp.contactSelectList before the launch, because the pick screen reads that list.
		Contact contact = new Contact();
		contact.id = 2;
		contact.userid = 2;
		MiDanApp.contactSelectList = new ArrayList<Contact>(Arrays.asList(contact));
		ContactInviteGroupSelectActivity s = launch(ContactInviteGroupSelectActivity.class, new Intent());
		ListView teams = (ListView) s.findViewById(R.id.invite_lv);
		pick(teams, "直接邀请团");
		s.invite(null);
		alertOk("邀请已发送");
		assertTrue(invited(2, "直接邀请团"));
	}

	@Test
	public void membersMoveToAnotherTeamOfTheirTutor() throws Exception {
		// Tutor 5 leads two teams and tutor 6 one; only tutor 5's teams may be offered as targets.
		int from = team(5, "转出团");
		team(5, "转入团");
		team(6, "别的导师团");
		TeamTest.join(5, from, 2);
		JSONArray members = call("team_member_list", "tid", "" + from).getJSONArray("memberList");
		as(5);
		// isTrans puts the pick screen in transfer mode; uids carries, as a string, the member id
		// that team_member_list returned at index 1.
		Intent trans = new Intent().putExtra("isTrans", true).putExtra("uids", "" + members.getJSONObject(1).getInt("id"));
		InviteGroupSelectActivity s = launch(InviteGroupSelectActivity.class, trans);
		ListView teams = (ListView) s.findViewById(R.id.invite_lv);
		// The source team is listed as well, while 别的导师团 of tutor 6 is left out.
		rows(teams, "转出团", "转入团");
		tick(teams, 1);
		s.invite(null);
		alertOk("转让成功");
		// After the move only one member remains in the source team, and user 2's first joined
		// team is the target.
		assertEquals(1, call("team_member_list", "tid", "" + from).getInt("totalCount"));
		assertEquals("转入团", call("member_group_join_list", "uid", "2").getJSONArray("dataList")
				.getJSONObject(0).getString("title"));
	}

	@Test
	public void theTeamDialogsApplyWithAReasonPostToTheBoardAndCheckAPassword() throws Exception {
		final int tid = team(3, "对话框团");
		as(2);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The listener writes its result here; 1 marks a successful application.
		final int[] answered = {0};
		ApplyChatRoomDialog.getInstance(host.getSupportFragmentManager(), "" + tid, new ResponseListener<Integer>() {
			public void response(Integer result) {
				answered[0] = result;
			}
		});
		Dialog d = shown(host);
		((EditText) d.findViewById(R.id.content_edt)).setText("想进团学习");
		d.findViewById(R.id.commit_btn).performClick();
		waitFor("applied", new Callable<Boolean>() {
			public Boolean call() {
				return answered[0] == 1;
			}
		});
		// The reason typed into the dialog is stored with the application that leader 3 sees for
		// this team.
		assertEquals("想进团学习", call("team_apply_list", "uid", "3", "tid", "" + tid).getJSONArray("dataList")
				.getJSONObject(0).getString("reason"));

		as(3);
		final Message[] posted = new Message[1];
		FKB_TeamDialog.getInstance(host.getSupportFragmentManager(), "" + tid, new Handler() {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// after handleMessage returns.
				posted[0] = Message.obtain(msg);
			}
		});
		d = shown(host);
		((EditText) d.findViewById(R.id.content)).setText("今晚八点团课");
		d.findViewById(R.id.btn1).performClick();
		waitFor("posted to the board", new Callable<Boolean>() {
			public Boolean call() {
				// what equal to 1 marks a successful board post.
				return posted[0] != null && posted[0].what == 1;
			}
		});

		final boolean[] valid = {false};
		PwdDialog.getInstens(host.getSupportFragmentManager(), "" + tid, new ResponseListener<String>() {
			public void response(String s) {
				valid[0] = true;
			}
		});
		final Dialog p = shown(host);
		((EditText) p.findViewById(R.id.edit)).setText("123456");
		p.findViewById(R.id.commit).performClick();
		waitFor("checked", new Callable<Boolean>() {
			public Boolean call() {
				// The password check is done once the dialog has closed.
				return !p.isShowing();
			}
		});
		// the team has no password: nothing validates
		assertFalse(valid[0]);
	}

	@Test
	public void theApplyAndBoardDialogsSayWhenTheServerCannotBeReached() throws Exception {
		as(2);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		stopServer(); // started again below, from its seed
		try {
			// A null listener is passed, so the dialogs must still report failure without a caller
			// to answer.
			ApplyChatRoomDialog.getInstance(host.getSupportFragmentManager(), "1", null);
			Dialog d = shown(host);
			((EditText) d.findViewById(R.id.content_edt)).setText("想进团学习");
			d.findViewById(R.id.commit_btn).performClick();
			// String.valueOf turns a missing toast into "null", so the check fails instead of
			// throwing.
			waitFor("the apply's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
			// Clearing the toast stops the next wait from matching the previous error.
			ShadowToast.reset();
			// the board dialog is gone by the time its error comes
			FKB_TeamDialog.getInstance(host.getSupportFragmentManager(), "1", null);
			d = shown(host);
			((EditText) d.findViewById(R.id.content)).setText("今晚八点团课");
			d.findViewById(R.id.btn1).performClick();
			waitFor("the board's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
			ShadowToast.reset();
			SQJQDialog.getInstance(host.getSupportFragmentManager(), "1");
			d = shown(host);
			((EditText) d.findViewById(R.id.content_edt)).setText("想进直播群");
			d.findViewById(R.id.commit_btn).performClick();
			waitFor("the live group apply's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
		} finally {
			startServer();
		}
	}

	/** The dialog of the dialog fragment just shown on host. */
	static Dialog shown(FragmentActivity host) {
		// Runs the pending show() transaction and idles the main looper so that the dialog exists;
		// the fragment added last is the one just shown.
		host.getSupportFragmentManager().executePendingTransactions();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return ((DialogFragment) host.getSupportFragmentManager().getFragments()
				.get(host.getSupportFragmentManager().getFragments().size() - 1)).getDialog();
	}
}
