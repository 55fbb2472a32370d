/*
 * Shows the signed-in user's live broadcasts as a paged pull-to-refresh list, with filters for
 * sort and time, category and public status, plus a text search. Every filter or search change
 * clears the shared data list, resets pageNumber to 1 and calls getData, which sends the current
 * filter fields as form parameters and appends the returned page. The lastRequest counter lets
 * only the newest list response touch the list. initView uses listView from findViewById, and the
 * search watcher uses data and adapter from initView. The member type is re-fetched on each resume
 * to relabel commit_btn.
 */
package cn.evnerex.com.midan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.utils.StringUtils;
import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.dialog.SearchPopWindow;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.pop.PopLx_no_commit;
import cn.evnerex.com.midan.pop.PopPx;
import cn.evnerex.com.midan.pop.PopZt;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps on the search bar reach onClick; the other buttons are routed through Click.
 */
public class MyZBlistActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView listView;
	private Button btn3;
	private List<DVideoInfo> data;
	private ImageLoader loader;
	private CommonAdapter<DVideoInfo> adapter;
	private List<VideoType> typeList;
	Button commit_btn;
	/**
	 * Value of the public-status filter, sent only while isChoise is true.
	 */
	private boolean pub = true;
	private boolean isChoise = false;
	/**
	 * An empty string means the filter is left out of the request. For categoryId, "-1" also means
	 * no category filter.
	 */
	private String time = "", categoryId = "", orderBy = "";
	/**
	 * Pages are 1-based and reset to 1 whenever data is cleared.
	 */
	private int pageNumber = 1;
	/**
	 * Increases on each getData call; a response is applied only if its captured number still
	 * matches.
	 */
	private int lastRequest = 0;//最近一次列表请求的序号
	String search = "";
	int search_type = 0;//0标题，1昵称
	EditText search_et;
	Button search_cancel_btn;
	LinearLayout search_select_ll;
	RelativeLayout search_input_rl;
	ImageButton ib_search_type;
	SearchPopWindow searchPopWindow;

	@Override
	public void findViewById() {
		// Inflates the layout and looks up the views that initView and the handlers use. User type
		// 1 blanks commit_btn, type 2 labels it, and any other type keeps the layout's text.
		setContentView(R.layout.activity_yglist);
		commit_btn = (Button) findViewById(R.id.commit_btn);

		switch (MiDanApp.userType) {
		case 1://普通用户
			commit_btn.setText("");
			break;
		case 2://主播
			commit_btn.setText("发布直播");
			break;

		default:
			break;
		}
		((TextView) findViewById(R.id.tv_title)).setText("我的直播");
		//搜索
		search_et = (EditText) findViewById(R.id.search_et);
		search_cancel_btn = (Button) findViewById(R.id.search_cancel_btn);
		search_select_ll = (LinearLayout) findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout) findViewById(R.id.search_input_rl);
		search_select_ll.setOnClickListener(this);
		search_input_rl.setOnClickListener(this);
		search_cancel_btn.setOnClickListener(this);
		ib_search_type = (ImageButton) findViewById(R.id.ib_search_type);
		// Hidden from view. Its listener below switches search_type between title (0) and nickname
		// (1).
		ib_search_type.setVisibility(View.GONE);
		ib_search_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built once on first tap and reused. Later taps toggle it open or
				// closed.
				if (searchPopWindow == null) {
					searchPopWindow = new SearchPopWindow(MyZBlistActivity.this);
					searchPopWindow.setClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {//按昵称搜索
							search_et.setHint("输入昵称搜索");
							search_type = 1;
							searchPopWindow.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {//按标题搜索
							search_et.setHint("输入标题搜索");
							search_type = 0;
							searchPopWindow.dismiss();
						}
					});
				}
				if (searchPopWindow.isShowing()) {
					searchPopWindow.dismiss();
				} else {
					searchPopWindow.showPopupWindow(search_input_rl);
				}
			}
		});
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit starts a fresh page-1 query, so typing sends one request per change.
				// lastRequest keeps only the last response. This needs data and adapter, which
				// initView creates.
				search = search_et.getText().toString();
				data.clear();
				pageNumber = 1;
				getData();
			}
		};
		search_et.addTextChangedListener(textWatcher);
		loader = ImageLoader.getInstance();
		btn3 = (Button) findViewById(R.id.btn3);
		listView = (PullToRefreshListView) findViewById(R.id.lv);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the button label follows a role change made on another screen.
		getUserType();
	}

	/**
	 * 获取USERTYPE
	 */
	private void getUserType() {
		PostFormBuilder postFormBuilder = OkHttpUtils.post()
				.url("https://api.service.example/cgi-bin/member_type")
				.addParams("tic", MD5Utils.getTic())
				.addParams("uid", MiDanApp.uid + "");
		postFormBuilder.build().execute(new UserDataCallback() {
			@Override
			public void onError(Call call, Exception e) {
			}

			@Override
			public void onResponse(UserData response) {
				boolean success = response.isSuccess();
				try {
					// On failure or a parse error, the previous userType and label stay as they
					// were.
					if (success) {
						JSONObject object = response.getJSONObject();
						// Updates the app-wide type that Click reads when commit_btn is tapped.
						MiDanApp.userType = object.getInt("userType");

						switch (MiDanApp.userType) {
						case 1://普通用户
							commit_btn.setText("");
							break;
						case 2://主播
							commit_btn.setText("发布直播");
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void initView() {
		// The adapter's backing list. Filters clear and refill this same instance, so the adapter
		// sees the changes after notifyDataSetChanged.
		data = new ArrayList<>();
		listView.setAdapter(adapter = new CommonAdapter<DVideoInfo>(context, data, R.layout.content_sp_lv) {
			@Override
			public void convert(ViewHolder helper, final DVideoInfo item) {
				loader.displayImage(item.getUpic(), ((ImageView) helper.getView(R.id.userImg)));
				loader.displayImage(item.getCover(), ((ImageView) helper.getView(R.id.video_img)));
				helper.setText(R.id.userName, item.getUname());
				LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
				// Row views are recycled, so the level badges of a previous item must be removed
				// first, or they would pile up.
				ratingBar.removeAllViews();
				if (item.getLevelList() != null && item.getLevelList().size() > 0) {
					for (String level : item.getLevelList()) {
						LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
						ratingBar.addView(level_ll);
					}
				}
				// Status 1 shows the in-progress icon; any other status shows the ended icon.
				if (item.getStatus() == 1) {
					helper.setImageResource(R.id.iv_status, R.drawable.jinxingzhong);
				} else {
					helper.setImageResource(R.id.iv_status, R.drawable.jieshu);
				}
				//删除直播
				helper.setOnLongClickListener(R.id.ll_root, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The dialog offers one option, delete. Returning true consumes the long
						// press so the row's click listener does not also run.
						final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
						dialog.setContentView(R.layout.dialog_group_operation);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
						opnion_one_tv.setText("删除直播");
						opnion_one_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
								release(item);
							}
						});
						return true;
					}
				});
				helper.setText(R.id.title, item.getTitle());
				helper.setText(R.id.content, item.getIntro());
				helper.setText(R.id.lable, "标签：" + item.getLabel());
				helper.setText(R.id.ago, item.getAgo());
				helper.setText(R.id.share, "分享(" + item.getShareNum() + ")");
				helper.setText(R.id.pl, "评论(" + item.getCommentNum() + ")");
				helper.setText(R.id.zan, "赞(" + item.getZanNum() + ")");
				helper.getView(R.id.suo).setVisibility(View.GONE);

				helper.getConvertView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goTo(item);
					}
				});
				// This list hides the update marker and the bottom bars and shows the begin time
				// row instead.
				helper.getView(R.id.point).setVisibility(View.GONE);
				View updateView = helper.getView(R.id.isUpdate);
				View bottomView = helper.getView(R.id.bottom_view);
				View bottomLine = helper.getView(R.id.bottomline);
				TextView begintime_tv = (TextView) helper.getView(R.id.begintime_tv);
				updateView.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				bottomLine.setVisibility(View.GONE);
				helper.getView(R.id.begintime_vi).setVisibility(View.VISIBLE);
				begintime_tv.setText(item.getBeginTime());
			}
		});
		// The category list loads in parallel with the first page. Until it arrives, btn2 does
		// nothing.
		getTypeList();
		getData();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down restarts from page 1.
				data.clear();
				pageNumber = 1;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling up asks for the next page, which getData appends to the current rows.
				pageNumber++;
				getData();
			}
		});
	}

	/**
	 * 删除
	 *
	 * @param item
	 */
	private void release(final DVideoInfo item) {
		// On success the row is removed from the local list instead of reloading pages. On failure
		// the row stays and a network error toast is shown.
		dialogShow("");
		String url = "https://api.service.example/cgi-bin/video_delete";
		OkHttpUtils.post()
				.url(url)
				.addParams("tic", MD5Utils.getTic())
				.addParams("uid", MiDanApp.uid)
				.addParams("id", item.getId() + "")
				.build()
				.execute(new UserDataCallback() {
					@Override
					public void onError(Call call, Exception e) {
						dialogCancle();
						T.showShort(context, getString(R.string.net_err) + e.getMessage());
					}

					@Override
					public void onResponse(UserData userData) {
						dialogCancle();
						if (userData.isSuccess()) {
							data.remove(item);
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to this running instance reloads the list from page 1.
		data.clear();
		pageNumber = 1;
		getData();
	}

	private void goTo(DVideoInfo item) {
		// Copies the id into the field that getID returns before it is passed as vid.
		item.setID(item.getId());
		// Ended broadcasts open playback. Other statuses need a logged-in uid; with an empty uid
		// the tap does nothing. Your own broadcast opens the detail screen, and anyone else's
		// opens the live player.
		if (item.getStatus() == 0) {//结束
			Intent intent = new Intent(context, PlayerDActivity.class);
			intent.putExtra("vid", item.getID());
			startActivity(intent);
		} else if (!StringUtils.isEmpty(MiDanApp.uid)) {
			if (MiDanApp.uid.equals(item.getUid())) {//自己的
				//直播详情
				Intent intent = new Intent(this, ZBYGDetailActivity.class);
				intent.putExtra("VideoInfo", item);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, PlayerZActivity.class);
				intent.putExtra("vid", item.getID());
				intent.putExtra("isEnd", item.getStatus() == 0);
				intent.putExtra("isUpFeature", item.getUpFeature() == 1);
				startActivity(intent);
			}
		}
	}

	@Override
	public void Click(View v) {
		// Handles the menu, commit and filter buttons and search. The search bar's own views go
		// through onClick.
		switch (v.getId()) {
		case R.id.menu:
			MenuPop.getInstans(context, v.findViewById(R.id.menu));
			break;
		case R.id.commit_btn:
			// Type 2 opens the publishing screen marked as coming from this list, and type 3 shows
			// an under-review toast. Type 1 and any other type do nothing.
			switch (MiDanApp.userType) {
			case 2://主播
				Intent intent = new Intent(this, SQzhiBActivity.class);
				intent.putExtra("from_my", true);
				startActivity(intent);
				break;
			case 3://审核
				T.showShort(context, "主播审核中");
				break;
			}
			break;
		case R.id.btn1:
			PopPx.getInstans(context, v, new ResponseListener<Map<String, String>>() {
				@Override
				public void response(Map<String, String> data) {
					time = data.get("time");
					orderBy = data.get("orderBy");
					// The qualifier is needed because the callback parameter named data hides the
					// field.
					MyZBlistActivity.this.data.clear();
					pageNumber = 1;
					getData();
				}
			});
			break;
		case R.id.btn2:
			// Ignored until getTypeList has filled typeList.
			if (typeList != null) {
				PopLx_no_commit.getInstans(context, typeList, v, new ResponseListener<Integer>() {
					@Override
					public void response(Integer result) {
						// getData sends this id unless it is "-1".
						categoryId = result + "";
						data.clear();
						pageNumber = 1;
						getData();
					}
				});
			}
			break;
		case R.id.btn3:
			PopZt.getInstans(context, v, pub, new ResponseListener<Boolean>() {
				@Override
				public void response(Boolean result) {
					// A null result clears the status filter, so pub is not sent. Otherwise pub is
					// sent as "true" or "false".
					if (result != null) {
						pub = result;
						isChoise = true;
						data.clear();
						pageNumber = 1;
						getData();
					} else {
						isChoise = false;
						data.clear();
						pageNumber = 1;
						getData();
					}
				}
			});
			break;
		case R.id.search://搜索
			data.clear();
			pageNumber = 1;
			getData();
			break;
		}
	}

	/**
	 * 直播列表
	 */
	void getData() {
		// Always sends tic, pageNumber, uid and status "3", and adds each optional filter only
		// when it is set. Results are appended to data, and the pull mode is updated.
		dialogShow("");
		adapter.notifyDataSetChanged();//调用前data可能已被清空
		// Example: two quick keystrokes make requests 5 and 6. If 5 answers after 6, then 5 !=
		// lastRequest (6), so it is ignored.
		final int request = ++lastRequest;
		PostFormBuilder postFormBuilder = OkHttpUtils.post()
				.url("https://api.service.example/cgi-bin/member_broad_cast_list")
				.addParams("tic", MD5Utils.getTic())
				.addParams("pageNumber", pageNumber + "");
		postFormBuilder.addParams("uid", MiDanApp.uid);
		postFormBuilder.addParams("status", "3");
		if (!categoryId.equals("") && !categoryId.equals("-1"))
			postFormBuilder.addParams("categoryId", categoryId);
		Log.e("categoryId", categoryId);
		if (isChoise)
			postFormBuilder.addParams("pub", pub + "");
		if (!time.equals(""))
			postFormBuilder.addParams("time", time);
		if (!orderBy.equals(""))
			postFormBuilder.addParams("orderBy", orderBy);
		// The search text goes out as title or as nicheng, depending on search_type.
		if (!search.equals("")) {
			if (search_type == 0) {
				postFormBuilder.addParams("title", search);
			} else {
				postFormBuilder.addParams("nicheng", search);
			}
		}

		postFormBuilder.build().execute(new UserDataCallback() {
			@Override
			public void onError(Call call, Exception e) {
				listView.onRefreshComplete();
				T.showShort(context, getString(R.string.net_err) + e.getMessage());
				dialogCancle();
			}

			@Override
			public void onResponse(UserData response) {
				// The refresh indicator and the dialog are cleared before the staleness check, so
				// a dropped response still ends the loading state.
				listView.onRefreshComplete();
				dialogCancle();
				if (request != lastRequest) {//已有更新的请求，丢弃这次的结果
					return;
				}
				if (response.isSuccess()) {
					try {
						JSONObject object = response.getJSONObject();
						String videoList = object.getString("dataList");
						List<DVideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<DVideoInfo>>() {
						}.getType());
						// Appends to the list. Callers clear data before asking for page 1, so
						// only later pages extend existing rows.
						data.addAll(videoInfoList);
						adapter.notifyDataSetChanged();
						// Treats a page as 15 items. For example, on page 2 with totalCount 30, 30
						// >= 30 leaves pull-down only, so there is no load-more. With 31 both
						// directions stay enabled.
						if (pageNumber * 15 >= object.getInt("totalCount")) {
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							listView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					T.showShort(context, response.getMsg());
				}
			}
		});
	}

	/**
	 * Fetches the video categories once. The JSON ret must be 1 for typeList to be stored for the
	 * btn2 popup; otherwise the server's msg is shown.
	 */
	void getTypeList() {
		OkHttpUtils.post()
				.url("https://api.service.example/cgi-bin/type_list")
				.addParams("tic", MD5Utils.getTic())
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e) {
						T.showShort(context, getString(R.string.net_err) + e.getMessage());
					}

					@Override
					public void onResponse(String s) {
						try {
							JSONObject object = new JSONObject(s);
							if (object.getInt("ret") == 1) {
								// This local string hides the data field inside the callback.
								String data = object.getString("data");
								data.toString();
								typeList = new Gson().fromJson(data, new TypeToken<List<VideoType>>() {
								}.getType());
							} else {
								T.showShort(context, object.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_select_ll:
			// Swaps the collapsed search selector for the input row.
			search_select_ll.setVisibility(View.GONE);
			search_input_rl.setVisibility(View.VISIBLE);
			break;
		case R.id.search_cancel_btn:
			search_select_ll.setVisibility(View.VISIBLE);
			search_input_rl.setVisibility(View.GONE);
			// Clearing the text fires afterTextChanged, which reloads page 1 with an empty search.
			// This is skipped when search is already empty, so no extra request is sent.
			if (!TextUtils.isEmpty(search)) {
				search_et.setText("");
			}
			if (searchPopWindow != null && searchPopWindow.isShowing()) {
				searchPopWindow.dismiss();
			}
			break;
		// Same page-1 reload as the matching case in Click.
		case R.id.search://搜索
			data.clear();
			pageNumber = 1;
			getData();
			break;
		}
	}
}
