/*
 * Shows one Hyphenate conversation as a two-sided list of text messages and sends typed text to
 * the same peer or group. The arguments read in onCreateView fix the conversation. onResume
 * registers the SDK listener and reloads history on a worker thread; the result comes back through
 * mHandler and is merged with anything received meanwhile. Sent and live messages go through
 * addMessage, which skips duplicates by message id. The input is disabled while a normal member is
 * muted, and group "EnableChat" command messages are passed to the ForbiddenListener.
 */
package cn.evnerex.com.midan.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.data.ChatMember;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 聊天页面（TalkActivity中）：显示一个会话的消息，输入并发送文字消息。
 * 参数：chatType 1单聊 2群聊，userId 对方环信id或群组id，isNormal 是否普通成员（受禁言限制），isForbidden 是否禁言中
 */
public class ChatFragment extends Fragment {

	/**
	 * 收到群里的禁言命令消息（cmd为EnableChat）时回调
	 */
	public interface ForbiddenListener {
		/**
		 * The fragment does not change its own input state on this call; only changeState does
		 * that.
		 */
		void forbidden(EMMessage msg);
	}

	private ForbiddenListener forbiddenListener;

	private ListView message_lv;
	private TextView forbidden_tv;
	private EditText input_et;
	private Button send_btn;

	private int chatType;
	private String userId;
	private boolean isNormal;
	private boolean isForbidden;
	/** changeState 已调用过，参数里的禁言状态不再使用 */
	private boolean stateChanged;

	/**
	 * The adapter, addMessage and mHandler all share this list; it holds only text messages, in
	 * load order followed by later arrivals.
	 */
	private List<EMMessage> messageList = new ArrayList<EMMessage>();
	private CommonAdapter<EMMessage> adapter;
	/**
	 * Used only in convert; for example, a message sent at 14:05 on 3 March shows as "03-03
	 * 14:05".
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

	public void setForbiddenListener(ForbiddenListener forbiddenListener) {
		this.forbiddenListener = forbiddenListener;
	}

	/**
	 * 禁言状态改变，普通成员禁言时不能输入
	 */
	public void changeState(boolean isForbidden) {
		this.isForbidden = isForbidden;
		// Set before updateInput so that a later onCreateView keeps this state instead of the one
		// in the arguments.
		stateChanged = true;
		// Before onCreateView, updateInput returns at once, and the state is applied when the view
		// is built.
		updateInput();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// Defaults to 1 when missing; every check elsewhere treats any value other than 2 as
			// one-to-one.
			chatType = args.getInt("chatType", 1);
			userId = args.getString("userId");
			isNormal = args.getBoolean("isNormal", false);
			if (!stateChanged) {
				isForbidden = args.getBoolean("isForbidden", false);
			}
		}

		View v = inflater.inflate(R.layout.fragment_chat, container, false);
		message_lv = (ListView) v.findViewById(R.id.message_lv);
		forbidden_tv = (TextView) v.findViewById(R.id.forbidden_tv);
		input_et = (EditText) v.findViewById(R.id.input_et);
		send_btn = (Button) v.findViewById(R.id.send_btn);

		adapter = new CommonAdapter<EMMessage>(getActivity(), messageList, R.layout.item_chat_message) {
			@Override
			public void convert(ViewHolder helper, EMMessage item) {
				helper.setText(R.id.time_tv, format.format(new Date(item.getMsgTime())));
				String text = "";
				// Bodies that are not text show an empty string.
				if (item.getBody() instanceof EMTextMessageBody) {
					text = ((EMTextMessageBody) item.getBody()).getMessage();
				}
				LinearLayout left_ll = helper.getView(R.id.left_ll);
				LinearLayout right_ll = helper.getView(R.id.right_ll);
				// Each branch sets the visibility of both sides, so the row is correct whatever
				// state the view had before.
				if (isMine(item)) {
					left_ll.setVisibility(View.GONE);
					right_ll.setVisibility(View.VISIBLE);
					helper.setText(R.id.right_content_tv, text);
				} else {
					right_ll.setVisibility(View.GONE);
					left_ll.setVisibility(View.VISIBLE);
					helper.setText(R.id.left_content_tv, text);
					TextView left_name_tv = helper.getView(R.id.left_name_tv);
					// Sender names appear only in group chats, looked up in the app-wide member
					// list.
					if (chatType == 2) {
						left_name_tv.setVisibility(View.VISIBLE);
						left_name_tv.setText(getMemberName(item.getFrom()));
					} else {
						left_name_tv.setVisibility(View.GONE);
					}
				}
			}
		};
		message_lv.setAdapter(adapter);

		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		updateInput();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener lives only between onResume and onPause; the loadMessages that follows
		// rebuilds the list from the stored conversation on each resume.
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
		loadMessages();
	}

	@Override
	public void onPause() {
		super.onPause();
		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
	}

	private void updateInput() {
		// changeState can call this before the view exists, when the input fields are still null.
		if (input_et == null) {
			return;
		}
		// Only a normal member who is muted is blocked: isNormal=true with isForbidden=true gives
		// enable=false, while a non-normal member stays enabled even when muted.
		boolean enable = !(isForbidden && isNormal);
		input_et.setEnabled(enable);
		send_btn.setEnabled(enable);
		forbidden_tv.setVisibility(enable ? View.GONE : View.VISIBLE);
	}

	/**
	 * 读取会话中的全部消息并标为已读（会先与服务器同步，放在子线程）
	 */
	private void loadMessages() {
		// With no conversation id nothing is loaded, mHandler is not called, and the list stays as
		// it is.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Keeps only text messages, matching what the adapter can display.
				List<EMMessage> list = new ArrayList<EMMessage>();
				EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
				if (conversation != null) {
					List<EMMessage> all = conversation.getAllMessages();
					if (all != null) {
						for (EMMessage message : all) {
							if (message.getType() == EMMessage.Type.TXT) {
								list.add(message);
							}
						}
					}
					conversation.markAllMessagesAsRead();
				}
				// arg1 0 marks the load result for mHandler; the list travels in obj and is
				// swapped into messageList only on the main thread.
				Message msg = new Message();
				msg.arg1 = 0;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs after live messages arrive, so the open conversation stays marked as read.
	 */
	private void markRead() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
				if (conversation != null) {
					conversation.markAllMessagesAsRead();
				}
			}
		}).start();
	}

	// arg1: 0 = 会话消息已读取
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null adapter means the view was never built, and the result is dropped.
			if (msg.arg1 == 0 && adapter != null) {
				List<EMMessage> list = (List<EMMessage>) msg.obj;
				// 读取期间收到的消息也保留
				List<EMMessage> received = new ArrayList<EMMessage>(messageList);
				// The loaded history goes first, then each earlier entry it does not contain; for
				// example, history [a,b] and an old list [b,c] give [a,b,c].
				messageList.clear();
				messageList.addAll(list);
				for (EMMessage message : received) {
					if (!contains(message)) {
						messageList.add(message);
					}
				}
				adapter.notifyDataSetChanged();
				// Jumps to the newest message after every reload.
				message_lv.setSelection(messageList.size() - 1);
			}
		}
	};

	private void send() {
		// The text is trimmed, so whitespace-only input sends nothing and the field is not
		// cleared.
		String content = input_et.getText().toString().trim();
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(userId)) {
			return;
		}
		EMMessage message = EMMessage.createTxtSendMessage(content, userId);
		// Messages default to one-to-one; only chatType 2 switches to group chat, in which case
		// userId is the group id.
		if (chatType == 2) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		// The message is appended right after sendMessage, without waiting for any delivery
		// result.
		EMClient.getInstance().chatManager().sendMessage(message);
		input_et.setText("");
		addMessage(message);
	}

	private void addMessage(EMMessage message) {
		// Duplicates by message id are ignored, so a message already loaded or reported again is
		// not shown twice.
		if (contains(message)) {
			return;
		}
		messageList.add(message);
		// Before onCreateView the message is only stored, and it appears once the adapter is
		// built.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			message_lv.setSelection(messageList.size() - 1);
		}
	}

	private boolean contains(EMMessage message) {
		for (EMMessage m : messageList) {
			// Entries without an id never match, so they cannot block another message.
			if (m.getMsgId() != null && m.getMsgId().equals(message.getMsgId())) {
				return true;
			}
		}
		return false;
	}

	private boolean isMine(EMMessage message) {
		// Compared ignoring case, as are all ids in this class.
		String me = EMClient.getInstance().getCurrentUser();
		return me != null && me.equalsIgnoreCase(message.getFrom());
	}

	/**
	 * 消息是否属于本会话：群聊看接收方群组，单聊看发送方
	 */
	private boolean isThisConversation(EMMessage message) {
		// In a group, the message must be a group message addressed to this group id. One-to-one,
		// it must come from the peer or be sent by the current user to the peer. With peer "bob":
		// from bob passes, from me to bob passes, from carol to me fails.
		if (chatType == 2) {
			return message.getChatType() == EMMessage.ChatType.GroupChat
					&& userId.equalsIgnoreCase(message.getTo());
		}
		return message.getChatType() != EMMessage.ChatType.GroupChat
				&& (userId.equalsIgnoreCase(message.getFrom()) || (isMine(message) && userId.equalsIgnoreCase(message.getTo())));
	}

	/**
	 * 群成员的名字（从团队成员列表中按环信id查找）
	 */
	private String getMemberName(String hxid) {
		// Falls back to the raw id when the list is missing, the id is not found, or the matching
		// member's name is empty; the first match ends the search.
		if (MiDanApp.chatMemberList != null && hxid != null) {
			for (ChatMember member : MiDanApp.chatMemberList) {
				if (member != null && hxid.equalsIgnoreCase(member.hxid)) {
					if (!TextUtils.isEmpty(member.uname)) {
						return member.uname;
					}
					break;
				}
			}
		}
		return hxid;
	}

	private EMMessageListener messageListener = new EMMessageListener() {

		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			boolean received = false;
			for (EMMessage message : messages) {
				// Non-text messages and those of other conversations are ignored; the read marking
				// runs once per batch, and only if something was added.
				if (message.getType() == EMMessage.Type.TXT && isThisConversation(message)) {
					addMessage(message);
					received = true;
				}
			}
			if (received) {
				markRead();
			}
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {
			for (EMMessage message : messages) {
				// Only group chats react, and only to commands from other users for this group
				// whose cmd attribute is EnableChat; a missing attribute reads as empty and is
				// ignored.
				if (chatType == 2 && isThisConversation(message) && !isMine(message)
						&& "EnableChat".equals(message.getStringAttribute("cmd", ""))) {
					if (forbiddenListener != null) {
						forbiddenListener.forbidden(message);
					}
				}
			}
		}
	};
}
