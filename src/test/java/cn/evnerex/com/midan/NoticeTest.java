/*
 * Checks team notices end to end. The leader publishes through CreateNoticeActivity, and the
 * notice must then appear in GroupDetailActivity's notice block, in NoticeActivity's list and in
 * NoticeDetailActivity, with counts shaped signed/total. In the second test the notice is posted
 * through the server and a member signs it; the unsigned count and the unsigned list must then
 * shrink. text polls a TextView until it holds the expected string, because counts arrive after
 * loading. row builds a fresh view for one row and reads its texts.
 */
package cn.evnerex.com.midan;

import static cn.evnerex.com.midan.TeamTest.alertOk;
import static cn.evnerex.com.midan.TeamTest.as;
import static cn.evnerex.com.midan.TeamTest.call;
import static cn.evnerex.com.midan.TeamTest.decor;
import static cn.evnerex.com.midan.TeamTest.join;
import static cn.evnerex.com.midan.TeamTest.shows;
import static cn.evnerex.com.midan.TeamTest.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.activity.CreateNoticeActivity;
import cn.evnerex.com.midan.activity.GroupDetailActivity;
import cn.evnerex.com.midan.activity.NoticeActivity;
import cn.evnerex.com.midan.activity.NoticeDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Team notices: publish, the block on the team detail, the list with signed counts, the detail and signing. */
public class NoticeTest extends AppTest {

	static void text(final View v, final String text) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// Compares the whole text, so "1/2" does not match a view that still shows "1/2 "
				// or an older count.
				return ((TextView) v).getText().toString().equals(text);
			}
		});
	}

	static java.util.List<String> row(ListView list, int i) {
		return visibleTexts(list.getAdapter().getView(i, null, list));
	}

	@Test
	public void theLeaderPublishesANoticeThatTheDetailAndTheListShow() throws Exception {
		int tid = team(1, "公告发布团");
		join(1, tid, 2);
		as(1);
		GroupDetailActivity d = launch(GroupDetailActivity.class, new Intent().putExtra("id", tid));
		// With no notice yet, the block shows its empty text.
		shows(decor(d), "暂无公告", true);
		d.noticeMore(null);
		Intent create = nextStarted();
		assertEquals(CreateNoticeActivity.class.getName(), create.getComponent().getClassName());
		CreateNoticeActivity c = launch(CreateNoticeActivity.class, create);
		((EditText) c.findViewById(R.id.input_et)).setText("周六下午团建");
		c.publish(null);
		alertOk("公告发布成功");
		assertTrue(c.isFinishing());
		// The create screen finishes with result code 1.
		assertEquals(1, shadowOf(c).getResultCode());
		// No loading dialog may stay open once the success alert is shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}

		// the list posts NoticeEvent, which reloads the detail's notice block
		NoticeActivity list = launch(NoticeActivity.class, new Intent().putExtra("tid", tid).putExtra("number", 2)
				.putExtra("relation", 1).putExtra("manager", 0));
		final ListView notices = (ListView) list.findViewById(R.id.notice_lv);
		MemberTest.rows(notices, 1);
		// 1/2 means the publishing leader counts as signed out of the two members: the leader and
		// the one who joined.
		assertTrue(row(notices, 0).containsAll(java.util.Arrays.asList("周六下午团建", "已签到：1/2")));
		// The leader's list shows the cancel button; a member's list hides it, as the second test
		// checks.
		assertEquals(View.VISIBLE, list.findViewById(R.id.cancel_btn).getVisibility());
		shows(d.findViewById(R.id.notice_ll), "周六下午团建", true);
		text(d.findViewById(R.id.sign_number_tv), "已签到：1/2");
		d.noticeMore(null);
		Intent more = nextStarted();
		assertEquals(NoticeActivity.class.getName(), more.getComponent().getClassName());
		// The number extra carries the member count, 2 here.
		assertEquals(2, more.getIntExtra("number", 0));

		// one's own notice from the detail block: no sign button, the member not signed yet is listed
		d.notice(null);
		NoticeDetailActivity n = launch(NoticeDetailActivity.class, nextStarted());
		// This 1/2 counts the one member not yet signed out of two, and that member is the only
		// row listed.
		text(n.findViewById(R.id.unsign_number_tv), "1/2");
		assertEquals("阿青", row((ListView) n.findViewById(R.id.sign_lv), 0).get(0));
		assertEquals(View.GONE, n.findViewById(R.id.sign_btn).getVisibility());
	}

	@Test
	public void signANoticeAndTheUnsignedCountDrops() throws Exception {
		int tid = team(3, "签到团");
		join(3, tid, 2);
		join(3, tid, 4);
		call("team_notice_add", "uid", "3", "tid", "" + tid, "content", "明早八点集合");
		as(2);
		NoticeActivity list = launch(NoticeActivity.class, new Intent().putExtra("tid", tid).putExtra("number", 3)
				.putExtra("relation", 2).putExtra("manager", 0));
		final ListView notices = (ListView) list.findViewById(R.id.notice_lv);
		MemberTest.rows(notices, 1);
		assertEquals(View.GONE, list.findViewById(R.id.cancel_btn).getVisibility());
		notices.performItemClick(null, 0, 0);
		NoticeDetailActivity n = launch(NoticeDetailActivity.class, nextStarted());
		// 2/3: both joined members are unsigned out of three, while the leader who posted counts
		// as signed.
		text(n.findViewById(R.id.unsign_number_tv), "2/3");
		assertTrue(TeamTest.has(decor(n), "明早八点集合"));
		assertTrue(TeamTest.has(decor(n), "王老师"));
		assertEquals(View.VISIBLE, n.findViewById(R.id.sign_btn).getVisibility());
		n.sign(null);
		// Signing drops the count to 1/3 and hides the button. The only row left is the other
		// joined member.
		text(n.findViewById(R.id.unsign_number_tv), "1/3");
		assertEquals(View.GONE, n.findViewById(R.id.sign_btn).getVisibility());
		ListView unsigned = (ListView) n.findViewById(R.id.sign_lv);
		assertEquals(1, unsigned.getAdapter().getCount());
		assertEquals("小林", ((cn.evnerex.com.midan.data.NoticeSign) unsigned.getAdapter().getItem(0)).uname);
	}
}
