/*
 * Shows a team's pending join requests and its member list, switches between the two with tab
 * buttons, and filters either list by nickname. Each server call runs on its own thread and passes
 * its result to mHandler through PublicUtils.handleResponse with a request id. mHandler branches
 * on msg.arg1, so ids 0, 1, 3 and 5 tie each request to its follow-up step on the UI thread. A
 * request-list response (0) always leads into a member-list load (1), and that member-list
 * response closes the progress dialog. The relation and manager extras decide which controls
 * appear: leaders (relation 1) and members with manager 1 get the management views, while plain
 * members see only the member list.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.ApplyUserListAdapter;
import cn.evnerex.com.midan.adapter.MemberUserListAdapter;
import cn.evnerex.com.midan.data.ApplyUser;
import cn.evnerex.com.midan.data.MasterGroup;
import cn.evnerex.com.midan.data.MemberUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupMemberActivity extends MiDanActivity {
	
	// Id
	RelativeLayout select_rl;
	ImageButton apply_btn;
	ImageButton manage_btn;
	LinearLayout search_select_ll; // 搜索方式
	RelativeLayout search_input_rl; // 输入框
	EditText search_et;
	ListView request_lv; // 申请列表
	ListView member_lv; // 成员列表

	LinearLayout func_ll; // 功能按钮
	Button func_btn; // 管理按钮

	// 组长功能按钮
	LinearLayout member_fuc_ll;
	Button trans_btn;
	Button relesae_btn;
	
	

	// From
	int relation; // 1-组长，2-队员
	int tid; // 团队ID
	String cover; // 封面
	String title; // 标题
	String intro; // 团队简介
	boolean isTutorGroup;
	
	// Value
	int type; // 0-申请列表,1-成员列表
	ArrayList<ApplyUser> applyUserList;
	ArrayList<MemberUser> memberUserList;
	List<MasterGroup> masterGroups;
	
	/**
	 * Last text typed in the search box. It is null until the first edit, and branch 3 of mHandler
	 * reuses it to reload the request list after an approval.
	 */
	String search;
	
	/**
	 * Comes from the "manager" extra and is -1 when absent. With relation 2, a value of 1 grants
	 * the same management views as a leader, and 0 limits the screen to the member list; no other
	 * value is tested.
	 */
	int manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so anything it runs, such as initWidget or
		// fetchData, already sees relation, manager and tid. Missing int extras default to -1,
		// which matches none of the role checks.
		context = this;
		relation = getIntent().getIntExtra("relation", -1);
		manager = getIntent().getIntExtra("manager", -1);
		tid = getIntent().getIntExtra("tid", -1);
		cover = getIntent().getStringExtra("cover");
		title = getIntent().getStringExtra("title");
		intro = getIntent().getStringExtra("intro");
		isTutorGroup = getIntent().getBooleanExtra("isTutorGroup", false);
		
		super.onCreate(savedInstanceState);
	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				// msg.obj holds the response text, and parseApplyData reads its dataList key.
				String data = (String) msg.obj;
				applyUserList = parseApplyData(data);
				if (applyUserList != null) {
					boolean isEdit = false;
					// Approval controls in the request rows are enabled only for leaders and for
					// members with manager 1, the same test initWidget uses.
					if (relation == 1 || (relation == 2 && manager==1)) {
						isEdit = true;
					}
					ApplyUserListAdapter applyUserListAdapter = new ApplyUserListAdapter(context, applyUserList, mHandler, isEdit);
					request_lv.setAdapter(applyUserListAdapter);
				}
				// The member list is requested unfiltered after every request-list response, even
				// when the request list was searched, so both lists stay loaded whichever tab is
				// visible.
				loadMemberList("");
			} else if (msg.arg1 == 1) {
				// This is the only place the progress dialog is closed, so each load that opens it
				// relies on the chain ending in a member-list response.
				dismissProgressDialog();
				String data = (String) msg.obj;
				memberUserList = parseMemberData(data);
				if (memberUserList != null) {
					MemberUserListAdapter memberUserListAdapter = new MemberUserListAdapter(context, memberUserList);
					member_lv.setAdapter(memberUserListAdapter);
				}
			} else if (msg.arg1 == 2) {
				// No request in this class produces arg1 2. mHandler is handed to
				// ApplyUserListAdapter, and arg2 becomes the gids text sent to applyPass; for
				// example, arg2 57 sends "57".
				startProgressDialog(R.string.loading);
				applyPass(msg.arg2 + "");
			} else if (msg.arg1 == 3) {
				// After an approval, the request list is reloaded with the current search text.
				// That reload in turn reloads the member list, which closes the dialog opened in
				// branch 2.
				loadRequestList(search, 0);
			} else if (msg.arg1 == 5) {
				String data = (String) msg.obj;
				// A null result from parseMastGroup still reaches updateUI, which does not read
				// masterGroups.
				masterGroups = parseMastGroup(data);
				updateUI();
			}
		};
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Runs when the user comes back from a screen started here, such as InfoActivity or
		// GroupManageActivity, so changes made there are reloaded. No progress dialog is opened on
		// this path.
		if (relation == 2 && manager == 0) {
			// 普通队员只刷新成员列表
			loadMemberList("");
		} else {
			// 刷新申请列表
			loadRequestList("", 0);
		}
	}
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_group_member);
		
		select_rl = (RelativeLayout)findViewById(R.id.select_rl);
		apply_btn = (ImageButton)findViewById(R.id.apply_btn);
		manage_btn = (ImageButton)findViewById(R.id.manage_btn);
		search_select_ll = (LinearLayout)findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout)findViewById(R.id.search_input_rl);
		search_et = (EditText)findViewById(R.id.search_et);
		request_lv = (ListView)findViewById(R.id.request_lv);
		member_lv = (ListView)findViewById(R.id.member_lv);
		func_ll = (LinearLayout)findViewById(R.id.func_ll);
		func_btn = (Button)findViewById(R.id.func_btn);
		
		member_fuc_ll = (LinearLayout)findViewById(R.id.member_fuc_ll);
		trans_btn = (Button)findViewById(R.id.trans_btn);
		relesae_btn = (Button)findViewById(R.id.relesae_btn);
		
		// The tab selector and the function bar are shown only to leaders and to members with
		// manager 1.
		if(relation == 1 || (relation==2 && manager==1)){
			select_rl.setVisibility(View.VISIBLE);
			func_ll.setVisibility(View.VISIBLE);
		}else{
			select_rl.setVisibility(View.GONE);
			func_ll.setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleWidget() {
		
		member_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("from", 3);
				// position indexes memberUserList, the same list the member adapter was built
				// from, so a row and its data line up as long as the list is not replaced between
				// drawing and the click.
				int uid = memberUserList.get(position).uid;
				bundle.putInt("uid", uid);
				bundle.putInt("id", memberUserList.get(position).id);
				bundle.putString("memo", memberUserList.get(position).memo);
				bundle.putInt("relation", memberUserList.get(position).relation);
				bundle.putInt("myRelation", relation);
				bundle.putInt("manager", manager);
				bundle.putInt("isFreshman", memberUserList.get(position).isFreshman);
				bundle.putInt("tid", tid);
				ActivityUtils.startActivity(context, InfoActivity.class,
						bundle);
			}
		});
		
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit sends a new request without delay, so typing three characters sends
				// three queries, and their responses may arrive in any order.
				search = search_et.getText().toString();
				if (type == 0) {
					startProgressDialog(R.string.loading);
					loadRequestList(search, 0);
				} else if (type == 1){
					startProgressDialog(R.string.loading);
					loadMemberList(search);
				}
			}
		};
		
		search_et.addTextChangedListener(textWatcher);
	}

	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		
		// Plain members never see the request list, so the search box queries members for them
		// from the start.
		if (relation == 2 && manager == 0) {
			type = 1; // 普通队员只有成员列表，搜索也按成员
			loadMemberList("");
			request_lv.setVisibility(View.GONE);
			member_lv.setVisibility(View.VISIBLE);
		} else {
			loadRequestList("", 0);
			request_lv.setVisibility(View.VISIBLE);
			member_lv.setVisibility(View.GONE);
		}
	}

	private void loadRequestList(final String search, final int requestId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_apply_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param uid: " + MiDanApp.uid);
				
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan",
						"Http Request param tid: " + tid);
				
				// The nickname filter is added only for non-empty text. The re-encoding turns each
				// UTF-8 byte into one char; for example, a three-byte Chinese character becomes
				// three chars. If an encoding exception occurs, the request goes out without the
				// filter.
				if (StringUtils.isNotEmpty(search)) {
					try {
						String searchNew = new String(search.getBytes("utf-8"), "iso-8859-1");
						params.add(new NameValuePair("nicheng", searchNew));
						DebugUtils.printMessage("MiDan", "Http Request param nicheng: " + searchNew);
					} catch (Exception e) {
						DebugUtils.printException(e);
					}
				}
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url,
						"POST", params);

				// requestId chooses the mHandler branch. Every caller here passes 0, so the
				// response is parsed as apply data.
				PublicUtils.handleResponse(context, retInfo, baseHandler,
						mHandler, requestId);
			}
		};
		new Thread(r).start();
	}
	
	private void loadMemberList(final String search){
		
		Runnable r= new Runnable() {
			
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_member_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan",
						"Http Request param tid: " + tid);
				
				if (StringUtils.isNotEmpty(search)) {
					try {
						String searchNew = new String(search.getBytes("utf-8"), "iso-8859-1");
						params.add(new NameValuePair("nicheng", searchNew));
						DebugUtils.printMessage("MiDan", "Http Request param nicheng: " + searchNew);
					} catch (Exception e) {
						DebugUtils.printException(e);
					}
				}
				
				// xb is always sent as 0 for this list.
				params.add(new NameValuePair("xb", 0 + ""));
				DebugUtils.printMessage("MiDan",
						"Http Request param xb: " + 0);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url,
						"POST", params);
				
				// Id 1 routes the response to the member-list branch, which parses memberList and
				// closes the dialog.
				PublicUtils.handleResponse(context, retInfo, baseHandler,
						mHandler, 1);
			}
		};
		new Thread(r).start();
	}

	public void back(View v){
		finish();
	}
	
	public void info(View v){
		Bundle bundle = new Bundle();
		bundle.putInt("tid", tid);
		bundle.putInt("relation", relation);
		bundle.putInt("manager", manager);
		bundle.putString("cover", cover);
		bundle.putString("title", title);
		bundle.putString("intro", intro);
		ActivityUtils.startActivity(context, GroupInfoActivity.class, bundle);
	}
	
	public void apply(View v){
		// Tapping the active tab again does nothing. Switching back does not reload; it only shows
		// the request list already loaded.
		if (type != 0) {
			apply_btn.setImageResource(R.drawable.apply_selected);
			manage_btn.setImageResource(R.drawable.manage_unselect);
			type = 0;
			updateFunc();
			request_lv.setVisibility(View.VISIBLE);
			member_lv.setVisibility(View.GONE);
		}
	}
	
	public void manage(View v){
		if (type != 1) {
			apply_btn.setImageResource(R.drawable.apply_unselect);
			manage_btn.setImageResource(R.drawable.manage_selected);
			type = 1;
			updateFunc();
			// The group list is fetched each time the member tab is selected. updateUI runs again
			// when the response arrives, after updateFunc has already set the buttons.
			loadMyMaster();
			request_lv.setVisibility(View.GONE);
			member_lv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新管理功能显示或隐藏
	 */
	private void updateFunc() {
		// Only leaders see these buttons change: func_btn alone on the request tab, and the
		// transfer and dissolve row on the member tab. For other roles the views keep their layout
		// state.
		if (relation == 1) {
			if (type == 0) {
				func_btn.setVisibility(View.VISIBLE);
				member_fuc_ll.setVisibility(View.GONE);
			} else {
				func_btn.setVisibility(View.GONE);
				member_fuc_ll.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 获取我所在的小组列表
	 */
	private void loadMyMaster() {
		new Thread(new Runnable() {
			public void run() {
				// The response comes back as id 5, which mHandler parses into masterGroups before
				// calling updateUI.
				String url = "https://api.service.example/cgi-bin/my_tutor_group";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid + ""));
				DebugUtils.printMessage("MiDan",
						"Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url,
						"POST", params);

				PublicUtils.handleResponse(context, retInfo, baseHandler,
						mHandler, 5);
			}
		}).start();
	}
	
	/**
	 * 小组列表加载后更新组长功能按钮
	 */
	private void updateUI() {
		if (relation == 1) {
			if (type == 0) {
				func_btn.setVisibility(View.VISIBLE);
				member_fuc_ll.setVisibility(View.GONE);
			} else {
				func_btn.setVisibility(View.GONE);
				member_fuc_ll.setVisibility(View.VISIBLE);
				// Transfer is hidden for groups that are not tutor groups. Nothing here shows it
				// again, so once hidden it stays hidden on this screen.
				if (!isTutorGroup) {
					trans_btn.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void search(View v){
		search_select_ll.setVisibility(View.GONE);
		search_input_rl.setVisibility(View.VISIBLE);
	}
	
	public void searchCancel(View v){
		search_select_ll.setVisibility(View.VISIBLE);
		search_input_rl.setVisibility(View.GONE);
	}
	
	public void func(View v){
		// The management screen opens only when the current tab's list is loaded and non-empty.
		// type is passed on so that screen knows which list to act on.
		if (type == 0) {
			if (applyUserList == null || applyUserList.size() == 0) {
				return;
			}
		} else if (type == 1) {
			if (memberUserList == null || memberUserList.size() == 0) {
				return;
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("tid", tid);
		bundle.putInt("relation", relation);
		bundle.putInt("manager", manager);
		ActivityUtils.startActivity(context, GroupManageActivity.class, bundle);
	}
	
	/**
	 * 转让
	 * @param v
	 */
	public void trans(View v) {
		if (memberUserList == null || memberUserList.size() == 0) {
			return;
		}
		
		Bundle bundle = new Bundle();
		// GroupManageActivity is reused with type 2 for transfer. release below passes 1, the same
		// value func sends from the member tab.
		bundle.putInt("type", 2);
		bundle.putInt("tid", tid);
		bundle.putInt("relation", relation);
		bundle.putInt("manager", manager);
		ActivityUtils.startActivity(context, GroupManageActivity.class, bundle);
	}
	
	/**
	 * 解散
	 * @param v
	 */
	public void release(View v) {
		if (memberUserList == null || memberUserList.size() == 0) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		bundle.putInt("tid", tid);
		bundle.putInt("relation", relation);
		bundle.putInt("manager", manager);
		ActivityUtils.startActivity(context, GroupManageActivity.class, bundle);
	}
	
	/**
	 * gids is sent exactly as given. On the id 3 response, mHandler reloads the request list.
	 */
	private void applyPass(final String gids) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://api.service.example/cgi-bin/team_group_agree";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param uid: " + MiDanApp.uid);
				
				params.add(new NameValuePair("gids", gids));
				DebugUtils.printMessage("MiDan",
						"Http Request param gids: " + gids);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url,
						"POST", params);

				PublicUtils.handleResponse(context, retInfo, baseHandler,
						mHandler, 3);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Each parser returns null on any failure, such as bad JSON, a missing key or a Gson type
	 * mismatch. Callers then skip setting an adapter, so the previous one stays in place.
	 */
	private ArrayList<ApplyUser> parseApplyData(String data) {
		ArrayList<ApplyUser> dataList = null;
		try {
			JSONObject userObj = new JSONObject(data);
			if (userObj != null) {
				String dataListStr = userObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<ApplyUser>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
	
	private ArrayList<MemberUser> parseMemberData(String data) {
		ArrayList<MemberUser> dataList = null;
		try {
			JSONObject userObj = new JSONObject(data);
			if (userObj != null) {
				// Member data sits under memberList, while apply data and group data use dataList.
				String dataListStr = userObj.getString("memberList");
				Type dataListType = new TypeToken<ArrayList<MemberUser>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
	
	private ArrayList<MasterGroup> parseMastGroup(String data){
		ArrayList<MasterGroup> dataList = null;
		try {
			JSONObject userObj = new JSONObject(data);
			if (userObj != null) {
				String dataListStr = userObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<MasterGroup>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
}
