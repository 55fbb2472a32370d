/*
 * Shows one group's detail page: the header, the intro, the group's posts, the latest notice, and
 * a count of new likes and comments. The loads run as a chain of background threads. Likes, then
 * comments, then team_info, then the post list, then (for members) the member list and then the
 * notice list. Each thread passes its own code to PublicUtils.handleResponse along with mHandler,
 * and mHandler.handleMessage branches on that same code in msg.arg1 to start the next step. The
 * group field is filled by the team_info step and read by later branches and by every click
 * handler that uses it. group.relation picks the path: 1 or 2 gives the member view, 3 gives the
 * visitor view.
 */
package cn.evnerex.com.midan.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.NoticeEvent;
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Notice;
import cn.evnerex.com.midan.data.NoticeDetail;
import cn.evnerex.com.midan.data.Square;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.dialog.WeixinDialog;
import cn.evnerex.com.midan.utils.GroupInfo;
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
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupDetailActivity extends MiDanActivity {
	/**
	 * View references bound in initWidget; they are only touched on the main thread, from
	 * lifecycle methods, click handlers and mHandler.
	 */
	ImageButton ib_more, member_btn;
	ImageView member_new_iv;
	RelativeLayout visit_header_rl;
	TextView sign_number_tv, no_notice_tv, notice_date_tv, notice_content_tv, group_name_tv, group_id_tv,
			admin_name_tv, sign_tv;
	ImageView title_bg_iv, sign_iv;
	Button func_btn, notice_publish_btn;
	LinearLayout pub_ll, notice_ll, square_ll, sign_ll;
	LinearLayout new_ll;
	ImageView new_avatar_iv;
	TextView new_desc_tv;
	View point_v;

	/**
	 * Group id taken from the "id" intent extra; -1 means none was given, and fetchData then loads
	 * nothing.
	 */
	int id;
	/**
	 * Id of a pending invite to this group, found in MiDanApp.inviteGroupList; -1 means no invite,
	 * so func asks to join instead.
	 */
	int inviteId = -1;
	/**
	 * hasNotice becomes true once a notice list with a non-null first entry arrives; nothing in
	 * this class sets it back to false. fromApply comes from the intent and skips the invite
	 * lookup.
	 */
	boolean hasNotice, fromApply;
	ArrayList<Square> squareList;
	ArrayList<ChatMember> memberList;
	ArrayList<Notice> noticeList;
	/**
	 * Parsed team_info response; null until branch 0 has run, so handlers that read it depend on
	 * that load having finished.
	 */
	GroupInfo group;
	/**
	 * Value of totalCount from the member-list response, passed on to NoticeActivity; 0 if the
	 * field is missing or unparsable.
	 */
	private int memberCount;

	/**
	 * New likes and new comments for this group, both parsed into Zan objects; updateMessageUI
	 * adds their sizes for the badge.
	 */
	ArrayList<Zan> zanList, commentList;
	/**
	 * A Handler built with no Looper binds to the thread that creates it, here the activity's main
	 * thread, so every branch below may touch views safely.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Code -1: the like list has arrived. It is stored, and then comments are fetched, so
			// both lists exist before team_info triggers updateMessageUI.
			if (msg.arg1 == -1) {
				String data = (String) msg.obj;
				zanList = parseZanData(data);
				loadCommentNumber();
			} else if (msg.arg1 == -2) {
				String data = (String) msg.obj;
				commentList = parseZanData(data);
				updateInfo();
			} else if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				group = new Gson().fromJson(data, GroupInfo.class);
				if (group != null) {
					if (StringUtils.isNotEmpty(group.title)) {
						group_name_tv.setText(group.title);
					}
					group_id_tv.setText("ID" + group.id);
					if (StringUtils.isNotEmpty(group.cover)) {
						PublicUtils.loadImage(context, title_bg_iv, group.cover);
						PublicUtils.loadImage(context, sign_iv, group.cover);
					}
					if (StringUtils.isNotEmpty(group.uname)) {
						admin_name_tv.setText(group.uname);
					}
					// Cleared first so that a reload does not stack a second set of level badges.
					sign_ll.removeAllViews();
					if (group.levelList != null && group.levelList.size() > 0) {
						for (String level : group.levelList) {
							LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
							sign_ll.addView(level_ll);
						}
					}

					if (StringUtils.isNotEmpty(group.intro)) {
						String content = group.intro;

						// Shorten the intro to about two lines and keep only its first line
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						int screenWidth = wm.getDefaultDisplay().getWidth();
						int dis = context.getResources().getDimensionPixelSize(R.dimen.group_detail_distance);
						int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
						// total is the number of full-width glyphs that fit on two lines, minus
						// one. Example: a 1080 px screen, a 60 px margin and 30 px text give
						// (1080-60)/30*2-1 = 67.
						int total = (screenWidth - dis) / fontSize * 2 - 1;

						// size counts in quarter glyphs: a space adds 1, other ASCII adds 2,
						// anything else adds 4. So four spaces or two ASCII letters weigh one wide
						// glyph. The loop stops before the last character, so that character is
						// never counted.
						int size = 0;
						for (int i = 0; i < content.length() - 1; i++) {
							if (content.charAt(i) == ' ') {
								size++;
							} else if (content.charAt(i) <= 127) {
								size += 2;
							} else {
								size += 4;
							}
							// With total 67 and an all-Chinese intro, size reaches 272 at i = 67,
							// and 272/4 = 68 > 67. The text is then cut to its first 67 characters
							// plus "...".
							if (size / 4 > total) {
								content = content.substring(0, i) + "...";
								break;
							}
						}

						// Applied after the length cut, so a newline that comes before the cut
						// point also drops the "...".
						int index = content.indexOf('\n');
						if (index != -1) {
							content = content.substring(0, index);
						}
						sign_tv.setText(content);
					}
					// relation 1 and 2 get the member layout; 3 gets the visitor layout. Any other
					// value leaves the layout unchanged, but func_btn is still shown below.
					switch (group.relation) {
					case 1:
					case 2:
						member_btn.setVisibility(View.VISIBLE);
						visit_header_rl.setVisibility(View.GONE);
						notice_ll.setVisibility(View.VISIBLE);
						pub_ll.setVisibility(View.VISIBLE);
						func_btn.setText(R.string.group_detail_chat);
						if (group.isNewMessage == 1) {
							member_new_iv.setVisibility(View.VISIBLE);
						} else {
							member_new_iv.setVisibility(View.GONE);
						}
						// Members load the group's own topic list by tid. The progress dialog
						// stays open until the notice list arrives in branch 3.
						loadSquareList("topic_list", "tid", "" + id);
						// Uses zanList and commentList, which branches -1 and -2 filled before
						// this branch was reached.
						updateMessageUI();
						break;
					case 3:
						// Visitors never reach the member or notice loads, so the loading dialog
						// is closed here.
						dismissProgressDialog();

						visit_header_rl.setVisibility(View.VISIBLE);
						notice_ll.setVisibility(View.GONE);
						pub_ll.setVisibility(View.GONE);

						// Unless the screen was opened from an application, look for an invite to
						// this group; the first entry whose tid matches supplies inviteId.
						if (!fromApply) {
							for (Group inviteGroup : MiDanApp.inviteGroupList) {
								if (inviteGroup.tid == group.id) {
									inviteId = inviteGroup.id;
									break;
								}
							}
							if (inviteId != -1) {
								func_btn.setText(R.string.group_detail_accept_invite);
							} else {
								// With no invite, the button wording depends on
								// MiDanApp.isLevelOne. requestJoin uses the same flag to decide
								// whether to ask for a reason.
								if (MiDanApp.isLevelOne == 1) {
									func_btn.setText(R.string.group_detail_apply);
								} else {
									func_btn.setText(R.string.group_detail_xiaobai_apply);
								}
							}
						} else {
							if (MiDanApp.isLevelOne == 1) {
								func_btn.setText(R.string.group_detail_apply);
							} else {
								func_btn.setText(R.string.group_detail_xiaobai_apply);
							}
						}
						// Visitors see the posts of the group's owner (group.uid), not the group's
						// topic list. The other members' messages badge is hidden.
						loadSquareList("member_square_list", "uid", "" + group.uid);
						new_ll.setVisibility(View.GONE);
						break;
					}
					func_btn.setVisibility(View.VISIBLE);
				}
			} else if (msg.arg1 == 1) {
				String data = (String) msg.obj;
				squareList = parseSquareData(data);
				square_ll.removeAllViews();
				for (int i = 0; i < squareList.size(); i++) {
					Square square = squareList.get(i);
					if (square != null) {
						LinearLayout item_ll;
						// Members get space-style items and visitors get square-style items; both
						// builders are given mHandler.
						if (group.relation != 3) {
							item_ll = PublicUtils.createSpaceItem(context, square, mHandler);
						} else {
							item_ll = PublicUtils.createSquareItem(context, square, mHandler);
						}
						if (item_ll != null) {
							square_ll.addView(item_ll);
						}
					}
				}
				if (group.relation != 3) {
					loadChatMemberList();
				}
			} else if (msg.arg1 == 2) {
				// Code 2: the member list and its total count have arrived. Visitors stop here;
				// members go on to the notice list.
				String data = (String) msg.obj;
				memberList = parseMemberData(data);
				memberCount = parseMemberCount(data);

				if (group.relation == 3) {
					dismissProgressDialog();
				} else {
					loadNoticeList();
				}
			} else if (msg.arg1 == 3) {
				dismissProgressDialog();

				String data = (String) msg.obj;
				noticeList = parseNoticeData(data);
				// isSigned gives 0 when the field is missing and 1 when the response cannot be
				// parsed.
				int isSigned = isSigned(data);
				if (noticeList != null && noticeList.size() > 0) {
					Notice notice = noticeList.get(0);
					NoticeDetail noticeDetail = new Gson().fromJson(data, NoticeDetail.class);
					if (notice != null) {
						hasNotice = true;
						// Shows signed members over all members. Example: memberNum 20 and
						// unSignNum 5 give "15/20".
						sign_number_tv.setText(context.getString(R.string.notice_sign2)
								+ (noticeDetail.memberNum - notice.unSignNum) + "/" + noticeDetail.memberNum);

						// An unsigned notice shows the point_v marker. ib_more is hidden here, but
						// the hasNotice branch below makes it visible again.
						if (isSigned == 0) {
							ib_more.setVisibility(View.GONE);
							point_v.setVisibility(View.VISIBLE);
						} else {
							point_v.setVisibility(View.GONE);
						}

						if (StringUtils.isNotEmpty(notice.pubDate)) {
							notice_date_tv.setText(notice.pubDate);
						}
						if (StringUtils.isNotEmpty(notice.content)) {
							notice_content_tv.setText(notice.content);
						}
					}
				}

				if (!hasNotice) {
					ib_more.setVisibility(View.GONE);
					// The condition reduces to relation != 1 && manager != 1. Example: relation 2
					// with manager 0 hides the publish button, while relation 1, or manager 1,
					// shows it and hides the sign count.
					if (group.relation != 1 && (group.relation != 2 || group.manager != 1) && group.manager != 1) {
						notice_publish_btn.setVisibility(View.GONE);
					} else {
						sign_number_tv.setVisibility(View.GONE);
						notice_publish_btn.setText(R.string.group_detail_notice_publish);
					}
					no_notice_tv.setVisibility(View.VISIBLE);
				} else {
					no_notice_tv.setVisibility(View.GONE);
					sign_number_tv.setVisibility(View.VISIBLE);
					notice_publish_btn.setVisibility(View.GONE);
					ib_more.setVisibility(View.VISIBLE);
				}
			} else if (msg.arg1 == 4) {
				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					MessageUtils.showToast(context, message, false);
				}
				loadZanNumber(false);
			} else if (msg.arg1 == 98) {
				String content = (String) msg.obj;
				share(content);
			} else if (msg.arg1 == 99) {
				int id = msg.arg2;
				int isZan = (Integer) msg.obj;
				like(id, isZan);
			} else if (msg.arg1 == 100) {
				loadZanNumber(false);
			} else if (msg.arg1 == 101) {
				String content = (String) msg.obj;
				if (StringUtils.isNotEmpty(content)) {
					MessageUtils.showToast(context, content, false);
				}

				loadZanNumber(false);
			} else if (msg.arg1 == 102) {
				loadZanNumber(true);
			}
		}
	};

	/**
	 * Each share callback ignores the outcome.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {

		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Both extras are read before super.onCreate, so id and fromApply are set before the base
		// class's onCreate runs.
		id = getIntent().getIntExtra("id", -1);
		fromApply = getIntent().getBooleanExtra("fromApply", false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen reloads the whole chain in the background, without a dialog.
		loadZanNumber(false);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_group_detail);
		// Registers for NoticeEvent delivery; onDestroy unregisters it.
		EventBus.getDefault().register(this);

		member_btn = (ImageButton) findViewById(R.id.member_btn);
		member_new_iv = (ImageView) findViewById(R.id.member_new_iv);
		visit_header_rl = (RelativeLayout) findViewById(R.id.visit_header_rl);

		group_name_tv = (TextView) findViewById(R.id.group_name_tv);
		group_id_tv = (TextView) findViewById(R.id.group_id_tv);

		title_bg_iv = (ImageView) findViewById(R.id.title_bg_iv);
		sign_iv = (ImageView) findViewById(R.id.sign_iv);
		admin_name_tv = (TextView) findViewById(R.id.admin_name_tv);
		sign_ll = (LinearLayout) findViewById(R.id.sign_ll);
		sign_tv = (TextView) findViewById(R.id.sign_tv);
		notice_ll = (LinearLayout) findViewById(R.id.notice_ll);
		notice_publish_btn = (Button) findViewById(R.id.notice_publish_btn);
		ib_more = (ImageButton) findViewById(R.id.ib_more);
		sign_number_tv = (TextView) findViewById(R.id.sign_number_tv);
		notice_date_tv = (TextView) findViewById(R.id.notice_date_tv);
		notice_content_tv = (TextView) findViewById(R.id.notice_content_tv);

		func_btn = (Button) findViewById(R.id.func_btn);
		square_ll = (LinearLayout) findViewById(R.id.square_ll);
		pub_ll = (LinearLayout) findViewById(R.id.pub_ll);

		new_ll = (LinearLayout) findViewById(R.id.new_ll);
		new_avatar_iv = (ImageView) findViewById(R.id.new_avatar_iv);
		new_desc_tv = (TextView) findViewById(R.id.new_desc_tv);

		point_v = findViewById(R.id.point_v);
		no_notice_tv = (TextView) findViewById(R.id.no_notice_tv);
	}

	/**
	 * Opens the list of new likes and comments for this group, keyed by tid.
	 */
	public void newMsg(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("tid", id);
		ActivityUtils.startActivity(this, ZanSpaceActivity.class, bundle);
	}

	@Override
	protected void handleWidget() {

	}

	@Override
	protected void fetchData() {
		// Without a group id no request is made and the page stays empty.
		if (id != -1) {
			loadZanNumber(true);
		}
	}

	/**
	 * First link of the load chain: posts tic, tid and uid to topic_message_zan_list. The response
	 * goes to branch -1, which starts loadCommentNumber.
	 */
	private void loadZanNumber(final boolean showProgress) {
		if (showProgress) {
			startProgressDialog(R.string.loading);
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/topic_message_zan_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				params.add(new NameValuePair("uid", MiDanApp.uid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, -1);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Same parameters as loadZanNumber, for the comment list; the response goes to branch -2,
	 * which then calls updateInfo.
	 */
	private void loadCommentNumber() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/topic_message_comment_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				params.add(new NameValuePair("uid", MiDanApp.uid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, -2);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Fetches the group record; branch 0 parses it into group and picks the next load by relation.
	 */
	private void updateInfo() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/team_info";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}

	/**
	 * action names the endpoint, and key/value is the one lookup parameter. The response always
	 * goes to branch 1, whichever list was requested.
	 */
	private void loadSquareList(final String action, final String key, final String value) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/" + action;
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair(key, value));
				DebugUtils.printMessage("MiDan", "Http Request param " + key + ": " + value);

				// member_square_list takes the viewer as fuid because its uid slot already holds
				// the group owner; other actions send the viewer as uid.
				if (!action.equals("member_square_list")) {
					params.add(new NameValuePair("uid", MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				} else {
					params.add(new NameValuePair("fuid", MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param fuid: " + MiDanApp.uid);
				}

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Requests the group's members with xb fixed at "0"; branch 2 reads both memberList and
	 * totalCount from the reply.
	 */
	private void loadChatMemberList() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/team_member_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				params.add(new NameValuePair("xb", "0"));
				DebugUtils.printMessage("MiDan", "Http Request param xb: " + 0);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Requests notices for this group and viewer; branch 3 also reads isSigned and the
	 * NoticeDetail fields from the same reply.
	 */
	private void loadNoticeList() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/team_notice_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				params.add(new NameValuePair("uid", MiDanApp.uid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 3);
			}
		};
		new Thread(r).start();
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Passes the group both as MiDanApp.group and as separate extras. group must already be
	 * loaded, since every field is read from it.
	 */
	public void member(View v) {
		MiDanApp.group = group;

		Bundle bundle = new Bundle();
		bundle.putInt("tid", id);
		bundle.putInt("relation", group.relation);
		bundle.putInt("manager", group.manager);
		bundle.putString("cover", group.cover);
		bundle.putString("title", group.title);
		bundle.putString("intro", group.intro);
		bundle.putBoolean("isTutorGroup", group.isTutorGroup);
		ActivityUtils.startActivity(context, GroupMemberActivity.class, bundle);
	}

	/**
	 * Opens only the newest notice, the first list entry; it does nothing while the list is empty
	 * or not yet loaded.
	 */
	public void notice(View v) {
		if (noticeList != null && noticeList.size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", noticeList.get(0).id);
			ActivityUtils.startActivity(context, NoticeDetailActivity.class, bundle);
		}
	}

	/**
	 * With no notice the button creates one; otherwise it opens the notice list with the member
	 * count and the viewer's role.
	 */
	public void noticeMore(View v) {
		if (!hasNotice) {
			Bundle bundle = new Bundle();
			bundle.putInt("tid", id);
			ActivityUtils.startActivity(context, CreateNoticeActivity.class, bundle);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("tid", id);
			bundle.putInt("number", memberCount);
			bundle.putInt("relation", group.relation);
			bundle.putInt("manager", group.manager);
			ActivityUtils.startActivity(context, NoticeActivity.class, bundle);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with result code 1 triggers a full reload with a dialog; other
		// results are ignored.
		if (requestCode == 0 && resultCode == 1) {
			loadZanNumber(true);
		}
	}

	/**
	 * Members open the group chat and visitors join. Any relation other than 1, 2 or 3 makes the
	 * button do nothing.
	 */
	public void func(View v) {
		switch (group.relation) {
		case 1:
		case 2:
			// The chat screen receives the member list through MiDanApp rather than the bundle. It
			// is null if the member load has not finished.
			MiDanApp.chatMemberList = memberList;

			Bundle bundle = new Bundle();
			bundle.putBoolean("isGroup", true);
			bundle.putString("title", group.title);
			bundle.putString("hxid", group.groupid);
			bundle.putBoolean("isForbidden", group.jinyan);
			bundle.putInt("tid", group.id);
			bundle.putInt("isNewMessage", group.isNewMessage);
			bundle.putSerializable("group", group);
			ActivityUtils.startActivity(context, TalkActivity.class, bundle);
			break;
		case 3:
			if (inviteId != -1) {
				acceptInvite();
			} else {
				requestJoin();
			}
			break;
		}
	}

	public void addSpace(View v) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromGroup", true);
		bundle.putInt("tid", group.id);
		ActivityUtils.startActivity(context, ShoutActivity.class, bundle);
	}

	/**
	 * Accepts the invite found during branch 0 by its inviteId; success lands in branch 102.
	 */
	private void acceptInvite() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/invite_agree";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("id", inviteId + ""));
				DebugUtils.printMessage("MiDan", "Http Request param id: " + inviteId);

				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 102);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Level-one users must type a reason in a dialog; everyone else sends an empty reason at once.
	 */
	private void requestJoin() {
		if (MiDanApp.isLevelOne == 1) {
			final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
			dialog.setContentView(R.layout.dialog_input);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			TextView title_tv = (TextView) dialog.findViewById(R.id.title_tv);
			final EditText input_et = (EditText) dialog.findViewById(R.id.input_et);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);

			String title = group.title;
			// Long titles are cut to 10 characters plus "...". A 12-character title keeps its
			// first 10.
			if (title.length() > 10) {
				title = title.substring(0, 10) + "...";
			}
			title_tv.setText(title);
			input_et.setHint(R.string.group_detail_join_reason);
			cancel_btn.setText(R.string.alert_cancel);
			confirm_btn.setText(R.string.group_detail_join_send);

			cancel_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			confirm_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String content = input_et.getText().toString();
					// An empty reason leaves the dialog open and sends nothing.
					if (StringUtils.isNotEmpty(content)) {
						dialog.dismiss();

						doRequestJoin(content);
					}
				}
			});
		} else {
			doRequestJoin("");
		}
	}

	/**
	 * Shows a dialog and posts the join request; the result arrives in branch 101.
	 */
	private void doRequestJoin(final String content) {
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.service.example/cgi-bin/team_group_apply";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				params.add(new NameValuePair("tid", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

				try {
					// UTF-8 bytes are re-read as ISO-8859-1, so each byte becomes one char. If
					// this throws, the request goes out without a reason.
					String reason = new String(content.getBytes("utf-8"), "iso-8859-1");
					params.add(new NameValuePair("reason", reason));
					DebugUtils.printMessage("MiDan", "Http Request param reason: " + reason);
				} catch (Exception e) {
					DebugUtils.printException(e);
				}

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 101);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Badge count is likes plus comments. Example: 3 likes and 2 comments show 5. The avatar comes
	 * from the first like, or from the first comment when that like has no picture.
	 */
	private void updateMessageUI() {
		int number = 0;
		String url = "";
		if (zanList != null && zanList.size() > 0) {
			number += zanList.size();

			Zan zan = zanList.get(0);
			if (zan != null && StringUtils.isNotEmpty(zan.upic)) {
				url = zan.upic;
			}
		}

		if (commentList != null && commentList.size() > 0) {
			number += commentList.size();

			if (StringUtils.isEmpty(url)) {
				Zan zan = commentList.get(0);
				if (zan != null && StringUtils.isNotEmpty(zan.upic)) {
					url = zan.upic;
				}
			}
		}

		if (number > 0) {
			new_ll.setVisibility(View.VISIBLE);
			if (StringUtils.isNotEmpty(url)) {
				PublicUtils.loadImage(context, new_avatar_iv, url);
			}
			new_desc_tv.setText(context.getString(R.string.square_new_message, number + ""));
		} else {
			new_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty id opens nothing; otherwise the share dialog is set up with this id and mode 1.
	 */
	public void share(String id) {
		if (StringUtils.isNotEmpty(id)) {
			WeixinDialog dialog = new WeixinDialog(context);
			dialog.init(id, 1);
			dialog.show();
		}

	}

	/**
	 * The onEventMainThread name makes EventBus deliver on the main thread. Only members reload
	 * notices, since visitors have no notice panel.
	 */
	public void onEventMainThread(NoticeEvent event) {
		if (group.relation != 3) {
			loadNoticeList();
		}
	}

	/**
	 * Reads the "dataList" array from the response as Zan objects. It returns null when the JSON
	 * is invalid or the key is missing, because getString throws.
	 */
	private ArrayList<Zan> parseZanData(String data) {
		ArrayList<Zan> dataList = null;

		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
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

	/**
	 * Topic likes for members send tid, square likes for visitors send id. type 2 is sent when
	 * isZan is 1 and type 1 otherwise.
	 */
	private void like(final int id, final int isZan) {
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url;
				if (group.relation != 3) {
					url = "https://sns.service.example/cgi-bin/topic_zan";
				} else {
					url = "https://sns.service.example/cgi-bin/square_zan";
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				if (group.relation != 3) {
					params.add(new NameValuePair("tid", id + ""));
					DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);
				} else {
					params.add(new NameValuePair("id", id + ""));
					DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
				}

				int type = 1;
				if (isZan == 1) {
					type = 2;
				}
				params.add(new NameValuePair("type", type + ""));
				DebugUtils.printMessage("MiDan", "Http Request param type: " + type);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 100);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Same pattern as parseZanData, for Square items; null on any parse failure.
	 */
	private ArrayList<Square> parseSquareData(String data) {
		ArrayList<Square> dataList = null;

		try {
			JSONObject squareObj = new JSONObject(data);
			if (squareObj != null) {
				String dataListStr = squareObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Square>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return dataList;
	}

	/**
	 * Reads the "memberList" key rather than "dataList"; null on failure.
	 */
	private ArrayList<ChatMember> parseMemberData(String data) {
		ArrayList<ChatMember> dataList = null;

		try {
			JSONObject userObj = new JSONObject(data);
			if (userObj != null) {
				String dataListStr = userObj.getString("memberList");
				Type dataListType = new TypeToken<ArrayList<ChatMember>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return dataList;
	}

	/**
	 * optInt gives 0 when totalCount is absent, and the catch gives 0 when the JSON cannot be
	 * parsed.
	 */
	private int parseMemberCount(String data) {
		int count = 0;

		try {
			JSONObject userObj = new JSONObject(data);
			if (userObj != null) {
				count = userObj.optInt("totalCount");
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return count;
	}

	/**
	 * Reads "dataList" as Notice objects; null on failure.
	 */
	private ArrayList<Notice> parseNoticeData(String data) {
		ArrayList<Notice> dataList = null;

		try {
			JSONObject noticeObj = new JSONObject(data);
			if (noticeObj != null) {
				String dataListStr = noticeObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Notice>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return dataList;
	}

	/**
	 * Missing isSigned yields 0, which branch 3 treats as unsigned; unparsable data yields 1.
	 */
	private int isSigned(String data) {
		try {
			JSONObject noticeObj = new JSONObject(data);
			if (noticeObj != null) {
				return noticeObj.optInt("isSigned");
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return 1;
	}

	@Override
	protected void onDestroy() {
		// Undoes the register call in initWidget, so no NoticeEvent reaches this activity after it
		// is destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
