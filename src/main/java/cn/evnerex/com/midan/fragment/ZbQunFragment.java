/*
 * Lists a live group's pending join requests or its members, fetched from the server in pages of
 * 15, with pull-down to reload and pull-up for the next page. initView reads vid and type from the
 * arguments and loads page 1. In request mode each row gets an approve button, and a successful
 * approval reloads page 1. setType switches the mode and restarts from an empty list. The
 * inflater, context, loader and dialog helpers are inherited from Basefragment.
 */
package cn.evnerex.com.midan.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 直播群管理：type 1 入群申请列表（可通过），type 2 群成员列表
 */
public class ZbQunFragment extends Basefragment {
    private PullToRefreshListView listView;
    private List<LiveGroup.MemberInfo> data;
    private CommonAdapter<LiveGroup.MemberInfo> adapter;
    private String vid;
    private int type = 1;//1:申请列表 2:成员列表
    /**
     * The last page loaded successfully; pull-up asks for pageNumber + 1, and only a successful
     * response advances it.
     */
    private int pageNumber = 1;

    @Override
    protected void findViewById() {
        v = inflater.inflate(R.layout.fragment_zbqun, null);
        listView = (PullToRefreshListView) v.findViewById(R.id.lv);
    }

    @Override
    protected void initView() {
        // Arguments are required here: without them getArguments() is null and this throws.
        vid = getArguments().getString("vid");
        type = getArguments().getInt("type", 1);
        data = new ArrayList<>();
        listView.setAdapter(adapter = new CommonAdapter<LiveGroup.MemberInfo>(context, data, R.layout.item_zbqun) {
            @Override
            public void convert(ViewHolder helper, final LiveGroup.MemberInfo item) {
                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.upic_img));
                helper.setText(R.id.uname_tv, item.getUname());
                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ulevel_rb);
                // Cleared first, so level icons from an earlier binding of this view do not pile
                // up; one icon view is added per entry in the level list.
                ratingBar.removeAllViews();
                if (item.getLevelList() != null && item.getLevelList().size() > 0) {
                    for (String level : item.getLevelList()) {
                        LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                        ratingBar.addView(level_ll);
                    }
                }
                Button agreeBtn = (Button) helper.getView(R.id.agree_btn);
                // The button and its listener are reset in both branches, so a row bound in one
                // mode carries nothing over to the other.
                if (type == 1) {
                    agreeBtn.setVisibility(View.VISIBLE);
                    agreeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            agree(item);
                        }
                    });
                } else {
                    agreeBtn.setVisibility(View.GONE);
                    agreeBtn.setOnClickListener(null);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 1, which replaces the list on success.
                getData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(pageNumber + 1);
            }
        });
        getData(1);
    }

    /**
     * 切换显示申请列表(1)或成员列表(2)
     */
    public void setType(int type) {
        // While adapter is null only the type is stored, and initView later overwrites it from the
        // arguments.
        this.type = type;
        if (adapter != null) {
            // Cleared at once, so rows of the old mode never show while page 1 of the new mode
            // loads.
            data.clear();
            adapter.notifyDataSetChanged();
            getData(1);
        }
    }

    /**
     * 获取申请列表或成员列表
     *
     * @param pageNum 页码
     */
    private void getData(final int pageNum) {
        // Snapshot of the mode this request belongs to, checked again when the response arrives.
        final int requestType = type;
        String url;
        if (requestType == 1) {
            url = "https://sns.videohost.example/cgi-bin/livegroup_check";
        } else {
            url = "https://sns.videohost.example/cgi-bin/livegroup_member_list";
        }
        PostFormBuilder builder = OkHttpUtils.post().url(url)
                .addParams("tic", MD5Utils.getTic());
        if (requestType == 1) {
            // Only the request list sends the current user's id.
            builder.addParams("userId", MiDanApp.uid);
        }
        builder.addParams("vid", vid)
                .addParams("pageNumber", pageNum + "")
                .addParams("pageSize", "15")
                .addParams("nicheng", "")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView.onRefreshComplete();
                if (getActivity() != null) {
                    T.showShort(context, getString(R.string.net_err) + e.getMessage());
                }
            }

            @Override
            public void onResponse(UserData response) {
                listView.onRefreshComplete();
                // A late answer for a mode that has since changed is ignored; for example, after
                // switching from 1 to 2, a pending request for mode 1 no longer touches the list.
                if (requestType != type) {
                    return;
                }
                if (response.isSuccess()) {
                    LiveGroup liveGroup = new Gson().fromJson(response.getJSONObject().toString(), LiveGroup.class);
                    // Page 1 replaces the list, and later pages append to it.
                    if (pageNum == 1) {
                        data.clear();
                    }
                    if (liveGroup.getMemberList() != null) {
                        data.addAll(liveGroup.getMemberList());
                    }
                    adapter.notifyDataSetChanged();
                    // pageNumber moves only on success, so a failed pull-up asks for the same page
                    // next time.
                    pageNumber = pageNum;
                    // There are no more pages once the rows requested so far cover the total. With
                    // a total of 40, page 2 gives 30 < 40, so both pulls stay on; page 3 gives 45
                    // >= 40, so only pull-down remains.
                    if (pageNum * 15 >= liveGroup.getTotalCount()) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                } else {
                    T.showShort(context, response.getMsg());
                }
            }
        });
    }

    /**
     * 通过入群申请
     */
    private void agree(LiveGroup.MemberInfo item) {
        // The progress dialog opens with an empty message, and dialogCancle closes it in both
        // callbacks.
        dialogShow("");
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/livegroup_agree")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("userId", item.getUserid())
                .addParams("vid", vid)
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                dialogCancle();
                if (getActivity() != null) {
                    T.showShort(context, getString(R.string.net_err) + e.getMessage());
                }
            }

            @Override
            public void onResponse(UserData response) {
                dialogCancle();
                T.showShort(context, response.getMsg());
                if (response.isSuccess()) {
                    // On success the request list reloads from page 1 to reflect the approval.
                    getData(1);
                }
            }
        });
    }
}
