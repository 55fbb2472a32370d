/*
 * Runs the broadcaster's screen for a live stream: a camera fragment does the streaming, and this
 * activity drives it from buttons while showing the host's profile and a scrolling comment list. A
 * state value of 0, 1 or 2 (no stream, live, paused) decides what the start, pause, close and back
 * controls do. Starting a stream builds the comment list and loads page 1, and each reply received
 * while live schedules the next full reload three seconds later. Profile data comes from a
 * background thread through mHandler, while comment loading and sending go through OkHttpUtils
 * callbacks. Ending the stream, by button, close or back, stops the camera and calls ToolKit's
 * stop methods with uid and vid.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.PingLun;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.ZhiBoJieShuEvent;
import cn.evnerex.com.midan.data.Info;
import cn.evnerex.com.midan.dialog.ConfirmDialog;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.ToolKit;

import com.talsavel.live.CameraFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.norromex.show.core.StickerInfo;
import com.norromex.show.sdk.StickerButton;
import com.norromex.show.sdk.StickerEditText;
import com.norromex.show.sdk.StickerInputView;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;

public class ZhiBoActivity extends MiDanActivity implements StickerInputView.StickerInputListener, View.OnClickListener {
	private RelativeLayout bottom;
	private RoundedImageView userImg;
	private TextView tv_nick, tv_count;
	private ImageButton ib_swich_camera, ib_close, ib_meiyan,ib_pause_play;
	private LinearLayout ll_start;
	private ImageButton ib_start;
	/**
	 * Stream state: 0 means no stream, 1 live, 2 paused. onClick moves it from 0 to 1 on start,
	 * between 1 and 2 on pause/play, and back to 0 on stop or a confirmed close.
	 */
	private int state = 0;
	CameraFragment camView = null;
	Handler handler = new Handler();
	private PullToRefreshListView listView1;
	/**
	 * data1, listView1 and adapter1 stay null until initComments runs at the first stream start.
	 * initData and getComments use them, which works because the timed reload is only scheduled
	 * from initData's own reply.
	 */
	private List<PingLun> data1;
	private int pageNumber1 = 1;
	/**
	 * Live id, replaced in onCreate by the intent's "vid" extra and sent with every comment
	 * request and stop notice.
	 */
	private String vid = "0";
	private CommonAdapter<PingLun> adapter1;
	private StickerEditText mExtSendInfo;
	private StickerInputView _panel;
	private StickerButton _btnEmo;
	private Button ib_send;
	/**
	 * Four nick colours, picked by getNickColor from the commenter's uid modulo 4.
	 */
	int[] nickColor = { R.color.color_nick0, R.color.color_nick1, R.color.color_nick2,
			R.color.color_nick3 };

	/**
	 * Delay in milliseconds between automatic comment reloads while live; 3000 means one reload
	 * three seconds after each reply.
	 */
	int interverTime = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() only marks the activity to close, so the code below still runs and
		// super.onCreate is still reached.
		if (TextUtils.isEmpty(MiDanApp.uid)) {
			Toast.makeText(this, "数据有误", Toast.LENGTH_SHORT).show();
			finish();
		}
		vid = getIntent().getStringExtra("vid");
		context = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_zhibo);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
		userImg = (RoundedImageView) findViewById(R.id.userImg);
		tv_nick = (TextView) findViewById(R.id.tv_nick);
		tv_count = (TextView) findViewById(R.id.tv_count);
		ib_swich_camera = (ImageButton) findViewById(R.id.ib_swich_camera);
		ib_close = (ImageButton) findViewById(R.id.ib_close);
		ib_close.setOnClickListener(this);

		mExtSendInfo = (StickerEditText) findViewById(R.id.mExtSendInfo);
		_btnEmo = (StickerButton) findViewById(R.id.btnEmo);
		_panel = (StickerInputView) findViewById(R.id.panelEmo);
		ib_send = (Button) findViewById(R.id.ib_send);
		ib_send.setOnClickListener(this);
		ib_meiyan = (ImageButton) findViewById(R.id.ib_meiyan);
		ib_meiyan.setOnClickListener(this);

		ll_start = (LinearLayout) findViewById(R.id.ll_start);
		ib_start = (ImageButton) findViewById(R.id.ib_start);
		ib_start.setOnClickListener(this);
		ib_pause_play = (ImageButton) findViewById(R.id.ib_pause_play);
		ib_pause_play.setOnClickListener(this);

		// Hide the sticker panel's tab bar
		View menu = _panel.d.getContentView().findViewById(R.id.emoticons_tab);

		// Zeroing the height keeps the tab bar in the layout but makes it take no space.
		ViewGroup.LayoutParams menuParams = menu.getLayoutParams();
		menuParams.height = 0;
		menu.setLayoutParams(menuParams);

		// Switch the sticker panel to the emoji tab via reflection
		Class clazz = _panel.getClass();
		Method method;
		// Each reflection failure is only logged, so the screen still opens with the panel left as
		// it was.
		try {
			method = clazz.getDeclaredMethod("a", StickerInputView.class, String.class);
			method.invoke(_panel, _panel, "TAG_EMOJI");
		} catch (NoSuchMethodException e) {
			DebugUtils.printException(e);
		} catch (IllegalAccessException e) {
			DebugUtils.printException(e);
		} catch (IllegalArgumentException e) {
			DebugUtils.printException(e);
		} catch (InvocationTargetException e) {
			DebugUtils.printException(e);
		}

		// The panel is tied to the edit text, the button and the root view, and it reports picks
		// to didSelectSticker.
		_btnEmo.setStickerInputView(_panel);

		_panel.setRootView(findViewById(R.id.parent));
		_panel.setStickerEditText(mExtSendInfo);
		_panel.setStickerButton(_btnEmo);
		_panel.setStickerInputListener(this);

		// camView must be present in the layout, because every stream control below calls it
		// without a null check.
		camView = (CameraFragment) getFragmentManager().findFragmentById(R.id.fragment);
	}

	@Override
	protected void handleWidget() {
		ib_swich_camera.setOnClickListener(this);

		mExtSendInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		_btnEmo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the panel, so a second tap closes it.
				if (_panel.isPopup()) {
					_panel.dismiss();
				} else {
					_panel.popup();
				}
			}
		});
		getUserInfo();
	}

	/**
	 * Example: uid 7 gives 7 % 4 = 3, so color_nick3.
	 */
	private int getNickColor(PingLun item) {
		return getResources().getColor(nickColor[item.getUid() % 4]);
	}

	@Override
	protected void fetchData() {

	}

	/**
	 * NetworkUtils.httpRequest returns its result directly, so the request runs on its own thread
	 * and the result reaches the UI through mHandler.
	 */
	private void getUserInfo() {
		Runnable requestTask = new Runnable() {
			@Override
			public void run() {

				String url = "https://sns.live.example/cgi-bin/member_index";

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// tic
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: "
						+ tic);

				// uid
				params.add(new NameValuePair("uid", MiDanApp.uid + ""));

				DebugUtils.printMessage("MiDan", "Http Request param uid: "
						+ MiDanApp.uid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST",
						params);

				// mHandler acts only on messages whose arg1 is 0, the same value passed here as
				// the last argument.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(requestTask).start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Fills the avatar and nickname from the JSON in msg.obj; a null parse result leaves
			// them unchanged.
			if (msg.arg1 == 0) {
				String data = (String) msg.obj;
				Info info = new Gson().fromJson(data, Info.class);
				if (info != null) {
					ImageLoader.getInstance().displayImage(info.upic, userImg);
					tv_nick.setText(info.uname);
				}
			}
		}
	};

	/**
	 * Loads one page of comments for vid at pageNumber1 and appends it to data1, so callers clear
	 * data1 first when they want a fresh list.
	 */
	public void initData() {
		OkHttpUtils
				.post()
				.url("https://sns.live.example/cgi-bin/comment_video_list")
				.addParams("tic", MD5Utils.getTic())
				.addParams("vid", vid + "")
				.addParams("pageNumber", pageNumber1 + "")
				.build()
				.execute(new UserDataCallback() {
					@Override
					public void onError(Call call, Exception e) {
						listView1.onRefreshComplete();
					}

					@Override
					public void onResponse(UserData response) {
						// Refresh is ended first on both paths, so the pull indicator never stays
						// spinning.
						listView1.onRefreshComplete();
						if (response.isSuccess()) {
							try {
								String commentList = response.getJSONObject().getString("commentList");
								List<PingLun> pingLunList = new Gson().fromJson(commentList,
										new TypeToken<List<PingLun>>() {
										}.getType());
								data1.addAll(pingLunList);
								adapter1.notifyDataSetChanged();
								tv_count.setText("" + response.getJSONObject().getInt("onlineNum"));
								// Pages hold 15 comments. On page 2 with totalCount 28, 30 >= 28,
								// so only pull-down stays enabled. On page 1 with 40, 15 < 40, so
								// pull-up stays on for more.
								if (pageNumber1 * 15 >= response.getJSONObject().getInt(
										"totalCount")) {
									listView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								} else {
									listView1.setMode(PullToRefreshBase.Mode.BOTH);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Only a response while live reschedules the reload, interverTime ms later;
						// after onError the cycle restarts only when the user pulls the list.
						if (state != 0 && !isDestroyed())
							handler.postDelayed(getComments, interverTime);
					}
				});
	}

	/**
	 * Timed full reload: it always goes back to page 1 and drops loaded pages, so while live the
	 * list shows only the newest page.
	 */
	Runnable getComments = new Runnable() {

		@Override
		public void run() {
			pageNumber1 = 1;
			data1.clear();
			adapter1.notifyDataSetChanged();
			initData();
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Cancelling the pending reload keeps getComments from running after the activity is
			// gone; initData also checks isDestroyed for a reply still in flight.
			handler.removeCallbacks(getComments);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void didSelectSticker(StickerInfo stickerInfo) {
		// Picking a sticker closes the panel.
		if (_panel.isPopup()) {
			_panel.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_start:
			switch (state) {
			case 0:// 开始
				// Each start rebuilds the list and adapter in initComments, so comments from an
				// earlier stream are dropped.
				state = 1;
				bottom.setVisibility(View.GONE);
				initComments();
				ib_start.setImageResource(R.drawable.zhunbei);
				camView.startLive(MiDanApp.uid + "");
				ToolKit.startLiveNew(MiDanApp.uid, vid);
				break;
			case 1:// 准备
			case 2:// 暂停
				// Stopping from live or paused ends the camera stream, sends the stop notices and
				// cancels the next reload, so no more comment requests go out.
				state = 0;
				ib_start.setImageResource(R.drawable.zbks);

				camView.stopLive();
				notifyStopLive();
				handler.removeCallbacks(getComments);
				break;
			}
			break;
		case R.id.ib_pause_play:
			// Pause and resume apply only while streaming; in state 0 this button does nothing.
			switch (state) {
			case 1:
				state = 2;
				ib_pause_play.setImageResource(R.drawable.zbjx);
				camView.pausePreview();
				break;
			case 2:
				state = 1;
				ib_pause_play.setImageResource(R.drawable.zbzt);
				camView.resumePreview();
				break;
			}
			break;
		case R.id.ib_swich_camera:
			camView.switchCamera();
			break;
		case R.id.ib_close:
			// A stream, live or paused, asks for confirmation; with none it closes at once.
			if (state != 0) {
				new ConfirmDialog(this).getInstens("您确定要结束本次直播吗？", "确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// State is checked again because the stream may have stopped while the
						// dialog was open. Either way, the end event is posted and the screen
						// closes.
						if (state != 0) {
							state = 0;
							ib_start.setImageResource(R.drawable.zbks);
							camView.stopLive();
							notifyStopLive();
						}
						EventBus.getDefault().post(new ZhiBoJieShuEvent());
						finish();
					}
				}, "取消", null);
			} else
				finish();
			break;
		case R.id.ib_send:
			sendComment();
			break;
		}
	}

	/**
	 * Posts the typed text as a comment on this live, as ZbBottomFragment does for a viewer; the
	 * comment list's next reload shows it.
	 */
	private void sendComment() {
		// The text is trimmed, so input made only of spaces counts as empty.
		String content = mExtSendInfo.getText().toString().trim();
		if (content.equals("")) {
			T.showShort(context, "请输入评论内容");
		} else {
			OkHttpUtils.post().url("https://sns.live.example/cgi-bin/comment_video_pub")
					.addParams("tic", MD5Utils.getTic())
					.addParams("uid", MiDanApp.uid)
					.addParams("vid", vid + "")
					.addParams("content", content)
					.build()
					.execute(new UserDataCallback() {
						@Override
						public void onError(Call call, Exception e) {
							T.showShort(context, e.getMessage());
						}

						@Override
						public void onResponse(UserData response) {
							if (response.isSuccess()) {
								// Only a success clears the input, so text that failed to send
								// stays in place to be sent again.
								mExtSendInfo.setText("");
							} else {
								T.showShort(context, response.getMsg());
							}
						}
					});
		}
	}

	LinearLayout ll_comment;

	// 初始化评论
	private void initComments() {
		listView1 = (PullToRefreshListView) findViewById(R.id.lv1);
		// Pulling down restarts at page 1, and pulling up appends the next page. Both cancel the
		// pending timed reload, which initData's reply then schedules again.
		listView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					handler.removeCallbacks(getComments);
				} catch (Exception e) {
				}
				pageNumber1 = 1;
				data1.clear();
				adapter1.notifyDataSetChanged();
				initData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					handler.removeCallbacks(getComments);
				} catch (Exception e) {
				}
				pageNumber1++;
				initData();
			}
		});

		ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
		ll_comment.setVisibility(View.VISIBLE);
		data1 = new ArrayList<PingLun>();

		adapter1 = new CommonAdapter<PingLun>(ZhiBoActivity.this, data1,
				R.layout.layout_zhubo_comment) {
			@Override
			public void convert(ViewHolder helper, PingLun item) {
				// The nick is coloured and the content left plain. The span covers the first
				// uname.length() characters, for example 0 to 3 for a three-character nick.
				SpannableString nickContent = new SpannableString(item.getUname() + " " + item.getContent());
				nickContent.setSpan(new ForegroundColorSpan(getNickColor(item)), 0, item.getUname()
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) helper.getView(R.id.tv_nick_content)).setText(nickContent);
			}
		};

		listView1.setAdapter(adapter1);
		initData();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is routed to onBackPressed and reported as handled, so the confirmation there also
		// covers the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Same confirmation as the close button; ZhiBoActivity.super is needed to reach the base
		// back handling from inside the listener.
		if (state != 0) {
			new ConfirmDialog(this).getInstens("您确定要结束本次直播吗？", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (state != 0) {
						state = 0;
						ib_start.setImageResource(R.drawable.zbks);
						camView.stopLive();
						notifyStopLive();
					}
					EventBus.getDefault().post(new ZhiBoJieShuEvent());
					ZhiBoActivity.super.onBackPressed();
				}
			}, "取消", null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reports the stop through two ToolKit calls. The first gets an .mp4 address built from uid
	 * and vid; for example, uid 12 and vid 345 give .../live/12/345.mp4.
	 */
	private void notifyStopLive() {
		ToolKit.stopLive(vid, "http://vod.live.example/livevideo/live/" + MiDanApp.uid + "/" + vid
				+ ".mp4");
		ToolKit.stopLiveNew(MiDanApp.uid, vid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a live stream is restarted on return, after 2000 ms; a paused stream (state 2) is
		// not restarted here.
		if (state == 1) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					camView.startLive(MiDanApp.uid + "");
				}
			}, 2000);
		}
	}
}
