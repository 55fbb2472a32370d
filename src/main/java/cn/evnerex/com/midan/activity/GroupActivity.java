/*
 * Drives the groups screen: a featured-masters strip, tabbed group lists, text search over groups
 * and new-message badges. Each network request runs on its own thread and reports back through
 * mHandler, which switches on msg.arg1. The handler chains those replies into one load: masters
 * (0), then for a logged-in user created groups (1, level-one only), joined groups (2), invites
 * (3), and recommended groups (4) only when no created groups came back. Shared fields (the lists,
 * masterIndex, type) are written only in handler or click code, which keeps every update on the
 * main thread. Row buttons, search input and the operation dialog feed further messages (5 to 8)
 * into the same handler.
 */
package cn.evnerex.com.midan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.GroupListAdapter;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Master;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen hooks initWidget, handleWidget and fetchData come from the base activity; the public
 * methods taking a View are click targets named in the layout.
 */
public class GroupActivity extends MiDanActivity {

	/**
	 * Created while the activity is being constructed, so this Handler binds to the main looper
	 * and every branch below may touch views. The arg1 values match the request ids passed to
	 * PublicUtils.handleResponse; obj holds the response text for 0 to 6.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Master reply starts the chain. Without a uid the chain stops here and the progress
			// dialog is closed; otherwise level-one users start at their created groups (1) and
			// others skip straight to joined groups (2).
			if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				masterList = parseMasterData(data);
				if (masterList != null && masterList.size() > 0) {
					master_ll.setVisibility(View.VISIBLE);
					updateMasterUI();
				} else {
					master_ll.setVisibility(View.GONE);
				}
				if (StringUtils.isNotEmpty(MiDanApp.uid)) {
					if (MiDanApp.isLevelOne == 1) {
						loadGroup("member_group_list", 1);
					} else {
						loadGroup("member_group_join_list", 2);
					}
				} else {
					dismissProgressDialog();
				}
			} else if (msg.arg1 == 1) {
				String data = (String) msg.obj;
				// Each group reply only stores its list and requests the next one, so the UI is
				// built once, after the invites arrive.
				createGroupList = parseGroupData(data);
				loadGroup("member_group_join_list", 2);
			} else if (msg.arg1 == 2) {
				String data = (String) msg.obj;
				joinGroupList = parseGroupData(data);
				loadGroup("member_group_invite_list", 3);
			} else if (msg.arg1 == 3) {
				String data = (String) msg.obj;
				MiDanApp.inviteGroupList = parseGroupData(data);
				// Decides which first tab exists: with no created groups the interest tab row
				// replaces the create tab and recommendations (4) are loaded; only then does the
				// chain end, so the dialog is closed in branch 4 rather than here.
				if (createGroupList == null || createGroupList.size() == 0) {
					// 没有创建的团，则显示感兴趣的团
					my_interest_ll.setVisibility(View.VISIBLE);
					my_create_ll.setVisibility(View.GONE);
					loadGroup("recommend_team_list", 4);
				} else {
					dismissProgressDialog();
					my_interest_ll.setVisibility(View.GONE);
					my_create_ll.setVisibility(View.VISIBLE);
					// Type -1 is the first load; type 3 means the interest tab was showing before
					// a reload, e.g. after a group was created. Either way the create tab is
					// selected; a joined or invite tab that the user picked is kept.
					if (type == -1 || type == 3) {
						type = 0;
						my_create_btn.setImageResource(R.drawable.group_create_selected);
						my_joint_btn.setImageResource(R.drawable.group_joint_unselect);
						my_invite_btn.setImageResource(R.drawable.group_invite_unselect);
					}
					updateRelativeUI();
					loadZan();
				}
			} else if (msg.arg1 == 4) {
				dismissProgressDialog();
				String data = (String) msg.obj;
				recommendGroupList = parseGroupData(data);
				interest_ll.setVisibility(recommendGroupList != null && recommendGroupList.size() > 0 ? View.VISIBLE : View.GONE);
				updateRecommendUI();
				// Mirror of the branch above: if created groups vanished, e.g. after releasing the
				// last one, a selected create tab (0) moves to interest (3), while tabs 1 and 2
				// stay.
				if (type == -1 || type == 0) {
					type = 3;
					my_interest_btn.setImageResource(R.drawable.group_interest_selected);
					my_joint_btn.setImageResource(R.drawable.group_joint_unselect);
					my_invite_btn.setImageResource(R.drawable.group_invite_unselect);
				}
				updateRelativeUI();
				loadZan();
			} else if (msg.arg1 == 5) {
				String data = (String) msg.obj;
				// Search results replace the adapter each time, so an empty or failed reply hides
				// the list instead of showing stale rows.
				resultList = parseSearchGroupData(data);
				if (resultList != null && resultList.size() > 0) {
					result_lv.setVisibility(View.VISIBLE);
					GroupListAdapter groupListAdapter = new GroupListAdapter(context,
							resultList);
					result_lv.setAdapter(groupListAdapter);
				} else {
					result_lv.setVisibility(View.GONE);
				}
			} else if (msg.arg1 == 6) {
				String data = (String) msg.obj;
				// Stored in the application class together with the hasNew flag so other screens
				// can read them; a null parse result counts as no new items.
				MiDanApp.zanList = parseZanData(data);
				if (MiDanApp.zanList != null && MiDanApp.zanList.size() > 0) {
					MiDanApp.hasNew = true;
					new_zan_iv.setVisibility(View.VISIBLE);
				} else {
					MiDanApp.hasNew = false;
					new_zan_iv.setVisibility(View.GONE);
				}
			} else if (msg.arg1 == 7) {
				// Local type shadows the field: arg2 here picks the dialog's action (0 release, 1
				// exit, 2 delete) and obj is the boxed group or invite id.
				int type = msg.arg2;
				int id = (Integer) msg.obj;
				showSelect(type, id);
			} else if (msg.arg1 == 8) {
				// Sent after release, exit or delete; reloads everything, and the progress dialog
				// those actions opened is closed when the chain ends.
				update();
			}
		}
	};

	Button create_btn;
	LinearLayout search_ll, search_select_ll;
	RelativeLayout search_input_rl;
	EditText search_et;
	ScrollView container_sv;
	// 筛选
	String searchType = "title";
	LinearLayout open_select_ll;
	TextView name_tv, uname_tv, id_tv;

	ListView result_lv;
	ArrayList<Group> resultList;

	// 推荐大师
	LinearLayout master_ll;
	LinearLayout master_one_ll, master_two_ll, master_three_ll, master_four_ll;
	ImageView master_one_avatar_iv, master_two_avatar_iv, master_three_avatar_iv,
			master_four_avatar_iv;
	TextView master_one_name_tv, master_two_name_tv, master_three_name_tv,
			master_four_name_tv;
	ArrayList<Master> masterList;
	/**
	 * Zero-based page of four masters shown in the strip; page n covers list indices 4n to 4n+3.
	 */
	int masterIndex;

	// 团列表
	LinearLayout relative_ll;
	RelativeLayout relative_type_rl;
	// 我的团
	LinearLayout my_interest_ll, my_create_ll;
	// 分类
	ImageButton my_interest_btn, my_create_btn, my_joint_btn, my_invite_btn;
	ImageView my_invite_new_iv;
	// 内容
	LinearLayout relative_content_ll;
	/**
	 * Null until their replies arrive and null again when parsing fails; every reader checks for
	 * null before size.
	 */
	ArrayList<Group> createGroupList;
	ArrayList<Group> joinGroupList;
	ArrayList<Group> recommendGroupList;
	/**
	 * Selected tab; -1 only before the first group chain finishes and picks a tab.
	 */
	int type = -1; // 0创建的团；1参加的团；2被邀请加入的团；3感兴趣的团

	// 我感兴趣的
	LinearLayout interest_ll, interest_content_ll;

	// 消息
	ImageView new_chat_iv;
	ImageView new_zan_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it is in place for anything the superclass's onCreate
		// triggers. The instance is also published on the application class.
		context = this;
		super.onCreate(savedInstanceState);
		MiDanApp.groupActivity = this;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another screen reloads all data, without a progress dialog.
		update();
	}

	@Override
	protected void onResume() {
		// The chat badge reflects the chat SDK's unread count and is refreshed on every resume,
		// including the first.
		super.onResume();
		// 聊天消息提示
		if (EMClient.getInstance().chatManager().getUnreadMsgsCount() > 0) {
			new_chat_iv.setVisibility(View.VISIBLE);
		} else {
			new_chat_iv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_group);
		create_btn = (Button) findViewById(R.id.create_btn);
		search_ll = (LinearLayout) findViewById(R.id.search_ll);
		search_select_ll = (LinearLayout) findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout) findViewById(R.id.search_input_rl);
		search_et = (EditText) findViewById(R.id.search_et);
		open_select_ll = (LinearLayout) findViewById(R.id.open_select_ll);
		name_tv = (TextView) findViewById(R.id.name_tv);
		uname_tv = (TextView) findViewById(R.id.uname_tv);
		id_tv = (TextView) findViewById(R.id.id_tv);
		result_lv = (ListView) findViewById(R.id.result_lv);
		container_sv = (ScrollView) findViewById(R.id.container_sv);
		master_ll = (LinearLayout) findViewById(R.id.master_ll);
		master_one_ll = (LinearLayout) findViewById(R.id.master_one_ll);
		master_one_avatar_iv = (ImageView) findViewById(R.id.master_one_avatar_iv);
		master_one_name_tv = (TextView) findViewById(R.id.master_one_name_tv);
		master_two_ll = (LinearLayout) findViewById(R.id.master_two_ll);
		master_two_avatar_iv = (ImageView) findViewById(R.id.master_two_avatar_iv);
		master_two_name_tv = (TextView) findViewById(R.id.master_two_name_tv);
		master_three_ll = (LinearLayout) findViewById(R.id.master_three_ll);
		master_three_avatar_iv = (ImageView) findViewById(R.id.master_three_avatar_iv);
		master_three_name_tv = (TextView) findViewById(R.id.master_three_name_tv);
		master_four_ll = (LinearLayout) findViewById(R.id.master_four_ll);
		master_four_avatar_iv = (ImageView) findViewById(R.id.master_four_avatar_iv);
		master_four_name_tv = (TextView) findViewById(R.id.master_four_name_tv);
		relative_ll = (LinearLayout) findViewById(R.id.relative_ll);
		relative_type_rl = (RelativeLayout) findViewById(R.id.relative_type_rl);
		my_interest_ll = (LinearLayout) findViewById(R.id.my_interest_ll);
		my_interest_btn = (ImageButton) findViewById(R.id.my_interest_btn);
		my_create_ll = (LinearLayout) findViewById(R.id.my_create_ll);
		my_create_btn = (ImageButton) findViewById(R.id.my_create_btn);
		my_joint_btn = (ImageButton) findViewById(R.id.my_joint_btn);
		my_invite_btn = (ImageButton) findViewById(R.id.my_invite_btn);
		my_invite_new_iv = (ImageView) findViewById(R.id.my_invite_new_iv);
		relative_content_ll = (LinearLayout) findViewById(R.id.relative_content_ll);
		interest_ll = (LinearLayout) findViewById(R.id.interest_ll);
		interest_content_ll = (LinearLayout) findViewById(R.id.interest_content_ll);
		new_chat_iv = (ImageView) findViewById(R.id.new_chat_iv);
		new_zan_iv = (ImageView) findViewById(R.id.new_zan_iv);
		
		// 非一级成员不显示开团按钮
		if(MiDanApp.isLevelOne != 1) {
			// Only level-one members may open a group, so the create button is hidden for everyone
			// else.
			create_btn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleWidget() {
		// Pulling the scroll view down at its top reveals the search bar for a logged-in user.
		// Returning false leaves the event to the ScrollView, so scrolling still works.
		container_sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// 向下滚动到顶部
					int scrollY = container_sv.getScrollY();
					if (scrollY <= 0) {
						if (StringUtils.isNotEmpty(MiDanApp.uid)) {
							search_ll.setVisibility(View.VISIBLE);
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// 搜索
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke with text starts its own search
				// request; whichever reply is handled last sets resultList. Clearing the text
				// swaps back to the main content without a request.
				String content = search_et.getText().toString();
				if (StringUtils.isEmpty(content)) {
					container_sv.setVisibility(View.VISIBLE);
					result_lv.setVisibility(View.GONE);
				} else {
					container_sv.setVisibility(View.GONE);
					result_lv.setVisibility(View.VISIBLE);
					search(content);
				}
			}
		};
		search_et.addTextChangedListener(textWatcher);
		search_et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the input closes the search-type picker so it does not cover the
				// results.
				open_select_ll.setVisibility(View.GONE);
			}
		});
		
		// 列表点击事件
		result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// Position indexes resultList directly because the adapter was built from that
				// same list.
				bundle.putInt("id", resultList.get(position).id);
				ActivityUtils.startActivity(context, GroupDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
			}
		});
	}

	/**
	 * Sends the current searchType as key and the text as keyValue; reply id 5.
	 */
	private void search(final String content) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/team_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				// Text is always non-empty here since both callers check it, so key and keyValue
				// are always sent together.
				if (StringUtils.isNotEmpty(content)) {
					if (StringUtils.isNotEmpty(searchType)) {
						params.add(new NameValuePair("key", searchType));
						DebugUtils.printMessage("MiDan", "Http Request param key: " + searchType);
					}
					// iso-8859-1的编码映射特性，使它不会损失任何数据的。
					try {
						// Each UTF-8 byte becomes one char in the range 0 to 255, so a three-byte
						// character becomes three chars and the original bytes can be recovered by
						// writing the string back out as ISO-8859-1.
						String keyValue = new String(content.getBytes("utf-8"), "iso-8859-1");
						params.add(new NameValuePair("keyValue", keyValue));
						DebugUtils.printMessage("MiDan", "Http Request param keyValue: " + keyValue);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// The last argument is the id the handler switches on; baseHandler is passed as
				// well and receives whatever the shared helper routes to it.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 5);
			}
		};
		new Thread(r).start();
	}

	@Override
	protected void fetchData() {
		// 显示进度条
		startProgressDialog(R.string.loading);
		// Only the first load shows a dialog; later reloads call update() directly.
		update();
	}

	private void update() {
		// Loading masters is the first step of the chain, so calling this refreshes every list on
		// the screen.
		loadMaster();
	}

	private void loadMaster() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/star_tutor_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}

	/**
	 * domain is the endpoint name appended to the service path; requestId becomes both the reply
	 * id and a switch for extra parameters.
	 */
	private void loadGroup(final String domain, final int requestId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/" + domain;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				// Only the created-groups request (1) also sends the user's id as guid.
				if (requestId == 1) {
					params.add(new NameValuePair("guid", MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param guid: " + MiDanApp.uid);
				}
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, requestId);
			}
		};
		new Thread(r).start();
	}

	// 开团
	public void create(View v) {
		ActivityUtils.startActivity(this, CreateGroupActivity.class);
	}

	// 加入
	public void join(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			// Joining requires login; without a uid the login screen opens instead.
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(this, GroupApplyActivity.class);
		}
	}

	public void search(View v) {
		// Swaps the idle search row for the input row; searchCancel reverses it.
		search_select_ll.setVisibility(View.GONE);
		search_input_rl.setVisibility(View.VISIBLE);
	}

	public void typeSelect(View v) {
		if (open_select_ll.getVisibility() == View.VISIBLE) {
			open_select_ll.setVisibility(View.GONE);
		} else {
			open_select_ll.setVisibility(View.VISIBLE);
		}
	}

	public void searchCancel(View v) {
		search_select_ll.setVisibility(View.VISIBLE);
		search_input_rl.setVisibility(View.GONE);
		open_select_ll.setVisibility(View.GONE);
		container_sv.setVisibility(View.VISIBLE);
		result_lv.setVisibility(View.GONE);
		// Clearing the text fires the TextWatcher with empty content, which also restores the
		// lists; the visibility calls above make the same state explicit.
		search_et.setText("");
	}

	// 团名
	public void typeName(View v) {
		// Picking a search type closes the picker, highlights only this label and reruns the
		// search with the current text. The value sent as key here is "title"; the two methods
		// below send "nicheng" and "id".
		open_select_ll.setVisibility(View.GONE);
		searchType = "title";
		defaultTypeStyle();
		name_tv.setBackgroundResource(R.drawable.open_select_sign);
		name_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		// 搜索
		String content = search_et.getText().toString();
		if (StringUtils.isNotEmpty(content)) {
			search(content);
		}
	}

	// 团长昵称
	public void typeUname(View v) {
		open_select_ll.setVisibility(View.GONE);
		searchType = "nicheng";
		defaultTypeStyle();
		uname_tv.setBackgroundResource(R.drawable.open_select_sign);
		uname_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		// 搜索
		String content = search_et.getText().toString();
		if (StringUtils.isNotEmpty(content)) {
			search(content);
		}
	}

	// 团号
	public void typeId(View v) {
		open_select_ll.setVisibility(View.GONE);
		searchType = "id";
		defaultTypeStyle();
		id_tv.setBackgroundResource(R.drawable.open_select_sign);
		id_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		// 搜索
		String content = search_et.getText().toString();
		if (StringUtils.isNotEmpty(content)) {
			search(content);
		}
	}

	/**
	 * Resets all three labels before one is highlighted, so exactly one stays marked.
	 */
	private void defaultTypeStyle() {
		name_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		name_tv.setTextColor(getResources().getColor(R.color.white));
		uname_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		uname_tv.setTextColor(getResources().getColor(R.color.white));
		id_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		id_tv.setTextColor(getResources().getColor(R.color.white));
	}

	// 换一批
	public void change(View v) {
		// Steps to the next page of four, wrapping to the first when the next page would start at
		// or past the end. With 10 masters: page 0 to 1 (4 < 10), 1 to 2 (8 < 10), 2 to 0 (12 >=
		// 10); with exactly 8 the page after 1 is 0.
		if ((masterIndex + 1) * 4 >= masterList.size()) {
			masterIndex = 0;
		} else {
			masterIndex++;
		}
		updateMasterUI();
	}

	// 大师详情
	public void masterOne(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("from", 2);
			// Slot one holds list index masterIndex*4, the same i % 4 == 0 position that
			// updateMasterUI filled; slots two to four add 1, 2 and 3.
			bundle.putInt("uid", masterList.get(masterIndex * 4).id);
			bundle.putString("uname", masterList.get(masterIndex * 4).uname);
			bundle.putString("upic", masterList.get(masterIndex * 4).upic);
			ActivityUtils.startActivity(context, InfoActivity.class, bundle);
		}
	}

	// 大师详情
	public void masterTwo(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("from", 2);
			bundle.putInt("uid", masterList.get(masterIndex * 4 + 1).id);
			bundle.putString("uname", masterList.get(masterIndex * 4 + 1).uname);
			bundle.putString("upic", masterList.get(masterIndex * 4 + 1).upic);
			ActivityUtils.startActivity(context, InfoActivity.class, bundle);
		}
	}

	// 大师详情
	public void masterThree(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("from", 2);
			bundle.putInt("uid", masterList.get(masterIndex * 4 + 2).id);
			bundle.putString("uname", masterList.get(masterIndex * 4 + 2).uname);
			bundle.putString("upic", masterList.get(masterIndex * 4 + 2).upic);
			ActivityUtils.startActivity(context, InfoActivity.class, bundle);
		}
	}

	// 大师详情
	public void masterFour(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("from", 2);
			bundle.putInt("uid", masterList.get(masterIndex * 4 + 3).id);
			bundle.putString("uname", masterList.get(masterIndex * 4 + 3).uname);
			bundle.putString("upic", masterList.get(masterIndex * 4 + 3).upic);
			ActivityUtils.startActivity(context, InfoActivity.class, bundle);
		}
	}

	// 切换团列表的标签tab ui
	public void myInterest(View v) {
		// Each tab method acts only when its tab is not already selected, avoiding a needless
		// rebuild of the rows.
		if (type != 3) {
			my_interest_btn.setImageResource(R.drawable.group_interest_selected);
			my_joint_btn.setImageResource(R.drawable.group_joint_unselect);
			my_invite_btn.setImageResource(R.drawable.group_invite_unselect);
			type = 3;
			updateRelativeUI();
		}
	}

	// 切换团列表的标签tab ui
	public void myCreate(View v) {
		if (type != 0) {
			my_create_btn.setImageResource(R.drawable.group_create_selected);
			my_joint_btn.setImageResource(R.drawable.group_joint_unselect);
			my_invite_btn.setImageResource(R.drawable.group_invite_unselect);
			type = 0;
			updateRelativeUI();
		}
	}

	// 切换团列表的标签tab ui
	public void myJoint(View v) {
		if (type != 1) {
			// Only one of the create and interest tabs is on screen (chosen in handler branch 3),
			// so only the visible one is switched to its unselected image.
			if (createGroupList != null && createGroupList.size() > 0) {
				my_create_btn.setImageResource(R.drawable.group_create_unselect);
			} else {
				my_interest_btn.setImageResource(R.drawable.group_interest_unselect);
			}
			my_joint_btn.setImageResource(R.drawable.group_joint_selected);
			my_invite_btn.setImageResource(R.drawable.group_invite_unselect);
			type = 1;
			updateRelativeUI();
		}
	}

	// 切换团列表的标签tab ui
	public void myInvite(View v) {
		if (type != 2) {
			if (createGroupList != null && createGroupList.size() > 0) {
				my_create_btn.setImageResource(R.drawable.group_create_unselect);
			} else {
				my_interest_btn.setImageResource(R.drawable.group_interest_unselect);
			}
			my_joint_btn.setImageResource(R.drawable.group_joint_unselect);
			my_invite_btn.setImageResource(R.drawable.group_invite_selected);
			type = 2;
			updateRelativeUI();
		}
	}

	public void live(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			// Bottom navigation: live, chat and account need a login, while square opens without
			// one. REORDER_TO_FRONT reuses an existing instance of the target screen.
			ActivityUtils.startActivity(context, LiveActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}

	public void chat(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(context, ChatActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}

	public void square(View v) {
		ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public void account(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(context, AccountActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}

	/**
	 * Builds a one-option dialog for a group row; tapping outside or back dismisses it without
	 * action.
	 */
	private void showSelect(int type, final int id) {
		final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
		dialog.setContentView(R.layout.dialog_group_operation);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// 解散、退出、删除
		TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
		// Type 0 dissolves a created group, 1 leaves a joined group, 2 deletes an invite; any
		// other type shows the option with no click action.
		switch (type) {
		case 0:
			opnion_one_tv.setText(R.string.group_release);
			opnion_one_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					release(id);
				}
			});
			break;
		case 1:
			opnion_one_tv.setText(R.string.group_exit);
			opnion_one_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					exit(id);
				}
			});
			break;
		case 2:
			opnion_one_tv.setText(R.string.group_delete);
			opnion_one_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					delete(id);
				}
			});
			break;
		default:
			break;
		}
	}

	// 解散
	private void release(final int tid) {
		// 显示进度条
		startProgressDialog(R.string.loading);
		// Each of the three actions below shows a progress dialog, posts one request and replies
		// with id 8, which reloads the whole screen.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/team_del";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				// release and exit send the group id as tid; delete sends its id under the name
				// id.
				params.add(new NameValuePair("tid", "" + tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 8);
			}
		};
		new Thread(r).start();
	}

	// 退出
	private void exit(final int tid) {
		// 显示进度条
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/team_group_out";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("tid", "" + tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 8);
			}
		};
		new Thread(r).start();
	}

	// 删除邀请
	private void delete(final int id) {
		// 显示进度条
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/invite_del";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("id", "" + id));
				DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 8);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Fetched after the group lists are shown; reply id 6 updates the shared list and the badge.
	 */
	private void loadZan() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/cgi-bin/message_zan_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 6);
			}
		};
		new Thread(r).start();
	}

	/**
	 * The four parsers share one shape: read the top-level object, take one key's value as JSON
	 * text, and let Gson build typed objects from it. Malformed text or a missing key lands in the
	 * catch, which logs and returns null.
	 */
	private ArrayList<Zan> parseZanData(String data) {
		ArrayList<Zan> dataList = null;
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				// getString on an array value yields its JSON text, which Gson then decodes with
				// the generic type captured by the TypeToken subclass.
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Zan>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	private ArrayList<Master> parseMasterData(String data) {
		ArrayList<Master> dataList = null;
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Master>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	/**
	 * Shows one page of up to four masters. With 10 masters and masterIndex 2: start 8, end 12
	 * clamped to 10, so slots one and two are filled and three and four stay hidden.
	 */
	private void updateMasterUI() {
		int start = masterIndex * 4;
		int end = (masterIndex + 1) * 4;
		if (end > masterList.size()) {
			end = masterList.size();
		}
		// INVISIBLE rather than GONE keeps the empty slots' space, so a short last page does not
		// shift the layout.
		master_one_ll.setVisibility(View.INVISIBLE);
		master_two_ll.setVisibility(View.INVISIBLE);
		master_three_ll.setVisibility(View.INVISIBLE);
		master_four_ll.setVisibility(View.INVISIBLE);
		for (int i = start; i < end; i++) {
			Master master = masterList.get(i);
			// i % 4 maps the list index to its slot within the page, e.g. index 9 goes to slot
			// two.
			switch (i % 4) {
			case 0:
				master_one_ll.setVisibility(View.VISIBLE);
				updateMasterItem(master, master_one_avatar_iv, master_one_name_tv);
				break;
			case 1:
				master_two_ll.setVisibility(View.VISIBLE);
				updateMasterItem(master, master_two_avatar_iv, master_two_name_tv);
				break;
			case 2:
				master_three_ll.setVisibility(View.VISIBLE);
				updateMasterItem(master, master_three_avatar_iv, master_three_name_tv);
				break;
			case 3:
				master_four_ll.setVisibility(View.VISIBLE);
				updateMasterItem(master, master_four_avatar_iv, master_four_name_tv);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empty fields leave the previous avatar or name in place, since the slot views are reused
	 * across pages.
	 */
	private void updateMasterItem(Master master, ImageView avatar_iv, TextView name_tv) {
		if (StringUtils.isNotEmpty(master.upic)) {
			PublicUtils.loadImage(context, avatar_iv, master.upic);
		}
		if (StringUtils.isNotEmpty(master.uname)) {
			name_tv.setText(master.uname);
		}
	}

	private ArrayList<Group> parseGroupData(String data) {
		ArrayList<Group> dataList = null;
		try {
			JSONObject groupObj = new JSONObject(data);
			if (groupObj != null) {
				String dataListStr = groupObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Group>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	private ArrayList<Group> parseSearchGroupData(String data) {
		ArrayList<Group> dataList = null;
		try {
			JSONObject groupObj = new JSONObject(data);
			if (groupObj != null) {
				// Search replies carry their list under teamList instead of dataList.
				String dataListStr = groupObj.getString("teamList");
				Type dataListType = new TypeToken<ArrayList<Group>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}

	private void updateRelativeUI() {
		// For type -1 no case matches and this empty list is used, so no rows are drawn.
		ArrayList<Group> groupList = new ArrayList<Group>();
		switch (type) {
		case 0:
			groupList = createGroupList;
			break;
		case 1:
			groupList = joinGroupList;
			break;
		case 2:
			groupList = MiDanApp.inviteGroupList;
			break;
		case 3:
			groupList = recommendGroupList;
			break;
		}
		// The tab row is revealed by the first build and stays visible afterwards.
		if (relative_type_rl.getVisibility() == View.GONE) {
			relative_type_rl.setVisibility(View.VISIBLE);
		}
		// The invite badge is refreshed on every rebuild from the shared invite list, whichever
		// tab is selected.
		if (MiDanApp.inviteGroupList != null && MiDanApp.inviteGroupList.size() > 0) {
			my_invite_new_iv.setVisibility(View.VISIBLE);
		} else {
			my_invite_new_iv.setVisibility(View.GONE);
		}
		// Rows are rebuilt from scratch each time, so switching tabs never leaves rows from
		// another list.
		relative_content_ll.removeAllViews();
		if (groupList != null) {
			for (Group group : groupList) {
				if (group != null) {
					// Each row gets the current type and mHandler; null elements are skipped.
					LinearLayout content_ll = PublicUtils.createGroupItem(context, group, type, mHandler);
					relative_content_ll.addView(content_ll);
				}
			}
		}
	}

	/**
	 * The separate interest section always builds its rows with type 3, independent of the
	 * selected tab.
	 */
	private void updateRecommendUI() {
		interest_content_ll.removeAllViews();
		if (recommendGroupList != null) {
			for (Group group : recommendGroupList) {
				if (group != null) {
					LinearLayout content_ll = PublicUtils.createGroupItem(context, group, 3, mHandler);
					interest_content_ll.addView(content_ll);
				}
			}
		}
	}
}
