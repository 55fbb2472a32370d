/*
 * Shows the detail screen for one video, taken from the launching Intent's "VideoInfo" extra. A
 * header shows the uploader's picture, name, level, age and start time, and a RadioGroup switches
 * between three panes: an introduction with an image list, a paged subscriber list, and the
 * uploader's works list. initView reads views bound in findViewById, and its videoInfo supplies
 * the IDs for every later request. Subscription state is kept in isSub, which subStatus sets from
 * the server and sub flips after each successful change. The bottom button goes through Click,
 * which asks for a password via PwdDialog before subscribing to a video that isn't public. Each
 * server call posts a tic from MD5Utils and updates the views from its callback.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.adapter.ZaiXianAdapter;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoInfo;
import cn.evnerex.com.midan.dialog.PwdDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.view.ListViewForScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class YGDetailActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Pane containers for the three tabs; onCheckedChanged hides all three and then shows only the
     * one for the checked tab.
     */
    private View view1, view2, view3;

    private RoundedImageView bz_img;
    private TextView bz_name;
    private TextView time_tv;
    private TextView begin_tv;
    private RatingBar ratingbar;
    private Button bottom;
    private RadioButton rb2;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private CommonAdapter<String> adapter;
    private CommonAdapter<DVideoInfo> adapter3;

    private PullToRefreshListView listView2;

    private ArrayList<String> data;

    private List<DVideoInfo> data3;

    private ListViewForScrollView lv_pic;

    /**
     * Set once in initView from the Intent; subStatus, sub, getDingYue and getData all read its ID
     * or uid, so it must be set before they run.
     */
    private VideoInfo videoInfo;//获取数据

    private ZaiXianAdapter adapter2;
    private PullToRefreshListView listView3;
    private ArrayList<LiveGroup.MemberInfo> data2;


    @Override
    public void findViewById() {
        // The layout must be inflated before the lookups below, or each findViewById would find
        // nothing.
        setContentView(R.layout.activity_ygdetail);
        bz_img = (RoundedImageView) findViewById(R.id.bz_img);
        bz_name = (TextView) findViewById(R.id.bz_name);
        time_tv = (TextView) findViewById(R.id.time_tv);
        begin_tv = (TextView) findViewById(R.id.begin_tv);
        ratingbar = (RatingBar) findViewById(R.id.ratingbar);
        bottom = (Button) findViewById(R.id.bottom);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg);
        // The first tab is checked before the listener is attached, so onCheckedChanged does not
        // fire for it; the first pane's visibility comes from the layout as inflated.
        radioGroup.check(R.id.rb1);
        radioGroup.setOnCheckedChangeListener(this);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
    }

    @Override
    public void initView() {
        // If the extra is missing this is null, and the next line fails on it.
        videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoInfo");

        imageLoader.displayImage(videoInfo.getUpic(), bz_img);
        bz_name.setText(videoInfo.getUname());
        time_tv.setText(videoInfo.getAgo());
        begin_tv.setText(videoInfo.getBeginTime());
        ratingbar.setRating(videoInfo.getUlevel());
        // Shows the count carried in the Intent until getDingYue replaces it with the server's
        // totalCount.
        rb2.setText("订阅人(" + videoInfo.getSubNum() + ")");

        // Capacity is num; for example num 10 and subNum 10 marks the video full. Only the text
        // changes: the button stays clickable.
        if (videoInfo.getNum() <= videoInfo.getSubNum()) {
            bottom.setText("订阅已满");
        }
        subStatus();
        initView1();
        initView2();
        initView3();
    }

    /**
     * False until subStatus gets status true, then flipped by sub after each successful change; it
     * picks the type sent by sub and the branch taken in Click.
     */
    private boolean isSub;

    /**
     * 获取订阅状态
     */
    private void subStatus() {
        // Errors are ignored here, so isSub stays false and the button keeps its earlier text.
        OkHttpUtils.post().url("https://sns.app.example/cgi-bin/sub_status")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", videoInfo.getID() + "")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(UserData response) {
                        if (response.isSuccess()) {
                            // optBoolean gives false when "status" is absent, which counts as not
                            // subscribed.
                            if (response.getJSONObject().optBoolean("status")) {
                                bottom.setText("取消订阅");
                                isSub = true;
                            } else {
                                if (videoInfo.getNum() <= videoInfo.getSubNum()) {
                                    bottom.setText("订阅已满");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 订阅
     */
    private void sub() {
        // Blocks a second tap while the request is pending; both callbacks make the button
        // clickable again.
        bottom.setClickable(false);
        PostFormBuilder post = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/sub")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", videoInfo.getID() + "")
                ;
        // Type "2" is sent while already subscribed and "1" otherwise, matching the button's
        // cancel or subscribe text.
        if (isSub) {
            post.addParams("type", "2");
        } else {
            post.addParams("type", "1");
        }
        post.build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        bottom.setClickable(true);
                    }

                    @Override
                    public void onResponse(UserData response) {
                        bottom.setClickable(true);
                        T.showShort(context, response.getMsg());
                        if (response.isSuccess()) {
                            // The state flips only on success. Page 1 of the subscriber list is
                            // then reloaded, so the list and the tab count reflect the change.
                            isSub = !isSub;
                            if (isSub) {
                                bottom.setText("取消订阅");
                            } else {
                                bottom.setText("订阅");
                            }
                            getDingYue(1);
                        }
                    }
                });
    }

    void initView1() {
        lv_pic = (ListViewForScrollView) findViewById(R.id.lv_pic);
        //视频介绍

        TextView intro_tv = (TextView) findViewById(R.id.intro_tv);
        intro_tv.setText(videoInfo.getIntro());

        // When the video has no image list the ListView is left without an adapter.
        data = videoInfo.getImageList();
        if (data != null) {
            lv_pic.setAdapter(adapter = new CommonAdapter<String>(context, data, R.layout.content_pic) {
                @Override
                public void convert(ViewHolder helper, String item) {
                    imageLoader.displayImage(item, (ImageView) helper.getView(R.id.pic));
                }
            });
        }
    }

    /**
     * Last page that loaded successfully; pull-up asks for the page after it.
     */
    private int pageNum_member = 1;

    /**
     * 订阅人列表
     */
    void initView2() {
        listView2 = (PullToRefreshListView) findViewById(R.id.lv2);
        data2 = new ArrayList<>();
        listView2.setAdapter(adapter2 = new ZaiXianAdapter(context, data2));
        listView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDingYue(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after page 2 has loaded, pulling up requests page 3.
                getDingYue(pageNum_member + 1);
            }
        });
        getDingYue(1);
    }

    /**
     * Loads one page of 15 subscribers. Page 1 replaces the list (pull-down, first load, after
     * sub), and any other page is appended.
     */
    private void getDingYue(final int pageNum) {
        OkHttpUtils.post().url("https://sns.app.example/cgi-bin/sub_member_list")
                .addParams("tic", MD5Utils.getTic())
                .addParams("vid", videoInfo.getID() + "")
                .addParams("pageNumber", pageNum + "")
                .addParams("pageSize", 15 + "")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        listView2.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(UserData response) {
                        listView2.onRefreshComplete();
                        if (response.isSuccess()) {
                            LiveGroup data = new Gson().fromJson(response.getJSONObject().toString(), LiveGroup.class);
                            if (pageNum == 1) {
                                data2.clear();
                            }
                            data2.addAll(data.getMemberList());
                            adapter2.notifyDataSetChanged();
                            // Updated only on success, so a failed load-more retries the same page
                            // next time.
                            pageNum_member = pageNum;
                            // The server's total replaces the count from the Intent.
                            rb2.setText("订阅人(" + response.getJSONObject().optInt("totalCount") + ")");
                            // Pull-up stays enabled only while more pages remain. With totalCount
                            // 40, page 2 gives 30 < 40 and keeps BOTH; page 3 gives 45 >= 40 and
                            // allows pull-down only. A total of 0 disables pull-up after page 1.
                            if (pageNum * 15 >= response.getJSONObject().optInt("totalCount")) {
                                listView2.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                listView2.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        } else {
                            T.showShort(context, response.getMsg());
                        }
                    }
                });
    }

    /**
     * 作品列表
     */
    void initView3() {

        listView3 = (PullToRefreshListView) findViewById(R.id.lv3);
        data3 = new ArrayList<>();
        // The works list has no paging: one request loads it all, and pull-down only refreshes it.
        listView3.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView3.setAdapter(adapter3 = new CommonAdapter<DVideoInfo>(context, data3, R.layout.content_dbsp_lv) {
            @Override
            public void convert(ViewHolder helper, final DVideoInfo item) {

                helper.setVisibility(R.id.title_vi);
                helper.setVisibility(R.id.top_line);
                helper.setVisibility(R.id.bottom_line);
                helper.setVisibility(R.id.bottom_vi);
                imageLoader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));
                RatingBar ratingBar = helper.getView(R.id.ratingbar);
                ratingBar.setRating(item.getUlevel());
                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.point, item.getPoint() + "");//积分
                helper.setText(R.id.content, item.getIntro());
                //标签
                helper.setText(R.id.lable, "标签：" + item.getLabel());

                View suoView = helper.getView(R.id.suo);
                // Works that aren't public show a lock, and the player starts only after PwdDialog
                // reports back. Both branches set a new click listener because rows are reused,
                // and a reused row must not keep the previous item's handler.
                if (!item.isPub()) {
                    suoView.setVisibility(View.VISIBLE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PwdDialog.getInstens(getSupportFragmentManager(), item.getID() + "", new ResponseListener<String>() {
                                @Override
                                public void response(String data) {
                                    Intent intent = new Intent(context, PlayerDActivity.class);
                                    intent.putExtra("vid", item.getID());
                                    startActivity(intent);
                                }
                            });
                        }
                    });
                } else {
                    suoView.setVisibility(View.GONE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PlayerDActivity.class);
                            intent.putExtra("vid", item.getID());
                            startActivity(intent);
                        }
                    });
                }
            }
        });
        listView3.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // getData always appends, so the list is cleared first; otherwise each refresh
                // would duplicate the works.
                data3.clear();
                adapter3.notifyDataSetChanged();
                getData();
            }
        });
        getData();
    }

    void getData() {
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/works")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", videoInfo.getUid())
                ;


        // Uses a raw string callback and parses the JSON by hand; "ret" equal to 1 marks success
        // and "data" holds the works array.
        postFormBuilder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView3.onRefreshComplete();
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    listView3.onRefreshComplete();
                    if (jsonObject.optInt("ret") == 1) {
                        List<DVideoInfo> list = new Gson()
                                .fromJson(jsonObject.optJSONArray("data").toString(),
                                        new TypeToken<List<DVideoInfo>>() {
                                        }.getType());
                        // Appends to whatever is in data3, which is empty on the first load and
                        // after the refresh listener clears it.
                        data3.addAll(list);
                        adapter3.notifyDataSetChanged();
                    } else {
                        // On failure the server's "msg" is shown and the list keeps its current
                        // rows.
                        T.showShort(context, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Hiding every pane first leaves exactly one visible for the three known tab IDs.
        viewHide();
        switch (checkedId) {
            case R.id.rb1:
                view1.setVisibility(View.VISIBLE);
                break;
            case R.id.rb2:
                view2.setVisibility(View.VISIBLE);
                break;
            case R.id.rb3:
                view3.setVisibility(View.VISIBLE);
                break;

        }
    }

    void viewHide() {
        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
        view3.setVisibility(View.GONE);
    }

    @Override
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.menu:
                MenuPop.getInstans(context,v.findViewById(R.id.menu));
                break;
            case R.id.bottom://订阅
                // Unsubscribing never asks for a password. Subscribing to a video that isn't
                // public calls sub only from the PwdDialog listener.
                if (!isSub) {
                    if (videoInfo.isPub()) {
                        sub();
                    } else {
                        PwdDialog.getInstens(getSupportFragmentManager(), videoInfo.getID() + "", new ResponseListener<String>() {
                            @Override
                            public void response(String data) {
                                sub();
                            }
                        });
                    }
                    // Returns so that sub is not also called directly below after the dialog path.
                    return;
                }
                // Reached only when isSub is true, which makes sub send the unsubscribe type.
                sub();
                break;
        }
    }
}
