/*
 * Exercises the team member screens against the server that the TeamTest helpers talk to. Teams
 * are made and joined with team, join and call, the acting user is switched with as, and each
 * screen is launched with the extras it reads. rows polls a list until its adapter holds an exact
 * count, and tick clicks a row's check box found by visible name. names reads the server's member
 * list back as one space-separated string. Each test therefore checks both what the screen showed
 * and what the server stored once the alert is confirmed with alertOk.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.TeamTest.alertOk;
import static cn.evnerex.com.midan.TeamTest.as;
import static cn.evnerex.com.midan.TeamTest.call;
import static cn.evnerex.com.midan.TeamTest.join;
import static cn.evnerex.com.midan.TeamTest.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.GroupInfoActivity;
import cn.evnerex.com.midan.activity.GroupManageActivity;
import cn.evnerex.com.midan.activity.GroupMemberActivity;
import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.InviteGroupSelectActivity;
import cn.evnerex.com.midan.data.InviteGroup;
import cn.evnerex.com.midan.data.MemberUser;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

/** A team's members and applicants, and batch approve, remove and transfer (GroupManageActivity). */
public class MemberTest extends AppTest {

	/**
	 * Waits until the adapter exists and holds exactly count rows. Any other count keeps the wait
	 * going, so a filter that leaves one row too many does not pass.
	 */
	static void rows(final ListView list, final int count) throws Exception {
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Ticks the row of list whose item is named uname (a row's check box writes the selection). */
	static void tick(ListView list, String uname) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView with no recycled view. The click therefore
			// reaches the adapter's own binding for position i, even for rows not laid out on
			// screen.
			View row = list.getAdapter().getView(i, null, list);
			if (AppTest.visibleTexts(row).contains(uname)) {
				row.findViewById(R.id.select_cb).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + uname);
	}

	static String names(String tid) throws Exception {
		// Keeps the server's memberList order, so expected strings are order-sensitive and end
		// with a space. For example, two members give "A B ".
		JSONArray members = call("team_member_list", "tid", tid).getJSONArray("memberList");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < members.length(); i++) {
			s.append(members.getJSONObject(i).getString("uname")).append(' ');
		}
		return s.toString();
	}

	/**
	 * type picks the batch mode, as the tests below use it: 0 approves applicants, 1 removes
	 * members and 2 transfers. relation 1 and manager 0 are the extras the leader's screen is
	 * opened with.
	 */
	static GroupManageActivity manage(int type, int tid) {
		return launch(GroupManageActivity.class, new Intent().putExtra("type", type).putExtra("tid", tid)
				.putExtra("relation", 1).putExtra("manager", 0));
	}

	@Test
	public void anOrdinaryMemberSearchesMembersByNicknameAndOpensOnesCard() throws Exception {
		int tid = team(1, "成员搜索团");
		join(1, tid, 2);
		join(1, tid, 4);
		as(2);
		GroupMemberActivity m = launch(GroupMemberActivity.class,
				new Intent().putExtra("tid", tid).putExtra("relation", 2).putExtra("manager", 0));
		final ListView members = (ListView) m.findViewById(R.id.member_lv);
		// Three rows: the creator plus the two joined users.
		rows(members, 3);
		((EditText) m.findViewById(R.id.search_et)).setText("小林");
		// Typing the nickname filters the list down to the single match.
		rows(members, 1);
		assertEquals("小林", ((MemberUser) members.getAdapter().getItem(0)).uname);
		members.performItemClick(null, 0, 0);
		Intent card = nextStarted();
		assertEquals(InfoActivity.class.getName(), card.getComponent().getClassName());
		// from 3 and myRelation 2 are the extras an ordinary member's tap passes to the card, with
		// the tapped user's uid 4.
		assertEquals(3, card.getIntExtra("from", 0));
		assertEquals(4, card.getIntExtra("uid", 0));
		assertEquals(tid, card.getIntExtra("tid", 0));
		assertEquals(2, card.getIntExtra("myRelation", 0));
	}

	@Test
	public void theLeaderSeesApplicantsAndMembersAndOpensTheTeamInfoAndBatchScreens() throws Exception {
		int tid = team(1, "团长成员团");
		join(1, tid, 2);
		// This call is made as user 4, leaving the leader one pending applicant.
		call("team_group_apply", "uid", "4", "tid", "" + tid);
		as(1);
		final GroupMemberActivity m = launch(GroupMemberActivity.class, new Intent().putExtra("tid", tid)
				.putExtra("relation", 1).putExtra("manager", 0).putExtra("isTutorGroup", true).putExtra("title", "团长成员团"));
		rows((ListView) m.findViewById(R.id.request_lv), 1);
		assertEquals(java.util.Arrays.asList("申请列表", "成员列表"), visibleTexts(m.findViewById(R.id.select_rl)));
		// Handlers are called directly with a null view. func opens the batch screen in approve
		// mode, type 0.
		m.func(null);
		Intent batch = nextStarted();
		assertEquals(GroupManageActivity.class.getName(), batch.getComponent().getClassName());
		assertEquals(0, batch.getIntExtra("type", -1));

		// manage switches to the member list, which shows two rows: the leader and the joined
		// member. The function bar with the transfer button appears only once that list has
		// loaded, hence the wait.
		m.manage(null);
		rows((ListView) m.findViewById(R.id.member_lv), 2);
		waitFor("the transfer button", new Callable<Boolean>() {
			public Boolean call() {
				return m.findViewById(R.id.member_fuc_ll).getVisibility() == View.VISIBLE
						&& m.findViewById(R.id.trans_btn).getVisibility() == View.VISIBLE;
			}
		});
		m.trans(null);
		// trans starts the batch screen with type 2 and release with type 1, matching the modes
		// used by manage.
		assertEquals(2, nextStarted().getIntExtra("type", -1));
		m.release(null);
		assertEquals(1, nextStarted().getIntExtra("type", -1));
		m.info(null);
		Intent info = nextStarted();
		assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("团长成员团", info.getStringExtra("title"));
	}

	@Test
	public void batchApproveOfTwoApplicants() throws Exception {
		int tid = team(3, "批量通过团");
		call("team_group_apply", "uid", "2", "tid", "" + tid);
		call("team_group_apply", "uid", "4", "tid", "" + tid);
		as(3);
		GroupManageActivity g = manage(0, tid);
		ListView list = (ListView) g.findViewById(R.id.manage_lv);
		rows(list, 2);
		tick(list, "阿青");
		tick(list, "小林");
		g.func(null);
		alertOk("已同意");
		assertTrue(g.isFinishing());
		// The leader comes first, then both approved applicants.
		assertEquals("王老师 阿青 小林 ", names("" + tid));
		// An empty applicant list shows that approval cleared both pending requests.
		assertEquals(0, call("team_apply_list", "uid", "3", "tid", "" + tid).getJSONArray("dataList").length());
	}

	@Test
	public void aRecycledRowShowsThatAnApplicantOrAMemberHasNoNameOrPicture() throws Exception {
		// A fresh unionid creates a new user with no name or picture. Its uid is read from the
		// login answer.
		int blank = call("member_login", "unionid", "wx_union_blank").getInt("uid");
		int tid = team(3, "无名申请团");
		call("team_group_apply", "uid", "2", "tid", "" + tid);
		call("team_group_apply", "uid", "" + blank, "tid", "" + tid);
		as(3);
		// The same recycling check runs on the applicant list here, then on a member list of
		// another team below.
		recycled((ListView) manage(0, tid).findViewById(R.id.manage_lv));
		tid = team(5, "无名成员团");
		join(5, tid, blank);
		as(blank);
		recycled((ListView) launch(GroupMemberActivity.class, new Intent().putExtra("tid", tid).putExtra("relation", 2)
				.putExtra("manager", 0)).findViewById(R.id.member_lv));
	}

	/** Binds row 1, a user with no name or picture, in the view of row 0, whose picture had come. */
	static void recycled(ListView list) throws Exception {
		rows(list, 2);
		View row = list.getAdapter().getView(0, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar_iv);
		// Gives row 0's view an image, as if its picture had loaded, before the view is reused for
		// row 1.
		avatar.setImageResource(R.drawable.master);
		list.getAdapter().getView(1, row, list);
		// Passes only if binding a user without a picture or name clears both, instead of keeping
		// row 0's.
		assertNull(avatar.getDrawable());
		assertEquals("", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
	}

	@Test
	public void removeAMemberThenTheyAreGoneFromTheTeam() throws Exception {
		int tid = team(5, "移出成员团");
		join(5, tid, 2);
		join(5, tid, 4);
		as(5);
		GroupManageActivity g = manage(1, tid);
		ListView list = (ListView) g.findViewById(R.id.manage_lv);
		rows(list, 2);
		tick(list, "阿青");
		g.func(null);
		alertOk("已移出小组");
		assertEquals("李导师 小林 ", names("" + tid));
		// The removed user's relation to the team is now 3.
		assertEquals(3, call("team_info", "uid", "2", "tid", "" + tid).getInt("relation"));
	}

	@Test
	public void transferMembersToAnotherTutorTeam() throws Exception {
		int from = team(6, "转出团");
		int to = team(6, "转入团");
		join(6, from, 2);
		join(6, from, 4);
		as(6);
		GroupManageActivity g = manage(2, from);
		rows((ListView) g.findViewById(R.id.manage_lv), 2);
		// all ticks every row, so both members are transferred.
		g.all(null);
		g.func(null);
		Intent pick = nextStarted();
		assertEquals(InviteGroupSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("isTrans", false));
		InviteGroupSelectActivity s = launch(InviteGroupSelectActivity.class, pick);
		ListView teams = (ListView) s.findViewById(R.id.invite_lv);
		rows(teams, 2);
		// The picker lists both of the leader's teams. The target's position is found by id rather
		// than assumed.
		int pos = ((InviteGroup) teams.getAdapter().getItem(0)).id == to ? 0 : 1;
		teams.getAdapter().getView(pos, null, teams).findViewById(R.id.select_cb).performClick();
		s.invite(null);
		alertOk("转让成功");
		assertEquals("陈导师 阿青 小林 ", names("" + to));
		// Only the leader stays in the source team.
		assertEquals("陈导师 ", names("" + from));
	}
}
