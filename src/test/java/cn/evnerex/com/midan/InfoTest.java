/*
 * Opens the profile card with the extras each entry screen passes, and checks what it shows and
 * what its controls do against a stub server seeded from TeamFixture. open launches the card and
 * waits until the name is filled; member sets the acting user to 1 and builds the extras for a
 * member of team 1 as its leader sees him. find walks the visible view tree for a text, and click
 * presses what find returns. answer waits for the alert an action raises, reads its message and
 * dismisses it, so the next answer cannot pick up the same alert.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.evnerex.com.midan.activity.InfoActivity;
import cn.evnerex.com.midan.activity.InputActivity;
import cn.evnerex.com.midan.activity.UserSquareActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The profile card (InfoActivity): a user, a star tutor, and a team member seen by the team's leader. */
public class InfoTest extends AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Seeds the stub server for every test in this class from TeamFixture.
		server = startStubServer(TeamFixture.class.getName());
	}

	/**
	 * waitFor that also moves the clock: a window that waits for its next frame to lay out holds back the work
	 * other threads post to the main thread (okhttp answers, dialog buttons), and frames run only as time moves.
	 */
	static List<String> texts(Activity a) {
		return visibleTexts(a.getWindow().getDecorView());
	}

	static InfoActivity open(Intent extras) throws Exception {
		// setClass points the Intent at InfoActivity whatever the caller put in it.
		final InfoActivity info = launch(InfoActivity.class, extras.setClass(RuntimeEnvironment.getApplication(),
				InfoActivity.class));
		// A filled name marks the profile as loaded.
		waitFor("the profile", () -> ((TextView) info.findViewById(R.id.name_tv)).length() > 0);
		return info;
	}

	/** Team 1 member uid as leader 1 sees him (GroupMemberActivity's extras). */
	static InfoActivity member(int uid, int row, int relation) throws Exception {
		MiDanApp.uid = "1";
		// The tests below use relation 1 for the owner, 2 for an admin and 3 for a plain member;
		// row is the member's id within team 1.
		return open(new Intent().putExtra("from", 3).putExtra("uid", uid).putExtra("id", row).putExtra("tid", 1)
				.putExtra("relation", relation).putExtra("myRelation", 1).putExtra("manager", 0)
				.putExtra("isFreshman", 0));
	}

	/** Clicks the visible view that shows text. */
	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// performClick returns false when the view has no click listener, so a found but inert
		// view also fails, with the text as the assertion message.
		assertTrue(text, v != null && v.performClick());
	}

	private static View find(View v, String text) {
		// A hidden view ends the search of its whole subtree, so text under a gone parent never
		// matches.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Depth first in child order; the first match wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The message of the alert (not a progress dialog) now showing; presses its button. */
	static String answer() throws Exception {
		final AlertDialog[] alert = new AlertDialog[1];
		waitFor("an alert", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// ProgressDialog extends AlertDialog, so it is excluded explicitly; of the showing
				// alerts, the last in shown order is kept.
				alert[0] = d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
						? (AlertDialog) d : alert[0];
			}
			return alert[0] != null;
		});
		String message = shadowOf(alert[0]).getMessage().toString();
		// The negative button is pressed, and the wait for the close keeps the next answer() from
		// finding this alert again.
		alert[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the alert to close", () -> !alert[0].isShowing());
		return message;
	}

	@Test
	public void aUsersCardShowsTheUserTheirTeamsAndOpensTheirPosts() throws Exception {
		MiDanApp.uid = "2";
		final InfoActivity info = open(new Intent().putExtra("from", 1).putExtra("uid", 1));
		// The teams load after the profile, so they get a wait of their own.
		waitFor("the teams", () -> texts(info).contains("好物分享群"));

		assertTrue(texts(info).containsAll(Arrays.asList("蜜蛋小美", "每天分享好物")));
		assertEquals(2, ((ViewGroup) info.findViewById(R.id.sign_ll)).getChildCount());
		assertEquals(View.GONE, info.findViewById(R.id.note_ll).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.admin_ll).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.func_btn).getVisibility());
		info.findViewById(R.id.square_ll).performClick();
		Intent posts = shadowOf(info).getNextStartedActivity();
		assertEquals(UserSquareActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals(1, posts.getIntExtra("uid", 0));
	}

	@Test
	public void aStarTutorsCardShowsTheTeamsTheTutorLeads() throws Exception {
		MiDanApp.uid = "1";
		// A star tutor's card is opened with the name and picture passed as extras.
		final InfoActivity info = open(new Intent().putExtra("from", 2).putExtra("uid", 3).putExtra("uname", "王老师")
				.putExtra("upic", "http://img.example/avatar/3.png"));
		waitFor("the tutor's teams", () -> texts(info).contains("护肤研习社"));

		assertTrue(texts(info).contains(info.getString(R.string.info_master_group)));
		// User 1's own team must not appear among the tutor's teams.
		assertFalse(texts(info).contains("好物分享群"));
	}

	@Test
	public void theLeaderSeesOwnerAndAdminLabelsOverTheirSigns() throws Exception {
		// Member 3 has relation 2 (admin): he gets the admin label, a checked toggle and the
		// remove button.
		InfoActivity admin = member(3, 4, 2);
		TextView sign = (TextView) admin.findViewById(R.id.sign_tv);
		assertEquals(admin.getString(R.string.info_group_admin), sign.getText().toString());
		assertTrue(((ToggleButton) admin.findViewById(R.id.admin_tb)).isChecked());
		assertEquals(View.VISIBLE, admin.findViewById(R.id.func_btn).getVisibility());

		// The owner has no admin toggle and no remove button.
		InfoActivity owner = member(1, 1, 1);
		sign = (TextView) owner.findViewById(R.id.sign_tv);
		assertEquals(owner.getString(R.string.info_group_owener), sign.getText().toString());
		assertEquals(View.GONE, owner.findViewById(R.id.admin_ll).getVisibility());
		assertEquals(View.GONE, owner.findViewById(R.id.func_btn).getVisibility());
	}

	@Test
	public void theAdminToggleMakesAndUnmakesAnAdmin() throws Exception {
		InfoActivity info = member(2, 2, 3);
		ToggleButton admin = (ToggleButton) info.findViewById(R.id.admin_tb);
		assertFalse(admin.isChecked());

		// Each click flips the toggle, and each flip answers with its own alert.
		admin.performClick();
		assertEquals("已设为管理员", answer());
		admin.performClick();
		assertEquals("已取消管理员", answer());
	}

	@Test
	public void theLeaderEditsAMembersNote() throws Exception {
		InfoActivity info = member(4, 3, 3);
		info.findViewById(R.id.note_ll).performClick();
		// The note edit is started for a result; the test launches InputActivity itself and hands
		// its result back through receiveResult.
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		InputActivity input = launch(InputActivity.class, edit);
		((TextView) input.findViewById(R.id.input_et)).setText("老客户");
		click(input, "保存");

		assertEquals("修改成功", answer());
		assertTrue(input.isFinishing());
		shadowOf(info).receiveResult(edit, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertEquals("老客户", ((TextView) info.findViewById(R.id.note_tv)).getText().toString());
	}

	@Test
	public void theLeaderRemovesAMemberOnce() throws Exception {
		InfoActivity info = member(3, 4, 2);
		info.findViewById(R.id.func_btn).performClick();
		assertEquals("已移出小组", answer());
		assertTrue(info.isFinishing());

		// Removing the same member again, from a fresh card, is refused by the server with a
		// toast.
		member(3, 4, 2).findViewById(R.id.func_btn).performClick();
		waitFor("the refusal", () -> "该用户不是小组成员".equals(ShadowToast.getTextOfLatestToast()));
	}
}
