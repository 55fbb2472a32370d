/*
 * Batch selection screen for team management, driven by the type extra. initWidget sets the labels
 * from type, and fetchData loads either the application list (type 0) or the member list (types 1
 * and 2). mHandler parses the list and rebuilds selectList, a Boolean per row at the same index,
 * which is passed to the adapter. func joins the ids of the selected rows into a comma string and
 * then approves them, removes them, or hands them to InviteGroupSelectActivity for a transfer.
 * Every request reports to mHandler through handleResponse with an arg1 code.
 */
package cn.evnerex.com.midan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.ApplyUserSelectListAdapter;
import cn.evnerex.com.midan.adapter.MemberUserSelectListAdapter;
import cn.evnerex.com.midan.data.ApplyUser;
import cn.evnerex.com.midan.data.MemberUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 团队批量管理：type 0 批量通过申请，1 批量移出成员，2 选择成员转让到其他小组
 */
public class GroupManageActivity extends MiDanActivity {

	TextView title_tv;
	Button all_btn;
	Button func_btn;
	ListView manage_lv;

	// From
	int type; // 0-申请列表,1-成员列表(移出),2-成员列表(转让)
	/**
	 * These default to -1 when the extra is missing.
	 */
	int tid; // 团队ID
	int relation; // 1-组长，2-队员
	int manager;

	// Value
	ArrayList<ApplyUser> applyUserList;
	ArrayList<MemberUser> memberUserList;
	/**
	 * Parallel to the list on screen: entry i is the selection state of applyUserList.get(i) or
	 * memberUserList.get(i). It is refilled on each load and by all().
	 */
	List<Boolean> selectList = new ArrayList<Boolean>();
	/**
	 * Toggled by all(); it starts false, so the first tap selects every row.
	 */
	boolean selectAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// The extras are read before super.onCreate so the fields are set before anything the base
		// onCreate runs.
		type = getIntent().getIntExtra("type", 0);
		tid = getIntent().getIntExtra("tid", -1);
		relation = getIntent().getIntExtra("relation", -1);
		manager = getIntent().getIntExtra("manager", -1);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_group_manage);

		title_tv = (TextView) findViewById(R.id.title_tv);
		all_btn = (Button) findViewById(R.id.all_btn);
		func_btn = (Button) findViewById(R.id.func_btn);
		manage_lv = (ListView) findViewById(R.id.manage_lv);

		if (type == 0) {
			title_tv.setText(R.string.group_manage_apply_title);
			func_btn.setText(R.string.group_manage_apply_func);
		} else if (type == 1) {
			title_tv.setText(R.string.group_manage_release_title);
			func_btn.setText(R.string.group_manage_release_func);
		} else {
			title_tv.setText(R.string.group_manage_trans_title);
			func_btn.setText(R.string.group_manage_trans_func);
		}
	}

	@Override
	protected void handleWidget() {
	}

	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);

		if (type == 0) {
			loadRequestList();
		} else {
			loadMemberList();
		}
	}

	private void loadRequestList() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_apply_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}

	private void loadMemberList() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_member_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				// xb is always sent as 0 here.
				params.add(new NameValuePair("xb", 0 + ""));
				DebugUtils.printMessage("MiDan", "Http Request param xb: " + 0);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 批量通过申请
	 */
	private void applyPass(final String gids) {
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_group_agree";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				params.add(new NameValuePair("gids", gids));
				DebugUtils.printMessage("MiDan", "Http Request param gids: " + gids);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// The approve request and delMember both use arg1 2, so they share the same
				// success path that closes the screen.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 批量移出成员
	 */
	private void delMember(final String gids) {
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/team_member_del";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("gids", gids));
				DebugUtils.printMessage("MiDan", "Http Request param gids: " + gids);
				params.add(new NameValuePair("uid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};
		new Thread(r).start();
	}

	// arg1: 0 = 申请列表已返回, 1 = 成员列表已返回, 2 = 通过申请/移出成员成功
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every branch starts by closing the dialog, including loads that fail to parse.
			dismissProgressDialog();
			if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				applyUserList = parseApplyData(data);
				// On a parse failure the list stays null and no adapter is set; all() then returns
				// early, and func finds no selections.
				if (applyUserList != null) {
					resetSelect(applyUserList.size(), false);
					manage_lv.setAdapter(new ApplyUserSelectListAdapter(context, applyUserList, selectList));
				}
			} else if (msg.arg1 == 1) {
				String data = (String) msg.obj;
				memberUserList = parseMemberData(data);
				if (memberUserList != null) {
					resetSelect(memberUserList.size(), false);
					manage_lv.setAdapter(new MemberUserSelectListAdapter(context, memberUserList, selectList));
				}
			} else if (msg.arg1 == 2) {
				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					// Shows the server's message and finishes when it is confirmed; an empty
					// message finishes at once.
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
				} else {
					finish();
				}
			}
		}
	};

	private void resetSelect(int size, boolean select) {
		selectList.clear();
		// Refills selectList to exactly size entries; size 0 leaves it empty.
		for (int i = 0; i < size; i++) {
			selectList.add(select);
		}
	}

	public void back(View v) {
		finish();
	}

	public void all(View v) {
		int size = 0;
		if (type == 0) {
			if (applyUserList == null) {
				return;
			}
			size = applyUserList.size();
		} else {
			if (memberUserList == null) {
				return;
			}
			size = memberUserList.size();
		}
		// Flips every row together, so after a select-all a second tap clears all rows; the button
		// text always names the next action.
		if (selectAll) {
			all_btn.setText(R.string.contact_all);
			resetSelect(size, false);
		} else {
			all_btn.setText(R.string.contact_all_cancel);
			resetSelect(size, true);
		}
		selectAll = !selectAll;
		// A new adapter is set so the list redraws with the updated selectList.
		if (type == 0) {
			manage_lv.setAdapter(new ApplyUserSelectListAdapter(context, applyUserList, selectList));
		} else {
			manage_lv.setAdapter(new MemberUserSelectListAdapter(context, memberUserList, selectList));
		}
	}

	public void func(View v) {
		// 选中的申请id或成员记录id
		String gids = "";
		for (int i = 0; i < selectList.size(); i++) {
			if (selectList.get(i).booleanValue()) {
				// Type 0 sends application ids, and the member types send each member record's id.
				int id = type == 0 ? applyUserList.get(i).id : memberUserList.get(i).id;
				if (gids.equals("")) {
					gids += id;
				} else {
					gids = gids + "," + id;
				}
			}
		}
		// Nothing is sent when no row is selected.
		if (StringUtils.isEmpty(gids)) {
			return;
		}

		if (type == 0) {
			applyPass(gids);
		} else if (type == 1) {
			delMember(gids);
		} else {
			// 选择转让到的小组
			Bundle bundle = new Bundle();
			// The ids go under the "uids" key with isTrans set, and this screen finishes so that
			// going back skips it.
			bundle.putBoolean("isTrans", true);
			bundle.putString("uids", gids);
			ActivityUtils.startActivity(context, InviteGroupSelectActivity.class, bundle);
			finish();
		}
	}

	private ArrayList<ApplyUser> parseApplyData(String data) {
		ArrayList<ApplyUser> dataList = null;
		try {
			JSONObject obj = new JSONObject(data);
			// getString throws when the key is missing; the exception is caught and null is
			// returned.
			String dataListStr = obj.getString("dataList");
			Type dataListType = new TypeToken<ArrayList<ApplyUser>>() {
			}.getType();
			dataList = new Gson().fromJson(dataListStr, dataListType);
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	/**
	 * 成员列表，不含自己（自己不能被移出或转让）
	 */
	private ArrayList<MemberUser> parseMemberData(String data) {
		ArrayList<MemberUser> dataList = null;
		try {
			JSONObject obj = new JSONObject(data);
			String dataListStr = obj.getString("memberList");
			Type dataListType = new TypeToken<ArrayList<MemberUser>>() {
			}.getType();
			dataList = new Gson().fromJson(dataListStr, dataListType);
			if (dataList != null) {
				for (int i = dataList.size() - 1; i >= 0; i--) {
					// Walks backward so that remove(i) cannot shift rows not yet checked; the
					// current user is matched by comparing uid as a string with MiDanApp.uid.
					if (dataList.get(i) == null || (dataList.get(i).uid + "").equals(MiDanApp.uid)) {
						dataList.remove(i);
					}
				}
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
}
