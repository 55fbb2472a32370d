/*
 * The account screen shows the user's avatar, name, signature, level badges and group list, and
 * shows or hides entry points based on session state held in static MiDanApp fields. Loading is a
 * chain: fetchData requests member_index on a worker thread, mHandler's arg1 0 branch renders the
 * profile and then calls loadGroup, and that reply arrives as arg1 1 and fills the group list.
 * Each resume also re-queries member_type through OkHttpUtils to refresh userType and the zhubo_ll
 * section, and refreshes the unread-chat and new-comment badges. The signature edit comes back
 * through onActivityResult, and logout tears down the session and returns to the login screen.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Info;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.data.SharedPrefsUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class AccountActivity extends MiDanActivity {
	
	ImageView avatar_bg_iv, avatar_iv;
	TextView name_tv;
	LinearLayout sign_ll;
	TextView sign_tv;
	LinearLayout daili_ll;
	LinearLayout group_ll;
	ImageView new_chat_iv;
	ImageView new_zan_iv;
	
	/**
	 * Current signature text; edit prefills the editor with it, and only a non-empty result
	 * replaces it.
	 */
	String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the shared context is non-null for any work the base class
		// does during creation.
		context = this;
		super.onCreate(savedInstanceState);
		
		// Registers this instance so that logout can finish it together with the other tab
		// activities.
		MiDanApp.accountActivity = this;
	}
	
	@Override
	protected void onRestart() {
		// Re-evaluated on each return to this screen so daili_ll follows the current isLevelOne
		// value: 1 shows it, and any other value, including -1 after logout, hides it.
		super.onRestart();
		
		//如果用户等级为一级则显示代理入口
		if (MiDanApp.isLevelOne == 1) {
			daili_ll.setVisibility(View.VISIBLE);
		} else {
			daili_ll.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//如果有新聊天
		if (EMClient.getInstance().chatManager().getUnreadMsgsCount() > 0) {
			new_chat_iv.setVisibility(View.VISIBLE);
		} else {
			new_chat_iv.setVisibility(View.GONE);
		}
		
		//如果有新评论
		if (MiDanApp.hasNew) {
			new_zan_iv.setVisibility(View.VISIBLE);
		} else {
			new_zan_iv.setVisibility(View.GONE);
		}
		
		// Runs on every resume, so the cached userType that initWidget used is later replaced by
		// the server's value.
		getUserType();
	}

	private void getUserType() {
		PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://api.example/cgi-bin/member_type")
														    .addParams("tic", MD5Utils.getTic())
														    .addParams("uid", MiDanApp.uid + "");
		// Both onError and parsing failures are swallowed, so userType and zhubo_ll visibility
		// stay as they were.
		postFormBuilder.build().execute(new UserDataCallback(){
			@Override
			public void onError(Call call, Exception e) {
			}
			@Override
			public void onResponse(UserData response) {
				boolean success = response.isSuccess();
				try {
					if (success) {
						JSONObject obj = response.getJSONObject();
						MiDanApp.userType = obj.getInt("userType");
						// userType 2 shows zhubo_ll; any other value hides it.
						if (MiDanApp.userType == 2) {
							findViewById(R.id.zhubo_ll).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.zhubo_ll).setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_account);
		
		avatar_bg_iv = (ImageView) findViewById(R.id.avatar_bg_iv);
		avatar_iv = (ImageView) findViewById(R.id.avatar_iv);
		name_tv = (TextView) findViewById(R.id.name_tv);
		sign_ll = (LinearLayout) findViewById(R.id.sign_ll);
		sign_tv = (TextView) findViewById(R.id.sign_tv);
		daili_ll = (LinearLayout) findViewById(R.id.daili_ll);
		group_ll = (LinearLayout) findViewById(R.id.group_ll);
		new_chat_iv = (ImageView) findViewById(R.id.new_chat_iv);
		new_zan_iv = (ImageView) findViewById(R.id.new_zan_iv);
		
		//如果有新评论
		if (MiDanApp.hasNew) {
			new_zan_iv.setVisibility(View.VISIBLE);
		} else {
			new_zan_iv.setVisibility(View.GONE);
		}
		
		//如果用户等级为一级则显示代理入口
		if (MiDanApp.isLevelOne == 1) {
			daili_ll.setVisibility(View.VISIBLE);
		} else {
			daili_ll.setVisibility(View.GONE);
		}
		
		// Uses the cached userType until getUserType's reply arrives.
		if (MiDanApp.userType == 2) {
			findViewById(R.id.zhubo_ll).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.zhubo_ll).setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleWidget() {
	}

	@Override
	protected void fetchData() {
		// The dialog stays up across both chained requests; only the group-list branch of mHandler
		// dismisses it.
		startProgressDialog(R.string.loading);
		
		Runnable r = new Runnable(){
			@Override
			public void run() {
				String url = "https://api.example/cgi-bin/member_index";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);				
				// Code 0 routes this reply to mHandler's arg1 == 0 profile branch.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		
		new Thread(r).start();
	}
	
	private void loadGroup() {
		Runnable r = new Runnable(){
			@Override
			public void run() {
				String url = "https://api.example/cgi-bin/member_group_list";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				// Both uid and guid are sent as the current user's id.
				params.add(new NameValuePair("guid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param guid: " + MiDanApp.uid);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);				
				// Code 1 routes this reply to mHandler's group-list branch.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};
		
		new Thread(r).start();
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * touch views, which the worker threads must not do.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {//有返回数据		
				String data = (String) msg.obj;
				Info info = new Gson().fromJson(data, Info.class);
				if (info != null) {
					createUI(info);
					
					//加载群组列表
					loadGroup();
				}
			} else if (msg.arg1 == 1) {//群组列表有返回数据
				dismissProgressDialog();
				String data = (String) msg.obj;
				ArrayList<Group> dataList = parseGroupData(data);
				if (dataList != null) {
					updateGroupUI(dataList);
				}
			}
		}		
	};
	
	public void edit(View v) {
		// Opens InputActivity in signature mode with the current sign prefilled; request code 0 is
		// what onActivityResult checks for.
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("isSignChange", true);
		intent.putExtra("titleId", R.string.account_change_sign_title);
		intent.putExtra("hintId", R.string.account_change_sign_hint);
		intent.putExtra("content", sign);
		startActivityForResult(intent, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK with request code 0 is handled; a cancelled edit or empty content keeps
		// the old signature.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 0:
						String content = data.getStringExtra("content");
						if (StringUtils.isNotEmpty(content)) {
							sign = content;
							sign_tv.setText(content);
						}
						break;
				}
				break;
		}
	}
	
	public void group(View v) {		
		ActivityUtils.startActivity(context, GroupActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void live(View v) {
		ActivityUtils.startActivity(context, LiveActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void chat(View v) {
		ActivityUtils.startActivity(context, ChatActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void square(View v) {
		ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void myContact(View v) {
		ActivityUtils.startActivity(context, ContactActivity.class);
	}
	
	public void mySquare(View v) {
		Bundle bundle = new Bundle();
		// parseInt needs uid to be a decimal integer string; an empty uid throws
		// NumberFormatException.
		bundle.putInt("uid", Integer.parseInt(MiDanApp.uid));
		ActivityUtils.startActivity(context, UserSquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
	}
	
	public void myGroup(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("uid", Integer.parseInt(MiDanApp.uid));
		ActivityUtils.startActivity(context, UserGroupActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
	}
	
	public void myZhiBo(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("uid", Integer.parseInt(MiDanApp.uid));
		ActivityUtils.startActivity(context, MyZBlistActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
	}
	
	public void myYuGao(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("uid", Integer.parseInt(MiDanApp.uid));
		ActivityUtils.startActivity(context, MyYGlistActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
	}
	
	public void gongZhongHao(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("uid", Integer.parseInt(MiDanApp.uid));
		ActivityUtils.startActivity(context, GongZhongHaoActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
	}
	
	public void pw(View v) {
		ActivityUtils.startActivity(context, PWActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void logout(View v) {
		// Finishes each registered tab activity, this one included; finish only schedules the
		// close, so the reset and the login launch below still run.
		if (MiDanApp.groupActivity != null) {
			MiDanApp.groupActivity.finish();
		}
		if (MiDanApp.liveActivity != null) {
			MiDanApp.liveActivity.finish();
		}
		if (MiDanApp.chatActivity != null) {
			MiDanApp.chatActivity.finish();
		}
		if (MiDanApp.squareActivity != null) {
			MiDanApp.squareActivity.finish();
		}
		if (MiDanApp.accountActivity != null) {
			MiDanApp.accountActivity.finish();
		}
		
		// Resets session state to its logged-out values: empty ids, -1 for userType and
		// isLevelOne, a fresh zan list and the new-comment flag cleared.
		MiDanApp.uid = "";
		MiDanApp.userType = -1;
		MiDanApp.hxid = "";
		MiDanApp.isLevelOne = -1;
		MiDanApp.zanList = new ArrayList<Zan>();
		MiDanApp.hasNew = false;
		EMClient.getInstance().logout(true);
		
		// Blanks the stored login code, nickname and avatar URL in the midan_sp preferences.
		SharedPrefsUtils.setSharePrefsValue(this, "midan_sp", "code", "");
		SharedPrefsUtils.setSharePrefsValue(this, "midan_sp", "nickname", "");
		SharedPrefsUtils.setSharePrefsValue(this, "midan_sp", "headimgurl", "");
		
		ActivityUtils.startActivity(this, LoginActivity.class);
	}
	
	private void createUI(Info info) {
		// Each field is applied only when present, so missing values leave the layout's defaults;
		// the same upic fills both the background and the avatar.
		if (StringUtils.isNotEmpty(info.upic)) {
			PublicUtils.loadImage(context, avatar_bg_iv, info.upic);
			PublicUtils.loadImage(context, avatar_iv, info.upic);
		}
		if (info.levelList!=null && info.levelList.size()>0) {
			// One badge is appended to sign_ll for each level string; existing children are not
			// removed first.
			for (String level:info.levelList) {
				LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
				sign_ll.addView(level_ll);
			}
		}
		if (StringUtils.isNotEmpty(info.uname)) {
			name_tv.setText(info.uname);
		}
		if (StringUtils.isNotEmpty(info.sign)) {
			sign = info.sign;
			sign_tv.setText(info.sign);
		}
	}
	
	private ArrayList<Group> parseGroupData(String data) {
		// Returns null when the JSON can't be parsed or has no dataList, which mHandler treats as
		// nothing to show; an empty array gives an empty list and adds no rows.
		ArrayList<Group> dataList = null;
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Group>>() {}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}	
	
	private void updateGroupUI(ArrayList<Group> dataList) {
		Iterator<Group> iterator = dataList.iterator();
		while (iterator.hasNext()) {
			Group group = iterator.next();
			// Null entries, such as JSON nulls in the array, are skipped; every other group
			// becomes a row appended to group_ll.
			if (group != null) {
				LinearLayout content_ll = PublicUtils.createGroupItem(context, group);
				group_ll.addView(content_ll);
			}
		}
	}
	
}
