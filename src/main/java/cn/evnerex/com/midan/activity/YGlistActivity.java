/*
 * Shows a paged, filterable list of VideoInfo items fetched from the fore_show_list endpoint, with
 * pull-down reload and pull-up paging. The sort, category and state popups and the search box each
 * update filter fields, then clear data, reset pageNumber to 1 and call getData; new intents and
 * pull-down do the same reset without touching filters. getData builds the POST from whichever
 * filters are set. Its callback appends rows to the shared data list only when the response
 * belongs to the newest request. getTypeList loads the categories the category popup needs, and
 * getUserType re-reads the user type on each resume to set the publish button label.
 */
package cn.evnerex.com.midan.activity;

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

public class YGlistActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshListView listView;
    private ImageLoader loader;
    private Button btn3;
    private CommonAdapter<VideoInfo> adapter;
    private List<VideoInfo> data;
    /**
     * State filter value sent as pub; it reaches the request only while isChoise is true, so
     * changing pub alone has no effect.
     */
    private boolean pub = true;
    /**
     * Set when the state popup returns a value and cleared when it returns null; getData checks it
     * before adding pub.
     */
    private boolean isChoise = false;
    /**
     * time, orderBy and categoryId are sent only when non-empty; categoryId "-1" is also treated
     * as no category filter.
     */
    private String time = "";
    private String categoryId = "";
    private String orderBy = "";
    private int pageNumber = 1; //页数
    /**
     * getData compares this with the number it captured, so a slower earlier response cannot
     * append its rows after a newer reset.
     */
    private int lastRequest = 0; //最近一次列表请求的序号
    /**
     * Null until getTypeList succeeds; before that the category button does nothing.
     */
    private List<VideoType> typeList;
    @Override
    public void findViewById() {
        setContentView(R.layout.activity_yglist);
        commit_btn = (Button) findViewById(R.id.commit_btn);
        // userType 1 blanks the button label and 2 shows the publish label; any other value, such
        // as 3, keeps the layout's text. onResume repeats this switch after refreshing userType
        // from the server.
        switch (MiDanApp.userType){
            case 1://普通用户
                commit_btn.setText("");
                break;
            case 2://主播
                commit_btn.setText("发布预告");
                break;
        }

        search_et = (EditText) findViewById(R.id.search_et);
        search_cancel_btn = (Button) findViewById(R.id.search_cancel_btn);
        search_select_ll = (LinearLayout) findViewById(R.id.search_select_ll);
        search_input_rl = (RelativeLayout) findViewById(R.id.search_input_rl);

        search_select_ll.setOnClickListener(this);
        search_input_rl.setOnClickListener(this);
        search_cancel_btn.setOnClickListener(this);

        ib_search_type= (ImageButton) findViewById(R.id.ib_search_type);
        ib_search_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built on first tap and reused. Its two listeners only switch
                // search_type, which getData reads to choose the title or nicheng parameter, so
                // changing the type does not reload the list by itself.
                if (searchPopWindow == null) {
                    searchPopWindow = new SearchPopWindow(YGlistActivity.this);
                    searchPopWindow.setClickListener(
                            new View.OnClickListener() {
                                //昵称
                                @Override
                                public void onClick(View view) {
                                    search_et.setHint("输入昵称搜索");
                                    search_type = 1;
                                    searchPopWindow.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                //标题
                                @Override
                                public void onClick(View view) {
                                    search_et.setHint("输入标题搜索");
                                    search_type = 0;
                                    searchPopWindow.dismiss();
                                }
                            }
                    );
                }
                // The same button toggles the popup, anchored to the search input row.
                if (searchPopWindow.isShowing()) {
                    searchPopWindow.dismiss();
                } else {
                    searchPopWindow.showPopupWindow(search_input_rl);
                }
            }
        });
        TextWatcher textWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit, including the programmatic clear in onClick, so each
                // keystroke starts a fresh page-1 request; lastRequest lets only the newest one's
                // rows land.
                search=search_et.getText().toString();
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
    public void initView() {
        // The adapter wraps this same list instance, so clear/addAll on data followed by
        // notifyDataSetChanged is what updates the screen; assigning a new list to the field would
        // detach it from the adapter.
        data = new ArrayList<>();
        listView.setAdapter(adapter = new CommonAdapter<VideoInfo>(context, data, R.layout.content_yg_lv) {

            @Override
            public void convert(ViewHolder helper, final VideoInfo item) {
                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.userImg));
                loader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));
                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Rows are recycled, so old level badges are removed before one is added per entry
                // of getLevelList; a null or empty list leaves the bar empty.
                ratingBar.removeAllViews();
                if (item.getLevelList()!=null&&item.getLevelList().size()>0) {
                    for (String level : item.getLevelList()) {
                        LinearLayout level_ll= PublicUtils.createLevelImage(context,level);
                        ratingBar.addView(level_ll);
                    }
                }
                helper.setText(R.id.userName, item.getUname());
                helper.setText(R.id.kb_time, item.getBeginTime());
                helper.setText(R.id.dy_count, item.getSubNum() + "订阅");
                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.content, item.getIntro());
                helper.setText(R.id.bq, "标签：" + item.getLabel());
                helper.getView(R.id.suo).setVisibility(View.GONE);
                // The listener is rebound on every convert so a recycled row opens the item it
                // currently shows.
                helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goTo(item);
                    }
                });
            }
        });
        // Categories and the first page are requested independently; neither waits for the other.
        getTypeList();
        getData();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                data.clear();
                pageNumber = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the next page and appends it; getData turns pull-up off once
                // pageNumber * 15 reaches totalCount.
                pageNumber++;
                getData();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this existing instance keeps the current filters and reloads
        // from page 1.
        data.clear();
        pageNumber = 1;
        getData();
    }

    private void goTo(VideoInfo item) {
        Intent intent = new Intent(this, ZBYGDetailActivity.class);
        // The item travels under the key "VideoInfo", which ZBYGDetailActivity reads back with
        // getSerializableExtra.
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
                // Type 1 does nothing, 2 opens SQzhiBActivity and 3 shows an under-review toast;
                // other values are ignored.
                switch (MiDanApp.userType){
                    case 1://普通用户
                        break;
                    case 2://主播
                        startToClass(SQzhiBActivity.class);
                        break;
                    case 3://审核中
                        T.showShort(context,"主播审核中");
                        break;
                }
                break;
            case R.id.btn1:
                PopPx.getInstans(context, v, new ResponseListener<Map<String, String>>() {
                    @Override
                    public void response(Map<String, String> data) {
                        // Both values replace the previous ones before the reload from page 1.
                        time = data.get("time");
                        orderBy = data.get("orderBy");
                        // Qualified with YGlistActivity.this because the callback parameter named
                        // data hides the list field here.
                        YGlistActivity.this.data.clear();
                        pageNumber = 1;
                        getData();
                    }
                });
                break;
            case R.id.btn2:
                if(typeList!=null){
                    PopLx_no_commit.getInstans(context, typeList, v, new ResponseListener<Integer>() {
                        @Override
                        public void response(Integer result) {
                            // The chosen id is stored as a string; getData leaves it out when it
                            // is "-1".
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
                        // A null result switches the state filter off so pub is no longer sent; a
                        // non-null one sets pub and switches the filter on.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries the user type on each return to this screen, so the publish button follows a
        // type change made elsewhere.
        getUserType();
    }


    private void getUserType() {
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/member_type")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid + "");
        // Network errors and unreadable responses are ignored, and the button keeps its previous
        // label.
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(UserData response) {
                boolean success = response.isSuccess();
                try {


                    if (success) {
                        MiDanApp.userType=response.getJSONObject().getInt("userType");
                        switch (MiDanApp.userType) {
                            case 1://普通用户
                                commit_btn.setText("");
                                break;
                            case 2://主播
                                commit_btn.setText("发布预告");
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

        });
    }
    void getData() {
        dialogShow("");
        // ListView requires the adapter's change notification before the next layout whenever the
        // list it wraps has shrunk.
        adapter.notifyDataSetChanged(); //调用前data可能已被清空
        // Each call takes a new number; the callback compares it with lastRequest to tell whether
        // it is still the newest.
        final int request = ++lastRequest;
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/fore_show_list").addParams("tic", MD5Utils.getTic())
                .addParams("pageNumber", pageNumber + "");
        if (!categoryId.equals("")&&!categoryId.equals("-1")) {
            postFormBuilder.addParams("categoryId", categoryId);
        }
        Log.e("categoryId",categoryId);
        if (isChoise) {
            postFormBuilder.addParams("pub", pub + "");
        }
        if (!time.equals("")) {
            postFormBuilder.addParams("time", time);
        }
        if (!orderBy.equals("")) {
            postFormBuilder.addParams("orderBy", orderBy);
        }
        // An empty search string adds no search parameter; otherwise search_type 0 sends it as
        // title and any other value as nicheng.
        if (!search.equals("")) {
            if(search_type==0){
                postFormBuilder.addParams("title",search);
            }else {
                postFormBuilder.addParams("nicheng",search);
            }
        }
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // The error path ends the refresh and dialog but leaves data and pageNumber as
                // they are.
                listView.onRefreshComplete();
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
                dialogCancle();
            }

            @Override
            public void onResponse(UserData response) {
                // Loading UI is closed before the staleness check, so it also closes for a
                // response that is then discarded.
                listView.onRefreshComplete();
                dialogCancle();
                if (request != lastRequest) { //已有更新的请求，丢弃这次的结果
                    return;
                }
                if (response.isSuccess()) {
                    try {
                        String videoList = response.getJSONObject().getString("videoList");

                        List<VideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<VideoInfo>>() {
                        }.getType());
                        // Rows are appended, never replaced; callers clear data first when
                        // starting over at page 1.
                        data.addAll(videoInfoList);
                        adapter.notifyDataSetChanged();

                        // Paging assumes 15 rows per page: pageNumber 2 with totalCount 30 gives
                        // 30 >= 30, so only pull-down remains; with totalCount 31, pull-up stays
                        // on for page 3.
                        if (pageNumber * 15 >= response.getJSONObject().getInt("totalCount")) {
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
    void getTypeList() {
        OkHttpUtils.post().url("https://sns.app.example/cgi-bin/type_list").addParams("tic", MD5Utils.getTic())
                .build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {

                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                try {

                    JSONObject object = new JSONObject(response);
                    // ret 1 marks success, and the data field holds the JSON array parsed into
                    // VideoType objects.
                    if (object.getInt("ret") == 1) {
                        // This local string shadows the list field data inside the callback.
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
    public void onClick(View view) {
        switch (view.getId()) {

            // Swaps the search entry button for the input row; no request is made here.
            case R.id.search_select_ll://点击查找按钮
                search_select_ll.setVisibility(View.GONE);
                search_input_rl.setVisibility(View.VISIBLE);
                break;
            case R.id.search_cancel_btn://点击取消查找
                search_select_ll.setVisibility(View.VISIBLE);
                search_input_rl.setVisibility(View.GONE);
                // Clearing the text triggers afterTextChanged, which sets search to empty and
                // reloads page 1 without a search filter; when search is already empty nothing is
                // reloaded here.
                if (!TextUtils.isEmpty(search)) {
                    search_et.setText("");
                }
                if (searchPopWindow != null && searchPopWindow.isShowing()) {
                    searchPopWindow.dismiss();
                }
                break;
            case R.id.search:
                data.clear();
                pageNumber = 1;
                getData();
                break;

        }
    }

    /**
     * Views and search state shared by findViewById, onClick and getData; search holds the latest
     * text and is written only by the TextWatcher.
     */
    SearchPopWindow searchPopWindow;
    Button search_cancel_btn;
    EditText search_et;
    Button commit_btn;
    LinearLayout search_select_ll;
    RelativeLayout search_input_rl;

    ImageButton ib_search_type;

    String search = "";
    int search_type = 0;//0代表默认，按标题搜索，1代表通过昵称
}
