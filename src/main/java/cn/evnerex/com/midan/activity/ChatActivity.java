/*
 * Builds the message screen in two background stages that both report back to mHandler. update()
 * requests the team chat list, and arg1 0 parses it into chatGroupList and then calls
 * loadConversation. loadConversation reads every chat SDK conversation off the main thread and
 * posts it back as arg1 1. That stage indexes conversations by lowercased id, keeps the single
 * chats that have messages sorted newest first, and calls updateUI. updateUI merges the server's
 * groups with local unread counts and names single chats from the group member lists. A message
 * listener, active only between onResume and onPause, reruns the conversation stage when messages
 * arrive.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.ChatGroup;
import cn.evnerex.com.midan.data.ChatList;
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 消息：我的团队群聊和单聊会话
 */
public class ChatActivity extends MiDanActivity {

	LinearLayout group_chat_ll; // 团队群聊
	LinearLayout single_chat_ll; // 单聊会话
	TextView no_chat_tv;
	ImageView new_chat_iv;
	ImageView new_zan_iv;

	ArrayList<ChatGroup> chatGroupList;
	/** 环信id(小写) -> 会话 */
	Map<String, EMConversation> conversationMap = new HashMap<String, EMConversation>();
	List<EMConversation> singleList = new ArrayList<EMConversation>();

	SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is set before super.onCreate so it is already non-null for anything the base
		// onCreate runs.
		context = this;
		super.onCreate(savedInstanceState);

		MiDanApp.chatActivity = this;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to the screen reloads both stages without the progress dialog that fetchData
		// shows.
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//如果有新评论
		if (MiDanApp.hasNew) {
			new_zan_iv.setVisibility(View.VISIBLE);
		} else {
			new_zan_iv.setVisibility(View.GONE);
		}

		// Paired with the removal in onPause, so new messages trigger reloads only while this
		// screen is in front.
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_chat);

		group_chat_ll = (LinearLayout) findViewById(R.id.group_chat_ll);
		single_chat_ll = (LinearLayout) findViewById(R.id.single_chat_ll);
		no_chat_tv = (TextView) findViewById(R.id.no_chat_tv);
		new_chat_iv = (ImageView) findViewById(R.id.new_chat_iv);
		new_zan_iv = (ImageView) findViewById(R.id.new_zan_iv);
	}

	@Override
	protected void handleWidget() {
	}

	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);

		update();
	}

	private void update() {
		// The request runs on a worker thread; handleResponse hands the result to mHandler with
		// arg1 0, or to baseHandler on error.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/member_team_chat_list";

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};

		new Thread(r).start();
	}

	/**
	 * 读取环信会话（会先与服务器同步，放在子线程）
	 */
	private void loadConversation() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
				Message msg = new Message();
				// arg1 1 routes this message to the conversation branch of mHandler; obj may be
				// null and is checked there.
				msg.arg1 = 1;
				msg.obj = all;
				mHandler.sendMessage(msg);
			}
		};

		new Thread(r).start();
	}

	// arg1: 0 = 团队群聊列表已返回, 1 = 环信会话已读取
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				// If parsing fails, chatGroupList keeps its previous value (null on the first
				// load), and loading still continues so single chats can show.
				try {
					ChatList chatList = new Gson().fromJson(data, ChatList.class);
					if (chatList != null) {
						chatGroupList = chatList.dataList;
					}
				} catch (Exception e) {
					DebugUtils.printException(e);
				}
				loadConversation();
			} else if (msg.arg1 == 1) {
				// The dialog is closed only here, because this is the last stage of a load.
				dismissProgressDialog();
				conversationMap.clear();
				singleList.clear();
				Map<String, EMConversation> all = (Map<String, EMConversation>) msg.obj;
				if (all != null) {
					for (EMConversation conversation : all.values()) {
						if (conversation == null) {
							continue;
						}
						// Keys are lowercased so that group ids from the server match regardless
						// of case; for example "AbC1" and "abc1" give the same key.
						conversationMap.put(conversation.conversationId().toLowerCase(), conversation);
						// Group conversations are excluded, and so are chats without a last
						// message, which keeps getLastMessage non-null for the comparator below.
						if (!conversation.isGroup() && conversation.getLastMessage() != null) {
							singleList.add(conversation);
						}
					}
				}
				// 最近的会话在前
				Collections.sort(singleList, new Comparator<EMConversation>() {
					@Override
					public int compare(EMConversation lhs, EMConversation rhs) {
						long l = lhs.getLastMessage().getMsgTime();
						long r = rhs.getLastMessage().getMsgTime();
						// Sorts descending without subtracting longs: times 200 and 100 give -1,
						// so the chat at 200 is listed first.
						return l == r ? 0 : (l > r ? -1 : 1);
					}
				});
				updateUI();
			}
		}
	};

	private void updateUI() {
		// Sums the unread counts of groups and single chats; any positive total shows new_chat_iv.
		int unread = 0;

		group_chat_ll.removeAllViews();
		if (chatGroupList != null) {
			for (final ChatGroup chatGroup : chatGroupList) {
				if (chatGroup == null || StringUtils.isEmpty(chatGroup.groupid)) {
					continue;
				}
				// A group with no local conversation shows 0 unread and its intro instead of a
				// last message.
				EMConversation conversation = conversationMap.get(chatGroup.groupid.toLowerCase());
				int count = conversation != null ? conversation.getUnreadMsgCount() : 0;
				unread += count;
				LinearLayout content_ll = createChatItem(chatGroup.cover, chatGroup.title,
						conversation != null ? conversation.getLastMessage() : null, chatGroup.intro,
						count, chatGroup.isNewMessage == 1);
				content_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openGroupChat(chatGroup);
					}
				});
				group_chat_ll.addView(content_ll);
			}
		}

		single_chat_ll.removeAllViews();
		for (final EMConversation conversation : singleList) {
			// The name falls back to the conversation id when no team member matches or the
			// member's uname is empty; upic stays null, so no avatar is loaded.
			final ChatMember member = findMember(conversation.conversationId());
			int count = conversation.getUnreadMsgCount();
			unread += count;
			String name = conversation.conversationId();
			String upic = null;
			if (member != null) {
				if (StringUtils.isNotEmpty(member.uname)) {
					name = member.uname;
				}
				upic = member.upic;
			}
			final String title = name;
			LinearLayout content_ll = createChatItem(upic, name, conversation.getLastMessage(), "", count, false);
			content_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isGroup", false);
					bundle.putString("title", title);
					bundle.putString("hxid", conversation.conversationId());
					ActivityUtils.startActivity(context, TalkActivity.class, bundle);
				}
			});
			single_chat_ll.addView(content_ll);
		}

		// The empty hint shows only when neither container got a row.
		if (group_chat_ll.getChildCount() == 0 && single_chat_ll.getChildCount() == 0) {
			no_chat_tv.setVisibility(View.VISIBLE);
		} else {
			no_chat_tv.setVisibility(View.GONE);
		}

		//如果有新聊天
		if (unread > 0) {
			new_chat_iv.setVisibility(View.VISIBLE);
		} else {
			new_chat_iv.setVisibility(View.GONE);
		}
	}

	private LinearLayout createChatItem(String pic, String name, EMMessage lastMessage, String desc, int unread, boolean isNew) {
		LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_chat, null);
		ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
		TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
		TextView content_tv = (TextView) content_ll.findViewById(R.id.content_tv);
		TextView time_tv = (TextView) content_ll.findViewById(R.id.time_tv);
		TextView unread_tv = (TextView) content_ll.findViewById(R.id.unread_tv);

		if (StringUtils.isNotEmpty(pic)) {
			PublicUtils.loadImage(context, avatar_iv, pic);
		}
		if (StringUtils.isNotEmpty(name)) {
			name_tv.setText(name);
		}
		// Only text bodies fill the preview, but the time is set for any last message; desc is
		// used only when there is no last message.
		if (lastMessage != null) {
			if (lastMessage.getBody() instanceof EMTextMessageBody) {
				content_tv.setText(((EMTextMessageBody) lastMessage.getBody()).getMessage());
			}
			time_tv.setText(format.format(new Date(lastMessage.getMsgTime())));
		} else if (StringUtils.isNotEmpty(desc)) {
			content_tv.setText(desc);
		}
		if (unread > 0) {
			unread_tv.setVisibility(View.VISIBLE);
			// The badge is capped, so 150 unread shows "99+" and 5 shows "5".
			unread_tv.setText(unread > 99 ? "99+" : "" + unread);
		} else if (isNew) {
			unread_tv.setVisibility(View.VISIBLE);
			// With no unread but a new-message flag, the badge shows with empty text.
			unread_tv.setText("");
		} else {
			unread_tv.setVisibility(View.GONE);
		}
		return content_ll;
	}

	/**
	 * 按环信id在我的团队成员中查找单聊对方
	 */
	private ChatMember findMember(String hxid) {
		// Searches every group's member list with a case-insensitive id match and returns the
		// first hit; it returns null before the team list has loaded.
		if (chatGroupList != null && hxid != null) {
			for (ChatGroup chatGroup : chatGroupList) {
				if (chatGroup == null || chatGroup.dataList == null) {
					continue;
				}
				for (ChatMember member : chatGroup.dataList) {
					if (member != null && hxid.equalsIgnoreCase(member.hxid)) {
						return member;
					}
				}
			}
		}
		return null;
	}

	private void openGroupChat(ChatGroup chatGroup) {
		// TalkActivity 从成员列表中确定自己在群里的身份
		if (chatGroup.dataList != null) {
			MiDanApp.chatMemberList = chatGroup.dataList;
		} else {
			MiDanApp.chatMemberList = new ArrayList<ChatMember>();
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("isGroup", true);
		bundle.putString("title", chatGroup.title);
		bundle.putString("hxid", chatGroup.groupid);
		bundle.putBoolean("isForbidden", chatGroup.jinyan);
		bundle.putInt("tid", chatGroup.id);
		bundle.putInt("isNewMessage", chatGroup.isNewMessage);
		ActivityUtils.startActivity(context, TalkActivity.class, bundle);
	}

	private EMMessageListener messageListener = new EMMessageListener() {
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			// 有新消息时刷新会话列表
			loadConversation();
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {
		}
	};

	/**
	 * The tab buttons reorder an existing instance of the target screen to the front instead of
	 * stacking a new one.
	 */
	public void square(View v) {
		ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public void group(View v) {
		ActivityUtils.startActivity(context, GroupActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public void live(View v) {
		ActivityUtils.startActivity(context, LiveActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public void account(View v) {
		ActivityUtils.startActivity(context, AccountActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
}
