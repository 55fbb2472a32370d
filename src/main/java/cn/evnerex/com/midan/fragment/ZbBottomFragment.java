/*
 * Builds the lower panel of a video screen with four tabs chosen by a radio group: comments, an
 * online member list, an introduction with the cover picture, and a list of the owner's other
 * videos. initView reads the VideoDetail passed in the arguments. Each tab's initViewN method sets
 * up its adapter and refresh listener, then fetches its first page over HTTP POST with
 * OkHttpUtils, parses the reply with Gson and appends it to the list behind the adapter. The
 * comment and online lists load 15 items per page and turn off pull-up loading once the total
 * count is reached. onCheckedChanged hides every panel, shows the chosen one and reloads comments
 * or online members; the send button posts a comment and reloads the comment list from page one.
 */
package cn.evnerex.com.midan.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.finalteam.galleryfinal.utils.StringUtils;
import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.activity.PlayerDActivity;
import cn.evnerex.com.midan.activity.PlayerZActivity;
import cn.evnerex.com.midan.activity.ZBYGDetailActivity;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.adapter.ZaiXianAdapter;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.PingLun;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoDetail;
import cn.evnerex.com.midan.dialog.PwdDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.ToolKit;
import cn.evnerex.com.midan.view.ListViewForScrollView;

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

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for tab changes and for the comment send button, so onCheckedChanged
 * and onClick each choose their action by view id.
 */
public class ZbBottomFragment extends Basefragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private RadioGroup radioGroup;
    private RadioButton rb1, rb2, rb3, rb4;
    private View view1, view2, view3, view4;
    private ListViewForScrollView lv_pic;
    private PullToRefreshListView listView1;
    private PullToRefreshListView listView2;
    private PullToRefreshListView listView3;
    private ImageLoader loader;
    private ArrayList<String> data;
    private List<DVideoInfo> data3;
    private Button sendCommentBtn;
    private CommonAdapter<String> adapter;
    private ArrayList<LiveGroup.MemberInfo> data2;
    private ZaiXianAdapter adapter2;
    private VideoDetail videoDetail;
    private List<PingLun> data1;
    private CommonAdapter<PingLun> adapter1;
    private CommonAdapter<DVideoInfo> adapter3;
    /**
     * Page last requested for comments; pull-up increments it before the request, while pull-down,
     * selecting the tab and sending a comment reset it to 1.
     */
    private int pageNumber1 = 1;//评论页码
    /**
     * Page of the online list last loaded successfully; only getZaiXian's success branch sets it,
     * so a failed pull-up asks for the same next page again.
     */
    private int pageNum_member = 1;//在线页码

    @Override
    protected void findViewById() {
        // Inflates the layout without a parent into v, which every later view lookup reads from,
        // including sendComment, so this must run before initView.
        v = LayoutInflater.from(context).inflate(R.layout.fragment_zbbottom, null);
        loader = ImageLoader.getInstance();
        listView1 = (PullToRefreshListView) v.findViewById(R.id.lv1);
        listView2 = (PullToRefreshListView) v.findViewById(R.id.lv2);
        listView3 = (PullToRefreshListView) v.findViewById(R.id.lv3);
        view1 = v.findViewById(R.id.view1);
        view2 = v.findViewById(R.id.view2);
        view3 = v.findViewById(R.id.view3);
        view4 = v.findViewById(R.id.view4);
        rb1 = (RadioButton) v.findViewById(R.id.rb1);
        rb2 = (RadioButton) v.findViewById(R.id.rb2);
        rb3 = (RadioButton) v.findViewById(R.id.rb3);
        rb4 = (RadioButton) v.findViewById(R.id.rb4);
        radioGroup = (RadioGroup) v.findViewById(R.id.rg1);
        sendCommentBtn = (Button) v.findViewById(R.id.commit);
        sendCommentBtn.setOnClickListener(this);

    }

    @Override
    protected void initView() {
        // Checking rb1 before attaching the listener keeps this first check from calling
        // onCheckedChanged, which would call data1.clear() before initView1 has created data1.
        radioGroup.check(R.id.rb1);
        radioGroup.setOnCheckedChangeListener(this);
        // The arguments must hold a VideoDetail under videoDetail; every request below reads its
        // vid or uid from it.
        videoDetail = (VideoDetail) getArguments().getSerializable("videoDetail");
        // When isShow is false the online tab is hidden and initView2 never runs, so data2 and
        // adapter2 stay null, and getZaiXian is reached only when isShow is true.
        if (!getArguments().getBoolean("isShow")) {
            rb2.setVisibility(View.GONE);
        } else {
            initView2();
        }

        // Shows the count carried by VideoDetail until the first comment reply replaces it with
        // totalCount.
        rb1.setText("评论(" + videoDetail.getCommentNum() + ")");
        initView1();
        initView3();
        initView4();
    }

    public void initView1() {

        data1 = new ArrayList<>();
        // The adapter holds data1 itself, so the later addAll and clear calls, each followed by
        // notifyDataSetChanged, are what update the visible rows.
        listView1.setAdapter(adapter1 = new CommonAdapter<PingLun>(context, data1, R.layout.content_pinglun_lv) {
            @Override
            public void convert(ViewHolder helper, PingLun item) {
                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.image));

                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Row views are reused, so level images left from a previous comment must be
                // removed before this comment's images are added.
                ratingBar.removeAllViews();

                if (item.getLevelList() != null && item.getLevelList().size() > 0) {
                    for (String level : item.getLevelList()) {
                        LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                        ratingBar.addView(level_ll);
                    }
                }
                helper.setText(R.id.user_name, item.getUname());
                helper.setText(R.id.time, item.getAgo());

                TextView contentTv = (TextView) helper.getView(R.id.content);
                String content = item.getContent();
                if (content == null) {
                    content = "";
                }
                // A non-zero point replaces the text: point 5 shows the point view reading 5 and
                // hides the content, while point 0 shows the content, with a null content shown as
                // empty.
                if (item.getPoint() != 0) {
                    contentTv.setVisibility(View.GONE);
                    helper.getView(R.id.point_vi).setVisibility(View.VISIBLE);
                    helper.setText(R.id.point_tv, "" + item.getPoint());
                } else {
                    helper.getView(R.id.point_vi).setVisibility(View.GONE);
                    contentTv.setVisibility(View.VISIBLE);
                    contentTv.setText(content);
                }
            }
        });
        listView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 and empties the list first, so the reply replaces
                // the list instead of extending it.
                pageNumber1 = 1;
                data1.clear();
                initData1();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the following page, and the reply is appended to the rows
                // already shown.
                pageNumber1++;
                initData1();
            }
        });
        initData1();
    }

    public void initData1() {
        // Posts tic, the video's vid and pageNumber1; the reply is read from the commentList and
        // totalCount fields of the JSON object inside UserData.
        OkHttpUtils.post().url("https://sns.service.example/cgi-bin/comment_video_list")
                .addParams("tic", MD5Utils.getTic())
                .addParams("vid", videoDetail.getVid() + "")
                .addParams("pageNumber", pageNumber1 + "")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // The refresh indicator is ended on both error and response so the list
                        // does not stay in its loading state.
                        listView1.onRefreshComplete();
                        T.showShort(context, context.getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        listView1.onRefreshComplete();
                        if (response.isSuccess()) {
                            try {
                                // 设置数据源
                                String commentList = response.getJSONObject().getString("commentList");
                                List<PingLun> pingLunList = new Gson().fromJson(commentList, new TypeToken<List<PingLun>>() {
                                }.getType());
                                data1.addAll(pingLunList);
                                adapter1.notifyDataSetChanged();
                                rb1.setText("评论(" + response.getJSONObject().getInt("totalCount") + ")");
                                // Assumes 15 comments per page: with totalCount 40, page 2 gives
                                // 30 and keeps both pull directions, while page 3 gives 45 and
                                // leaves only pull-down, which stops further pull-up loading.
                                if (pageNumber1 * 15 >= response.getJSONObject().getInt("totalCount")) {
                                    listView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    listView1.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } catch (JSONException e) {
                                // A reply without commentList or totalCount only logs here; rows
                                // added before the failing read stay in the list.
                                e.printStackTrace();
                            }
                        } else {
                            T.showShort(context, response.getMsg());
                        }
                    }
                });

    }

    /**
     * Sets up the online member tab: pull-down reloads page 1, and pull-up asks for the page after
     * the last one that loaded successfully.
     */
    void initView2() {
        data2 = new ArrayList<>();

        listView2.setAdapter(adapter2 = new ZaiXianAdapter(context, data2));
        listView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getZaiXian(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getZaiXian(pageNum_member + 1);
            }
        });
        initData2();
    }

    void initData2() {
        getZaiXian(1);
    }

    /**
     * 获取在线列表
     *
     * @param pageNum 页码
     */
    private void getZaiXian(final int pageNum) {
        // Requests the given page with a fixed pageSize of 15 and an empty nicheng; pageNum is
        // final so the callback can compare it and record it once the reply arrives.
        OkHttpUtils.post()
                .url("https://sns.service.example/cgi-bin/broad_cast_online")
                .addParams("tic", MD5Utils.getTic())
                .addParams("vid", videoDetail.getVid() + "")
                .addParams("pageNumber", pageNum + "")
                .addParams("pageSize", "15")
                .addParams("nicheng", "")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView2.onRefreshComplete();
            }

            @Override
            public void onResponse(UserData response) {
                listView2.onRefreshComplete();
                if (response.isSuccess()) {
                    // 设置数据源
                    LiveGroup liveGroup = new Gson().fromJson(response.getJSONObject().toString(), LiveGroup.class);
                    rb2.setText("在线(" + liveGroup.getTotalCount() + ")");
                    // Page 1 clears the old members only after a successful reply, so a failed
                    // reload leaves the previous list on screen.
                    if (pageNum == 1) {
                        data2.clear();
                    }
                    data2.addAll(liveGroup.getMemberList());
                    adapter2.notifyDataSetChanged();
                    pageNum_member = pageNum;
                    // Uses the same 15-per-page end test as the comment list: page 2 with 25
                    // members gives 30 >= 25, so pull-up is turned off.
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
     * Fills the introduction tab with the video's intro text and a one-item picture list holding
     * its cover image.
     */
    void initView3() {
        lv_pic = (ListViewForScrollView) v.findViewById(R.id.lv_pic);
        TextView intro_tv = (TextView) v.findViewById(R.id.intro_tv);
        intro_tv.setText(videoDetail.getIntro());

        data = new ArrayList<String>();
        data.add(videoDetail.getCover());
        if (data != null) {

            adapter = new CommonAdapter<String>(context, data, R.layout.content_pic) {

                @Override
                public void convert(ViewHolder helper, String item) {
                    loader.displayImage(item, (ImageView) helper
                            .getView(R.id.pic));
                }
            };
            lv_pic.setAdapter(adapter);
            lv_pic
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                        }
                    });
        }
    }

    /**
     * Lists the videos of the video's owner; only pull-down is enabled because getData fetches the
     * whole list in one request.
     */
    void initView4() {
        data3 = new ArrayList<>();
        listView3.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView3.setAdapter(adapter3 = new CommonAdapter<DVideoInfo>(context, data3, R.layout.content_dbsp_lv) {

            @Override
            public void convert(ViewHolder helper, final DVideoInfo item) {
                helper.setVisibility(R.id.title_vi);
                helper.setVisibility(R.id.top_line);
                helper.setVisibility(R.id.bottom_line);
                helper.setVisibility(R.id.bottom_vi);
                helper.getView(R.id.bottom_vi).setVisibility(View.GONE);
                loader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));
                RatingBar ratingBar = (RatingBar) helper.getView(R.id.ratingbar);
                ratingBar.setRating(item.getUlevel());
                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.point, "" + item.getPoint());
                helper.setText(R.id.content, item.getIntro());
                helper.getView(R.id.lable).setVisibility(View.GONE);
                helper.setText(R.id.lable, "标签：" + item.getLabel());

                final View suoView = helper.getView(R.id.suo);
                // A video is locked unless it is public or the logged-in uid matches its owner:
                // with uid "12" and item uid 12, "" + 12 equals "12" and the row opens directly,
                // while an empty uid always locks a non-public video.
                if (!item.isPub() && (TextUtils.isEmpty(MiDanApp.uid) || !MiDanApp.uid.equals("" + item.getUid()))) {
                    // 加密视频，需输入密码后才能观看
                    suoView.setVisibility(View.VISIBLE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the video id to the password dialog; the row opens the video
                            // only from the dialog's response callback.
                            PwdDialog.getInstens(getActivity().getSupportFragmentManager(), "" + item.getId(), new ResponseListener<String>() {
                                @Override
                                public void response(String data) {
                                    goTo(item);
                                }
                            });
                        }
                    });

                } else {
                    suoView.setVisibility(View.GONE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goTo(item);
                        }
                    });
                }
            }
        });
        // The first load runs right after the adapter is set, before the refresh listener is
        // attached.
        getData();

        listView3.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refresh clears the list before requesting, because getData only appends.
                data3.clear();
                getData();
            }
        });
    }

    /**
     * Picks the screen by status: status 0 opens PlayerDActivity. Any other status needs a
     * logged-in uid and opens ZBYGDetailActivity for the owner or PlayerZActivity for anyone else;
     * without a uid nothing opens.
     */
    private void goTo(final DVideoInfo item) {
        // Copies id into ID, which is the value both players receive as vid.
        item.setID(item.getId());
        if (item.getStatus() == 0) {
            // 普通
            Intent intent = new Intent(context,
                    PlayerDActivity.class);
            intent.putExtra("vid", item.getID());
            startActivity(intent);
        } else {
            if (!StringUtils.isEmpty(MiDanApp.uid)) {
                if (MiDanApp.uid.equals(item.getUid())) {
                    // 主播详情
                    Intent intent = new Intent(getActivity(),
                            ZBYGDetailActivity.class);
                    intent.putExtra("VideoInfo", item);
                    startActivity(intent);
                } else {// 观众播放
                    Intent intent = new Intent(context,
                            PlayerZActivity.class);
                    intent.putExtra("vid", item.getID());
                    intent.putExtra("isEnd", item.getStatus() == 0);
                    intent.putExtra("isUpFeature", item.getUpFeature() == 1);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Fetches the videos of the owner whose uid is in videoDetail, with no page parameter, and
     * appends them to data3.
     */
    void getData() {
        PostFormBuilder builder = OkHttpUtils
                .post()
                .url("https://sns.service.example/cgi-bin/works")
                .addParams("tic", MD5Utils
                        .getTic()).addParams("uid",
                        videoDetail.getUid());

        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView3.onRefreshComplete();
                T.showShort(context, context.getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    listView3.onRefreshComplete();
                    // A ret of 1 marks success, and the videos are then parsed from the data
                    // array; any other value shows the msg field.
                    if (jsonObject.optInt("ret") == 1) {

                        List<DVideoInfo> videoInfoList = new Gson().fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<DVideoInfo>>() {
                        }.getType());
                        data3.addAll(videoInfoList);
                        adapter3.notifyDataSetChanged();
                    } else {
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
        viewHide();
        switch (checkedId) {
            case R.id.rb1:
                view1.setVisibility(View.VISIBLE);
                pageNumber1 = 1;
                data1.clear();
                initData1();
                break;
            case R.id.rb2:
                view2.setVisibility(View.VISIBLE);
                initData2();
                break;
            case R.id.rb3:
                view3.setVisibility(View.VISIBLE);
                break;
            case R.id.rb4:
                view4.setVisibility(View.VISIBLE);
                break;
        }
    }

    void viewHide() {
        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
        view3.setVisibility(View.GONE);
        view4.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                sendComment();
                break;
        }
    }

    void sendComment() {
        // Reads the edit box inside v; trimming makes a comment of only spaces count as empty, so
        // it is not sent.
        String content = ((EditText) v.findViewById(R.id.edit_pl)).getText().toString().trim();
        if (content.equals("")) {
            T.showShort(context, "请输入评论内容");
        } else {
            // Posts the logged-in uid together with the video's vid and the trimmed content.
            OkHttpUtils.post().url("https://sns.service.example/cgi-bin/comment_video_pub")
                    .addParams("tic", MD5Utils.getTic())
                    .addParams("uid", MiDanApp.uid)
                    .addParams("vid", videoDetail.getVid() + "")
                    .addParams("content", content)
                    .build()
                    .execute(new UserDataCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            T.showShort(context, e.getMessage());
                        }

                        @Override
                        public void onResponse(UserData response) {
                            if (!response.isSuccess()) {
                                T.showShort(context, response.getMsg());
                                return;
                            }
                            ((EditText) v.findViewById(R.id.edit_pl)).setText("");
                            KeyBoardUtils.closeKeybord(((EditText) v.findViewById(R.id.edit_pl)), context);
                            pageNumber1 = 1;
                            data1.clear();
                            initData1();
                            // Makes two ToolKit.point calls, the second one with the video owner's
                            // uid.
                            ToolKit.point("5");
                            ToolKit.point("2",videoDetail.getUid());
                        }
                    });
        }
    }
}
