/*
 * Loads the members of team tid from the server on a background thread, shows them in a list that
 * filters by name as the user types, and opens a one-to-one TalkActivity for the tapped member.
 * The request's reply is routed by PublicUtils.handleResponse to mHandler, which parses it into
 * chatMemberList, the full set, while memberList holds whatever the list currently shows. When a
 * groupid is given, the handler counts existing single chats with the group's members into
 * MiDanApp.singleNumber, and a tap is refused with an alert once that count is 3 or more. The
 * search buttons swap the select row for the input row and back.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.ChatMemberListAdapter;
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * 类名：AddChatActivity.java 功能：选择团队成员发起单聊
 */
public class AddChatActivity extends MiDanActivity {

	ListView member_lv;
	RelativeLayout search_input_rl;
	LinearLayout search_select_ll;
	EditText search_et;
	List<ChatMember> memberList;
	List<ChatMember> chatMemberList = new ArrayList<ChatMember>();
	int tid;
	String groupid;
	boolean isNormal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// tid falls back to -1 when the intent carries none, and that value is still sent in the
		// request.
		tid = getIntent().getIntExtra("tid", -1);
		groupid = getIntent().getStringExtra("groupid");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_add_chat);

		search_select_ll = (LinearLayout) findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout) findViewById(R.id.search_input_rl);
		search_et = (EditText) findViewById(R.id.search_et);
		member_lv = (ListView) findViewById(R.id.member_lv);
	}

	@Override
	protected void handleWidget() {
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String search = search_et.getText().toString();
				updateList(search);
			}
		};
		// Every edit, including clearing the field, rebuilds the shown list through updateList.
		search_et.addTextChangedListener(textWatcher);
		
		member_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position indexes memberList, the list as currently filtered, so it must match the
			// adapter last set on member_lv rather than chatMemberList.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 每个群组最多同时进行3个单聊
				if(StringUtils.isNotEmpty(groupid) && MiDanApp.singleNumber.get(groupid) >= 3) {
					MessageUtils.showAlert(AddChatActivity.this, R.string.chat_single_max_alert, R.string.alert_ok);
				} else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isGroup", false);
					bundle.putString("title", memberList.get(position).uname);
					bundle.putString("hxid", memberList.get(position).hxid);
					ActivityUtils.startActivity(context, TalkActivity.class, bundle);
				}
			}
			
		});
	}

	/**
	 * Matching is a case-sensitive substring test on uname, so "An" matches "Anna" but not "anna";
	 * each call builds a new adapter, and a search with no hits hides the list.
	 */
	private void updateList(String search) {
		if (StringUtils.isNotEmpty(search)) {
			memberList = new ArrayList<ChatMember>();
			for (ChatMember member : chatMemberList) {
				if (member.uname.contains(search)) {
					memberList.add(member);
				}
			}
			if (memberList != null && memberList.size() > 0) {
				member_lv.setVisibility(View.VISIBLE);
				ChatMemberListAdapter chatMemberListAdapter = new ChatMemberListAdapter(
						context, memberList);
				member_lv.setAdapter(chatMemberListAdapter);
			} else {
				member_lv.setVisibility(View.GONE);
			}
		} else {
			// An empty search restores and shows the full list, but only when members were loaded;
			// otherwise the current adapter stays.
			if (chatMemberList != null && chatMemberList.size() > 0) {
				member_lv.setVisibility(View.VISIBLE);
				memberList = chatMemberList;
				ChatMemberListAdapter chatMemberListAdapter = new ChatMemberListAdapter(
						context, memberList);
				member_lv.setAdapter(chatMemberListAdapter);
			}
		}
	}

	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		updateData();
	}

	/**
	 * Runs on the thread that created the activity and receives the reply posted by updateData;
	 * only messages whose arg1 is 0 are handled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				dismissProgressDialog();
				String data = (String) msg.obj;
				chatMemberList = parseMemberData(data);
				if (chatMemberList == null) {
					// an unreadable reply leaves no members to search, not a null list
					chatMemberList = new ArrayList<ChatMember>();
				}
				// An empty member list leaves the previous adapter and the single-chat count
				// untouched.
				if (chatMemberList != null && chatMemberList.size() > 0) {
					memberList = chatMemberList;
					ChatMemberListAdapter chatMemberListAdapter = new ChatMemberListAdapter(
							context, memberList);
					member_lv.setAdapter(chatMemberListAdapter);
					// The count is reset to 0 on every load and rebuilt from the client's stored
					// conversations, so it reflects the current state rather than adding to an old
					// total.
					if(StringUtils.isNotEmpty(groupid)) {
						// 统计该群组成员中已有的单聊会话数
						MiDanApp.singleNumber.put(groupid, 0);
						Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
						for(int i = 0; i < chatMemberList.size(); i++) {
							ChatMember chatMember = chatMemberList.get(i);
							if(chatMember != null && StringUtils.isNotEmpty(chatMember.hxid)) {
								for (EMConversation conversation: conversations.values()) {
									// Only non-group conversations count, and the member's hxid is
									// lowercased before comparing, so hxid "AbC" matches a
									// conversation with user name "abc".
									if(conversation != null && (!conversation.isGroup()) && conversation.getUserName().equals(chatMember.hxid.toLowerCase())) {
										MiDanApp.singleNumber.put(groupid, MiDanApp.singleNumber.get(groupid) + 1);
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Sends tic, uid and tid by POST on a new thread so the network call stays off the UI thread;
	 * the result comes back through baseHandler or mHandler with code 0.
	 */
	private void updateData() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/member_team_chat_s";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);

				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param uid: " + MiDanApp.uid);

				params.add(new NameValuePair("tid", "" + tid));
				DebugUtils.printMessage("MiDan",
						"Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url,
						"POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler,
						mHandler, 0);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Returns null when data is not valid JSON or has no "dataList" key, because the JSONException
	 * is caught and only logged; the handler turns that null into an empty list.
	 */
	private ArrayList<ChatMember> parseMemberData(String data) {
		ArrayList<ChatMember> dataList = null;
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<ChatMember>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	public void back(View v) {
		finish();
	}
	
	/**
	 * Shows the search input in place of the select row; the text already typed stays in search_et
	 * and the filter stays applied.
	 */
	public void search(View v) {
		search_select_ll.setVisibility(View.GONE);
		search_input_rl.setVisibility(View.VISIBLE);
	}

	public void searchCancel(View v) {
		search_select_ll.setVisibility(View.VISIBLE);
		search_input_rl.setVisibility(View.GONE);
	}
}
