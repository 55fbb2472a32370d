/*
 * Hosts a ChatFragment for either a one-to-one chat or a group chat, set up from intent extras.
 * For groups it shows a gag toggle, works out whether the current user is a normal member before
 * the fragment's arguments are built, and loads group info on a worker thread. Worker threads and
 * gag commands received through the fragment's listener all report to mHandler. mHandler is the
 * one place that changes isForbidden, the toggle icon and the fragment's state. After a successful
 * gag change of its own, it sends a CMD message so the other members pick up the new state.
 */
package cn.evnerex.com.midan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.fragment.ChatFragment;
import cn.evnerex.com.midan.utils.GroupInfo;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TalkActivity extends FragmentActivity{
	
	protected TextView title_tv;
	protected ImageButton jingyan_btn, member_btn,delete_btn;
	ImageView member_new_iv;
	/**
	 * isNormal is filled in by checkRelation for groups only; one-to-one chats leave it false.
	 */
	boolean isGroup,isForbidden,isNormal;
	int tid,isNewMessage;
	String title,hxid;
	GroupInfo groupInfo;
	
	private ChatFragment chatFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk);
		
		title_tv = (TextView) findViewById(R.id.title_tv);
		jingyan_btn = (ImageButton) findViewById(R.id.jingyan_btn);
		member_btn = (ImageButton) findViewById(R.id.member_btn);
		member_new_iv = (ImageView) findViewById(R.id.member_new_iv);
		delete_btn = (ImageButton) findViewById(R.id.delete_btn);
		
		// The hxid extra is required, since it is lower-cased below without a null check.
		isGroup = getIntent().getBooleanExtra("isGroup", false);
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("group");
		tid = getIntent().getIntExtra("tid", -1);
		title = getIntent().getStringExtra("title");
		hxid = getIntent().getStringExtra("hxid");
		isForbidden = getIntent().getBooleanExtra("isForbidden", false);
		isNewMessage = getIntent().getIntExtra("isNewMessage", -1);
		
		if(StringUtils.isNotEmpty(title)){
			title_tv.setText(title);
		}
		if (isGroup) {
			jingyan_btn.setVisibility(View.VISIBLE);
			delete_btn.setVisibility(View.GONE);
			if(isForbidden){
				jingyan_btn.setImageResource(R.drawable.jingyan);
			}else{
				jingyan_btn.setImageResource(R.drawable.jinyan_cancel);
			}
			// Must run before the Bundle below is built, because the fragment gets isNormal only
			// through its arguments.
			checkRelation();
		} else {
			jingyan_btn.setVisibility(View.GONE);
			member_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.VISIBLE);
		}
		
		chatFragment = new ChatFragment();
		chatFragment.setForbiddenListener(new ChatFragment.ForbiddenListener() {
			
			@Override
			public void forbidden(EMMessage msg) {
				// A missing status reads as 0, so a command without one is treated as ungagging
				// the group.
				String action = msg.getStringAttribute("cmd", "");
				int status = msg.getIntAttribute("status", 0);
				Log.d("zeng", "forbidden："+status);
				// Only EnableChat commands are acted on; the listener may be called off the main
				// thread, so the change is posted to mHandler, which was created with the activity
				// on the main thread.
				if(action.equals("EnableChat")){
					Message msgObj = new Message();
					msgObj.arg1 = 1;
					msgObj.arg2 = status;
					mHandler.sendMessageAtFrontOfQueue(msgObj);
				}
			}
		});
		Bundle args = new Bundle();
		// Chat type 2 is passed for groups and 1 for single chats.
		args.putInt("chatType", isGroup ? 2 : 1);
		args.putString("userId", hxid.toLowerCase());
		args.putBoolean("isNormal", isNormal);
		args.putBoolean("isForbidden", isForbidden);
		chatFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, chatFragment).commit();
		if(isGroup){
			updateInfo();
		}
	}
	/**
	 * Without groupInfo, isNormal is true only if the current user's entry in
	 * MiDanApp.chatMemberList has relation 3; if no entry matches, isNormal stays false. With
	 * groupInfo, a relation of 1 or a manager flag of 1 makes the user not normal.
	 */
	private void checkRelation(){
		if(groupInfo == null){
			for(ChatMember member:MiDanApp.chatMemberList){
				if(member.uid.equals(MiDanApp.uid)){
					isNormal = member.relation==3;
					return;
				}
			}
			return;
		}
		if(groupInfo.relation == 1 || groupInfo.manager == 1){
			isNormal =  false;
		}else{
			isNormal =  true;
		}
	}
	public void back(View view) {
		finish();
	}
	
	public void jingyan(View view) {
		fobiddenChange();
	}
	/**
	 * The request runs on a new thread and reports only success back to the UI. A non-200 reply,
	 * an unparsable body, or a missing or non-1 "ret" (code stays -1) leaves the screen unchanged,
	 * with no message.
	 */
	private void fobiddenChange(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				String url = "";
				// The endpoint is picked from the current state: if the group is gagged, the
				// request cancels the gag; otherwise it adds one.
				if(isForbidden){
					url = "https://sns.example/cgi-bin/team_cancel_gag";
				}else{
					url = "https://sns.example/cgi-bin/team_add_gag";
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("tid", ""+tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				params.add(new NameValuePair("uid", ""+MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(TalkActivity.this, url, "POST", params);
				if((retInfo != null) && (retInfo.code == HttpURLConnection.HTTP_OK)){
					int code = -1;
					try {
						JSONObject contentObj = new JSONObject(retInfo.data);
						if(contentObj.has("ret")){
							code = contentObj.getInt("ret");
						}
					} catch (Exception e) {
						DebugUtils.printException(e);
					}
					if(code == 1){
						Message msg = new Message();
						msg.arg1 = 0;
						// the state this request set, whatever the screen shows by now
						msg.arg2 = url.endsWith("team_add_gag") ? 1 : 0;
						mHandler.sendMessageAtFrontOfQueue(msg);
					}
				}
			}
		};
		new Thread(r).start();
	}
	// arg1: 0 = own gag toggle succeeded (arg2 the state it set), 1 = gag state received from the group, 3 = group info loaded
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Branch 0 is the only one that calls sendCMDMessage, so a gag state received from
			// another member is not sent back out.
			if(0 == msg.arg1){
				isForbidden = msg.arg2 == 1;
				if(isForbidden){
					Toast.makeText(TalkActivity.this, "开启禁言", Toast.LENGTH_SHORT).show();
					jingyan_btn.setImageResource(R.drawable.jingyan);
					chatFragment.changeState(isForbidden);
				}else{
					Toast.makeText(TalkActivity.this, "取消禁言", Toast.LENGTH_SHORT).show();
					jingyan_btn.setImageResource(R.drawable.jinyan_cancel);
					chatFragment.changeState(isForbidden);
				}
				sendCMDMessage();
			}else if(1 == msg.arg1){
				if(msg.arg2 == 1){
					isForbidden = true;
					Toast.makeText(TalkActivity.this, "开启禁言", Toast.LENGTH_SHORT).show();
					jingyan_btn.setImageResource(R.drawable.jingyan);
					chatFragment.changeState(isForbidden);
					
				}else{
					isForbidden = false;
					Toast.makeText(TalkActivity.this, "取消禁言", Toast.LENGTH_SHORT).show();
					jingyan_btn.setImageResource(R.drawable.jinyan_cancel);
					chatFragment.changeState(isForbidden);
				}
			}else if(3 == msg.arg1){
				// The JSON body is parsed into a new GroupInfo, and its jinyan flag sets the gag
				// state with no toast. isNormal is not recomputed from this newer groupInfo.
				String data = (String) msg.obj;
				groupInfo = new Gson().fromJson(data, GroupInfo.class);
				if(groupInfo.jinyan){
					isForbidden = true;
					jingyan_btn.setImageResource(R.drawable.jingyan);
					chatFragment.changeState(isForbidden);
					
				}else{
					isForbidden = false;
					jingyan_btn.setImageResource(R.drawable.jinyan_cancel);
					chatFragment.changeState(isForbidden);
				}
			}
		}
		
	};
	/**
	 * Runs on a worker thread and passes 3 to handleResponse, which is the code mHandler's
	 * group-info branch handles.
	 */
	private void updateInfo() {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/team_info";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("tid", ""+tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils
						.httpRequest(TalkActivity.this, url, "POST",
								params);
				PublicUtils.handleResponse(TalkActivity.this, retInfo, mHandler, mHandler, 3);
			}
		};
		new Thread(r).start();
	}
	// Tells the group members about the new gag state
	private void sendCMDMessage(){
		// The receipt is the group's hxid, and the "cmd" and "status" attributes are the ones the
		// forbidden listener in onCreate reads. For example, after a gag is added, status 1 is
		// sent and receivers switch to forbidden.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		String action="EnableChat";
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		String toUsername = hxid;
		cmdMsg.setReceipt(toUsername);
		cmdMsg.addBody(cmdBody);
		cmdMsg.setAttribute("cmd", "EnableChat");
		if(isForbidden){
			cmdMsg.setAttribute("status", 1);
		}else{
			cmdMsg.setAttribute("status", 0);
		}
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	/**
	 * Opens AddChatActivity for this group, passing tid together with the chat id under "groupid".
	 */
	public void member(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("tid", tid);
		bundle.putString("groupid", hxid);
		ActivityUtils.startActivity(this, AddChatActivity.class, bundle);
	}
	public void delete(View view) {
		MessageUtils.showAlert(
				this,
				false,
				0,
				R.string.add_chat_delete_alert,
				R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Removes the local conversation, with true also dropping its stored
						// messages, then closes the screen. Nothing is sent to the server.
						EMClient.getInstance().chatManager().deleteConversation(hxid.toLowerCase(), true);
						finish();
					}
				},
				R.string.alert_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
}
