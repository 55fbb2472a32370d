/*
 * Shows the signed-in user's own previews as a paged list with pull-to-refresh, filters and
 * search, and lets the user delete one by long press or open its detail screen by tapping it. The
 * fields data, pageNumber, time, orderBy, categoryId, pub, isChoise, search and search_type form
 * one shared query state. Every filter, search or refresh path clears data, resets pageNumber to 1
 * and calls getData, which builds the POST from that state. The adapter renders data, and
 * lastRequest lets only the newest response fill it. getUserType runs on each resume and sets the
 * commit button text from MiDanApp.userType.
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

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoInfo;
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
 * 我的预告
 */
public class MyYGlistActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView listView;
	private ImageLoader loader;
	private List<VideoInfo> data;
	private CommonAdapter<VideoInfo> adapter;
	private Button btn3;
	/**
	 * Sent as the pub parameter only while isChoise is true, so its starting value has no effect
	 * until the status popup returns a non-null choice.
	 */
	private boolean pub = true;
	private boolean isChoise = false;
	private String time = "";
	// 类型
	private String categoryId = "";
	// 排序
	private String orderBy = "";
	private List<VideoType> typeList;
	private int pageNumber = 1;
	private int lastRequest = 0;// 最近一次列表请求的序号
	EditText search_et;
	Button search_cancel_btn;
	LinearLayout search_select_ll;
	RelativeLayout search_input_rl;
	ImageButton ib_search_type;
	String search="";
	/**
	 * Selects the search field: 0 sends the search text as title, 1 sends it as nicheng; the hint
	 * text is changed in step with it.
	 */
	int search_type=0;
	SearchPopWindow searchPopWindow;
	Button commit_btn;
	@Override
	public void findViewById() {
		setContentView(R.layout.activity_yglist);
		commit_btn=(Button) findViewById(R.id.commit_btn);
		// Only types 1 and 2 change the button text; any other value keeps the text from the
		// layout.
		switch (MiDanApp.userType) {
			case 1:commit_btn.setText("");break;
			case 2:commit_btn.setText("发布预告");break;
		}

		((TextView)findViewById(R.id.tv_title)).setText("我的预告");
		search_et=(EditText) findViewById(R.id.search_et);
		search_cancel_btn = (Button) findViewById(R.id.search_cancel_btn);
		search_select_ll=(LinearLayout) findViewById(R.id.search_select_ll);
		search_input_rl=(RelativeLayout) findViewById(R.id.search_input_rl);

		search_select_ll.setOnClickListener(this);
		search_input_rl.setOnClickListener(this);
		search_cancel_btn.setOnClickListener(this);

		ib_search_type=(ImageButton) findViewById(R.id.ib_search_type);

		ib_search_type.setVisibility(View.GONE);
		// The popup is built on the first tap and reused afterwards, and each later tap toggles it
		// between shown and dismissed.
		ib_search_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null==searchPopWindow) {
					searchPopWindow = new SearchPopWindow(MyYGlistActivity.this);
					searchPopWindow.setClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							search_et.setHint("输入昵称搜索");
							search_type=1;
							searchPopWindow.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							search_et.setHint("输入标题搜索");
							search_type=0;
							searchPopWindow.dismiss();
						}
					});
				}
				if(searchPopWindow.isShowing()){
					searchPopWindow.dismiss();
				}else{
					searchPopWindow.showPopupWindow(search_input_rl);
				}
			}
		});


		TextWatcher textWatcher=new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}
			// Every edit, including clearing the field, drops the loaded rows and reloads page 1;
			// overlapping requests from fast typing are sorted out by lastRequest in getData.
			@Override public void afterTextChanged(Editable s) {
				search=search_et.getText().toString();
				data.clear();
				pageNumber=1;
				getData();
			}
		};
		search_et.addTextChangedListener(textWatcher);

		loader = ImageLoader.getInstance();
		btn3 = (Button) findViewById(R.id.btn3);
		listView = (PullToRefreshListView) findViewById(R.id.lv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetched on every resume so the commit button text and the commit_btn branch in Click
		// follow the server's current userType.
		getUserType();
	}

	private void getUserType() {
		PostFormBuilder builder = OkHttpUtils.post().url("https://sns.example/cgi-bin/member_type").addParams("tic", MD5Utils.getTic()).addParams("uid", "" + MiDanApp.uid);
		builder.build().execute(new UserDataCallback() {
			@Override
			public void onError(Call call, Exception e) {

			}

			@Override
			public void onResponse(UserData response) {
				boolean success = response.isSuccess();
				// Any failure, such as a missing userType key, is swallowed, and MiDanApp.userType
				// plus the button text stay as they were.
				try {
					if (success)  {
						MiDanApp.userType = response.getJSONObject().getInt("userType");
						switch (MiDanApp.userType) {
							case 1:commit_btn.setText("");break;
							case 2:commit_btn.setText("发布预告");break;
						}
					}
				}catch (Exception e){
				}
			}
		});
	}

	@Override
	public void initView() {
		data = new ArrayList<>();
		adapter = new CommonAdapter<VideoInfo>(context, data, R.layout.content_yg_lv) {
			@Override
			public void convert(ViewHolder helper, final VideoInfo item) {
				// release sends item.getID(), so the id from getId() is copied into that field
				// each time the row is drawn.
				item.setID(item.getId());
				loader.displayImage(item.getUpic(),
						(ImageView) helper.getView(R.id.userImg));
				loader.displayImage(item.getCover(),
						(ImageView) helper.getView(R.id.video_img));
				LinearLayout ratingBar = (LinearLayout) helper
						.getView(R.id.ratingbar);
				// Row views are recycled, so level icons from a previously bound item are removed
				// before this item's levels are added.
				ratingBar.removeAllViews();
				if (item.getLevelList() != null
						&& item.getLevelList().size() > 0) {
					for (String level : item.getLevelList()) {
						LinearLayout level_ll = PublicUtils.createLevelImage(
								context, level);
						ratingBar.addView(level_ll);
					}
				}
				// A long press opens a dialog whose single option deletes this item through
				// release.
				helper.setOnLongClickListener(R.id.ll_root, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
						dialog.setContentView(R.layout.dialog_group_operation);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
						opnion_one_tv.setText("删除预告");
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
				helper.setText(R.id.userName, item.getUname());

				// 开播时间
				helper.setText(R.id.kb_time, item.getBeginTime());

				// 订阅数
				helper.setText(R.id.dy_count, item.getSubNum() + "订阅");
				helper.setText(R.id.title, item.getTitle());
				helper.setText(R.id.content, item.getIntro());

				// 标签
				helper.setText(R.id.bq, "标签：" + item.getLabel());
				helper.getView(R.id.suo).setVisibility(View.GONE);

				helper.getConvertView().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goTo(item);
							}
						});
			}
		};
		listView.setAdapter(adapter);
		
		// Both requests are started together, and typeList stays null until the type list arrives,
		// so btn2 does nothing before then.
		getTypeList();
		getData();
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				data.clear();
				pageNumber = 1;
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up keeps the rows already loaded and asks for the next page, which getData
				// appends to data.
				pageNumber++;
				getData();
			}
		});
		
	}

	/**
	 * 删除
	 */
	private void release(final VideoInfo item) {
		// The item is removed from the list only after the server reports success; on a network
		// error it stays and a toast is shown.
		dialogShow("");
		OkHttpUtils
				.post()
				.url("https://sns.example/cgi-bin/video_delete")
				.addParams("tic", MD5Utils.getTic())
				.addParams("uid", MiDanApp.uid)
				.addParams("id",item.getID()+"")
				.build().execute(new UserDataCallback() {
			@Override
			public void onError(Call call, Exception e) {
				dialogCancle();
				T.showShort(context,
						getString(R.string.net_err) + e.getMessage());
			}

			@Override
			public void onResponse(UserData response) {
				dialogCancle();
				if (response.isSuccess()) {
					data.remove(item);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent to this activity reloads from page 1 with the current filters.
		data.clear();
		pageNumber = 1;
		getData();
	}

	private void goTo(VideoInfo item) {
		Intent intent = new Intent(MyYGlistActivity.this,
				ZBYGDetailActivity.class);
		intent.putExtra("VideoInfo", item);
		startActivity(intent);
	}

	@Override
	public void Click(View v) {
		switch (v.getId()) {
		case R.id.menu:
			MenuPop.getInstans(context, v.findViewById(R.id.menu));
			break;
			case R.id.commit_btn:
				// Type 1 does nothing, type 2 opens the application screen with from_my set, and
				// type 3 only shows a toast.
				switch (MiDanApp.userType) {
					case 1:
						break;
					case 2:
						Intent intent = new Intent(MyYGlistActivity.this, SQzhiBActivity.class);
						intent.putExtra("from_my",true);
						startActivity(intent);
						break;
					case 3: T.showShort(context, "主播审核中");
						break;
				}
			break;
		case R.id.btn1:
			PopPx.getInstans(context, v, new ResponseListener<Map<String, String>>() {
				@Override
				public void response(Map<String, String> data) {
					// The popup's map supplies both values, and a missing key gives null, which
					// getData later compares with equals.
					time = data.get("time");
					orderBy = data.get("orderBy");
					MyYGlistActivity.this.data.clear();
					pageNumber = 1;
					getData();
				}
			});
			break;
		case R.id.btn2:
			if (typeList != null)
				PopLx_no_commit.getInstans(context, typeList, v, new ResponseListener<Integer>() {
					@Override
					public void response(Integer result) {
						// 请求数据
						categoryId = "" + result;
						MyYGlistActivity.this.data.clear();
						pageNumber = 1;
						getData();
					}
				});
			break;
		case R.id.btn3:
			PopZt.getInstans(context, v, pub, new ResponseListener<Boolean>() {

				@Override
				public void response(Boolean result) {
					// A null result turns the pub filter off without changing pub, so the next
					// request carries no pub parameter.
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

		case R.id.search:
			data.clear();
			pageNumber = 1;
			getData();
			break;

		}
	}

	/**
	 * 获取数据
	 */
	void getData() {
		dialogShow("");
		adapter.notifyDataSetChanged();// 调用前data可能已被清空
		// Each call takes the next number. For example, if calls 3 and 4 overlap, the reply to 3
		// arrives while lastRequest is 4 and is dropped.
		final int request = ++lastRequest;
		PostFormBuilder builder = OkHttpUtils.post()
				.url("https://sns.example/cgi-bin/member_broad_cast_list")
				.addParams("tic", MD5Utils.getTic())
				.addParams("pageNumber", "" + pageNumber);
		builder.addParams("uid",MiDanApp.uid);
		builder.addParams("status",1+"");

		// Empty and "-1" both mean all categories, so no categoryId parameter is sent.
		if (!categoryId.equals("") && !categoryId.equals("-1")) {
			builder.addParams("categoryId", categoryId);
		}

		Log.e("categoryId", categoryId);

		// pub is sent only after the status popup returns a choice.
		if (isChoise)
			builder.addParams("pub", "" + pub);
		if (!time.equals("")) {
			builder.addParams("time", time);
		}

		if (!orderBy.equals("")) {
			builder.addParams("orderBy", orderBy);
		}
		// An empty search sends neither title nor nicheng; otherwise search_type chooses which
		// one.
		if(!search.equals("")){
			if(search_type==0) {
				builder.addParams("title", search);
			}else{
				builder.addParams("nicheng", search);
			}

		}
		builder.build().execute(new UserDataCallback() {
			@Override
			public void onError(Call call, Exception e) {
				listView.onRefreshComplete();
				T.showShort(context,
						getString(R.string.net_err) + e.getMessage());
				dialogCancle();
			}

			@Override
			public void onResponse(UserData response) {
				listView.onRefreshComplete();
				dialogCancle();
				// A stale reply still stops the refresh indicator and closes the dialog, but it
				// must not append rows that belong to an older query state.
				if (request != lastRequest) {// 已有更新的请求，丢弃这次的结果
					return;
				}
				if (response.isSuccess()) {
					try {
						String videoList = response.getJSONObject().getString(
								"dataList");

						List<VideoInfo> videoInfoList = new Gson().fromJson(
								videoList,
								new TypeToken<List<VideoInfo>>() {
								}.getType());
						data.addAll(videoInfoList);
						adapter.notifyDataSetChanged();
						// Pages are counted as 15 rows. On page 2 with totalCount 28, 30 is at
						// least 28, so only pull-down stays enabled; with totalCount 40, 30 is
						// below 40 and pull-up stays on.
						if (pageNumber
								* 15 >= response.getJSONObject().getInt(
								"totalCount"))
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						else
							listView.setMode(PullToRefreshBase.Mode.BOTH);
					} catch (JSONException e) {
						// A missing dataList or totalCount leaves data as it was before the
						// append, or with the rows added but the mode unchanged if only totalCount
						// fails.
						e.printStackTrace();
					}
				} else {
					T.showShort(context, response.getMsg());
				}
			}
		});

	}

	/**
	 * 获取类型参数
	 */
	void getTypeList() {
		OkHttpUtils.post().url("https://sns.example/cgi-bin/type_list")
				.addParams("tic", MD5Utils.getTic()).build()
				.execute(new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
						T.showShort(context,
								getString(R.string.net_err) + e.getMessage());
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							// ret equal to 1 is the success case; any other value shows the
							// server's msg and leaves typeList unchanged.
							if (object.getInt("ret") == 1) {
								String data = object.getString("data");
								data.toString();
								typeList = new Gson().fromJson(data,
										new TypeToken<List<VideoType>>() {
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
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.search_select_ll:{
				// Swaps the search placeholder for the input row; no request is made until the
				// text changes.
				search_select_ll.setVisibility(View.GONE);
				search_input_rl.setVisibility(View.VISIBLE);
			}break;
			case R.id.search_cancel_btn:{
				search_select_ll.setVisibility(View.VISIBLE);
				search_input_rl.setVisibility(View.GONE);
				// Clearing the text fires afterTextChanged, which resets search to empty and
				// reloads page 1; when search is already empty, no reload happens.
				if(!TextUtils.isEmpty(search)){
					search_et.setText("");
				}
				if(null!=searchPopWindow && searchPopWindow.isShowing()){
					searchPopWindow.dismiss();
				}


			}break;
			// Same reset-and-reload as the search case in Click, using the current filters and
			// search text.
			case R.id.search:{
				data.clear();
				pageNumber = 1;
				getData();
			}break;
		}
	}
}
