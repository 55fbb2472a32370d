/*
 * Shows a user's profile page whose layout depends on the "from" extra (modes 1, 2 and 3), with
 * relation, myRelation, manager and isFreshman deciding which rows and buttons stay visible in
 * mode 3. Intent extras are copied into fields in onCreate; initWidget lays out the views from
 * them, handleWidget wires the admin toggle and fetchData starts loading. Each request runs on a
 * new thread and passes a code to PublicUtils.handleResponse, and mHandler branches on msg.arg1
 * with the same values: 0 profile, 1 group list, 2 admin change, 3 member removal. Except in mode
 * 2, the profile result (code 0) triggers loadGroup, so the group list always follows the profile.
 */
package cn.evnerex.com.midan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Info;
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
 * 详细
 */
public class InfoActivity extends MiDanActivity {
	/**
	 * View references, all bound in initWidget from activity_info.
	 */
	ImageView avatar_bg_iv;
	ImageView avatar_iv;
	TextView name_tv;
	LinearLayout sign_ll;
	TextView sign_tv;
	LinearLayout detail_ll;
	LinearLayout note_ll;
	TextView note_tv;
	LinearLayout admin_ll;
	ToggleButton admin_tb;
	LinearLayout square_ll;
	LinearLayout group_frame_ll;
	LinearLayout group_ll;
	TextView group_title_tv;
	Button func_btn;

	/**
	 * Display mode; any value other than 1, 2 or 3, including the -1 default, leaves the inflated
	 * layout unchanged.
	 */
	int from;
	/**
	 * The viewed user's id; when the extra is absent it stays -1 and fetchData sends no request.
	 */
	int uid;
	int id;
	String memo;
	/**
	 * The viewed user's role in the group: 1 gets the owner label, 2 the admin label, and 3 gets
	 * an unchecked admin toggle when the viewer is the owner.
	 */
	int relation;
	/**
	 * The viewer's own role, using the same codes as relation.
	 */
	int myRelation;
	/**
	 * Consulted only when myRelation is 2 or 3: a value of 0 hides the remove button, and note()
	 * allows edits only when it is 1.
	 */
	int manager;
	/**
	 * A value of 1 hides the square entry and the group frame in mode 3.
	 */
	int isFreshman;
	/**
	 * Sent with member removal and admin changes, and passed to InputActivity for note edits.
	 */
	int tid;
	String uname;
	String upic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is assigned before super.onCreate, so it is already set when the base class's
		// setup runs.
		context = this;
		// 1=创建的小组，2=校园明星，3=群成员
		from = getIntent().getIntExtra("from", -1);
		uid = getIntent().getIntExtra("uid", -1);
		// 小组编号
		id = getIntent().getIntExtra("id", -1);
		memo = getIntent().getStringExtra("memo");
		// 群关系
		relation = getIntent().getIntExtra("relation", -1);
		myRelation = getIntent().getIntExtra("myRelation", -1);
		manager = getIntent().getIntExtra("manager", -1);
		isFreshman = getIntent().getIntExtra("isFreshman", -1);
		tid = getIntent().getIntExtra("tid", -1);
		uname = getIntent().getStringExtra("uname");
		upic = getIntent().getStringExtra("upic");

		// Called last, so every extra is in its field before the base class's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_info);

		avatar_bg_iv = (ImageView) findViewById(R.id.avatar_bg_iv);
		avatar_iv = (ImageView) findViewById(R.id.avatar_iv);
		name_tv = (TextView) findViewById(R.id.name_tv);
		sign_ll = (LinearLayout) findViewById(R.id.sign_ll);
		sign_tv = (TextView) findViewById(R.id.sign_tv);
		detail_ll = (LinearLayout) findViewById(R.id.detail_ll);
		note_ll = (LinearLayout) findViewById(R.id.note_ll);
		note_tv = (TextView) findViewById(R.id.note_tv);
		admin_ll = (LinearLayout) findViewById(R.id.admin_ll);
		admin_tb = (ToggleButton) findViewById(R.id.admin_tb);
		square_ll = (LinearLayout) findViewById(R.id.square_ll);
		group_frame_ll = (LinearLayout) findViewById(R.id.group_frame_ll);
		group_ll = (LinearLayout) findViewById(R.id.group_ll);
		group_title_tv=(TextView)findViewById(R.id.group_title_tv);
		func_btn = (Button) findViewById(R.id.func_btn);

		// There is no default branch, so an unknown mode shows every row and button.
		switch (from) {
		case 1:
			// 1=创建的小组
			note_ll.setVisibility(View.GONE);
			admin_ll.setVisibility(View.GONE);
			func_btn.setVisibility(View.GONE);

			break;
		case 2:
			// 2=校园明星
			note_ll.setVisibility(View.GONE);
			admin_ll.setVisibility(View.GONE);
			square_ll.setVisibility(View.GONE);
			func_btn.setVisibility(View.GONE);

			// Mode 2 skips the profile request in fetchData, so the avatar and name come only from
			// the upic and uname extras.
			group_title_tv.setText(R.string.info_master_group);

			if (StringUtils.isNotEmpty(upic)) {
				PublicUtils.loadImage(context, avatar_bg_iv, upic);
				PublicUtils.loadImage(context, avatar_iv, upic);
			}
			if (StringUtils.isNotEmpty(uname)) {
				name_tv.setText(uname);
			}

			break;
		case 3:
			// 3=群成员
			if (StringUtils.isNotEmpty(memo)) {
				note_tv.setText(memo);
			}
			// sign_tv receives a role label here; createUI later leaves it alone for relation 1 or
			// 2, so the label is not replaced by the signature.
			switch (relation) {
			case 1:
				sign_tv.setText(R.string.info_group_owener);
				func_btn.setVisibility(View.GONE);

				break;
			case 2:
				sign_tv.setText(R.string.info_group_admin);
				// The signed-in id is compared as a string, e.g. uid 42 becomes "42"; an admin
				// viewing their own page gets no remove button.
				if (MiDanApp.uid.equals("" + uid)) {
					func_btn.setVisibility(View.GONE);
				}

				break;
			default:
				break;
			}
			if (isFreshman == 1) {
				square_ll.setVisibility(View.GONE);
				group_frame_ll.setVisibility(View.GONE);
			}
			// Only the owner (myRelation 1) can see the admin toggle. Its checked state is set
			// here, so if initWidget runs before handleWidget, presetting it does not trigger
			// setAdmin.
			switch (myRelation) {
			case 1:
				switch (relation) {
				case 1:
					admin_ll.setVisibility(View.GONE);

					break;
				case 2:
					admin_ll.setVisibility(View.VISIBLE);
					admin_tb.setChecked(true);

					break;
				case 3:
					admin_ll.setVisibility(View.VISIBLE);
					admin_tb.setChecked(false);

					break;

				default:
					break;
				}

				break;
			case 2:
			case 3:
				admin_ll.setVisibility(View.GONE);
				// For admins and members, manager 0 also hides the remove button.
				if (manager == 0) {
					func_btn.setVisibility(View.GONE);
				}

				break;
			default:
				break;
			}

			break;
		}
	}

	@Override
	protected void handleWidget() {
		if (from == 3) {
			// Only mode 3 wires the toggle; each user flip sends the new state to setAdmin.
			admin_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setAdmin(isChecked);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 comes from note(). An empty or missing "content" keeps the old note text.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// 修改备注
				String content = data.getStringExtra("content");
				if (StringUtils.isNotEmpty(content)) {
					note_tv.setText(content);
				}

				break;
			}
		}
	}

	/**
	 * Removes a member. It posts the group id as "gids", the signed-in user's id as "uid" and tid.
	 * It reports with code 3, and acknowledging the result alert closes this screen.
	 */
	private void delMember() {
		startProgressDialog(R.string.loading);

		Runnable r = new Runnable() {
			public void run() {
				String url = "https://sns.example/cgi-bin/team_member_del";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("gids", id + ""));
				DebugUtils.printMessage("MiDan", "Http Request param gids: " + id);
				params.add(new NameValuePair("uid", "" + MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 3);
			}
		};

		// The request runs off the main thread; its result reaches the UI only through mHandler.
		new Thread(r).start();
	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so messages are
	 * handled on that thread's Looper and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Code 0: the profile JSON is parsed into Info. The progress dialog is left open
			// because loadGroup follows, and code 1 dismisses it.
			if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				Info info = new Gson().fromJson(data, Info.class);

				if (info != null) {
					createUI(info);
					// 加载数据
					loadGroup();
				}
			} else if (msg.arg1 == 1) {
				// Code 1 ends the load chain, so the dialog is closed here even if parsing fails.
				dismissProgressDialog();

				String data = (String) msg.obj;
				ArrayList<Group> dataList = parseGroupData(data);
				updateGroupUI(dataList);
			} else if (msg.arg1 == 2) {
				dismissProgressDialog();

				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					// After an admin change the alert's OK does nothing, and the screen stays
					// open.
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			} else if (msg.arg1 == 3) {
				// Code 3: tapping OK finishes the activity. If the message is empty, no alert
				// appears and the screen stays.
				dismissProgressDialog();

				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
		}
	};

	/**
	 * isAdmin true calls the add-manager endpoint and false calls the remove endpoint. Both send
	 * the viewed uid and tid and report with code 2.
	 */
	private void setAdmin(final boolean isAdmin) {
		startProgressDialog(R.string.loading);

		Runnable r = new Runnable() {
			public void run() {
				String url = null;
				if (isAdmin) {
					// 加为管理员
					url = "https://sns.example/cgi-bin/team_add_manager";
				} else {
					// 取消管理员
					url = "https://sns.example/cgi-bin/team_del_manager";
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", uid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + uid);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};

		new Thread(r).start();
	}

	/**
	 * Opens the progress dialog that mHandler later closes. Mode 2 goes straight to the group
	 * list; other modes first request the profile (code 0).
	 */
	@Override
	protected void fetchData() {
		if (uid != -1) {
			startProgressDialog(R.string.loading);

			if (from == 2) {
				// 加载数据
				loadGroup();
			} else {
				Runnable r = new Runnable() {
					public void run() {
						String url = "https://sns.example/cgi-bin/personal_index";
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String tic = PublicUtils.createTic();
						params.add(new NameValuePair("tic", tic));
						DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
						params.add(new NameValuePair("uid", uid + ""));
						DebugUtils.printMessage("MiDan", "Http Request param uid: " + uid);

						RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
						PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
					}
				};

				new Thread(r).start();
			}
		}
	}

	/**
	 * Mode 2 sends the viewed uid under the name "id" to the star list endpoint. Other modes send
	 * it as "uid" along with the signed-in id as "guid". The result comes back as code 1.
	 */
	private void loadGroup() {
		Runnable r = new Runnable() {
			public void run() {
				String url = null;
				if (from == 2) {
					url = "https://sns.example/cgi-bin/star_tutor_group_list";
				} else {
					url = "https://sns.example/cgi-bin/member_group_list";
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				if (from == 2) {
					params.add(new NameValuePair("id", uid + ""));
					DebugUtils.printMessage("MiDan", "Http Request param id: " + uid);
				} else {
					params.add(new NameValuePair("uid", uid + ""));
					DebugUtils.printMessage("MiDan", "Http Request param uid: " + uid);
					params.add(new NameValuePair("guid", "" + MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param guid: " + MiDanApp.uid);
				}

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};

		new Thread(r).start();
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Only in mode 3, and only for the owner or for an admin whose manager flag is 1; request code
	 * 0 matches onActivityResult.
	 */
	public void note(View v) {
		if (from == 3) {
			if (myRelation == 1 || (myRelation == 2 && manager == 1)) {
				Intent intent = new Intent(this, InputActivity.class);
				intent.putExtra("isNoteChange", true);
				intent.putExtra("uid", uid);
				intent.putExtra("tid", tid);
				intent.putExtra("titleId", R.string.info_note_change_title);
				intent.putExtra("hintId", R.string.info_note_change_hint);
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing UserSquareActivity forward instead of stacking another
	 * one.
	 */
	public void square(View v) {
		Bundle args = new Bundle();
		args.putInt("uid", uid);

		ActivityUtils.startActivity(context, UserSquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, args);
	}

	/**
	 * Only mode 3 acts, and it removes the member.
	 */
	public void func(View v) {
		switch (from) {
		case 3:
			delMember();

			break;
		}
	}

	/**
	 * Fills the header from the profile. Empty fields keep whatever initWidget set.
	 */
	private void createUI(Info info) {
		if (StringUtils.isNotEmpty(info.upic)) {
			PublicUtils.loadImage(context, avatar_bg_iv, info.upic);
			PublicUtils.loadImage(context, avatar_iv, info.upic);
		}
		// Appends one level view to sign_ll for each entry in the list.
		if (info.levelList != null && info.levelList.size() > 0) {
			for (String level : info.levelList) {
				LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
				sign_ll.addView(level_ll);
			}
		}
		if (StringUtils.isNotEmpty(info.uname)) {
			name_tv.setText(info.uname);
		}
		// In mode 3 with relation 1 or 2, sign_tv keeps its role label instead of showing the
		// signature.
		if (StringUtils.isNotEmpty(info.sign) && !(from == 3 && (relation == 1 || relation == 2))) {
			sign_tv.setText(info.sign);
		}
	}

	/**
	 * Reads the "dataList" value as text and lets Gson turn it into Group objects. Any failure,
	 * such as invalid JSON or a missing key, is logged and returns null.
	 */
	private ArrayList<Group> parseGroupData(String data) {
		ArrayList<Group> dataList = null;

		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");

				Type dataListType = new TypeToken<ArrayList<Group>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return dataList;
	}

	/**
	 * Rows are appended to group_ll without clearing it, one per non-null group.
	 */
	private void updateGroupUI(ArrayList<Group> dataList) {
		// 解析失败时没有数据
		if (dataList == null) {
			return;
		}
		for (Group group : dataList) {
			if (group != null) {
				LinearLayout content_ll = PublicUtils.createGroupItem(context, group);
				group_ll.addView(content_ll);
			}
		}
	}
}
