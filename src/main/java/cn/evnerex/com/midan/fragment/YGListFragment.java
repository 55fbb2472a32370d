/*
 * Shows a paged list of video entries loaded by POST requests, with pull-down to reload from the
 * first page and pull-up to append the next page. The refresh listener and the network callback
 * share the page counter and the item list: the listener sets the page and calls initData, and the
 * callback appends the parsed items, then narrows or widens the pull mode from the reported total.
 * Tapping a row opens its detail screen with the item attached, and two of the buttons open other
 * list screens.
 */
package cn.evnerex.com.midan.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.activity.YGDetailActivity;
import cn.evnerex.com.midan.activity.YGlistActivity;
import cn.evnerex.com.midan.activity.ZBlistActivity;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoInfo;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.logger.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;

public class YGListFragment extends Basefragment implements View.OnClickListener {

    private PullToRefreshListView pullToRefreshListView;
    private CommonAdapter<VideoInfo> adapter;
    private List<VideoInfo> data;
    /**
     * One-based page counter: reset to 1 by pull-down, raised by pull-up, and lowered again after
     * a failed load, but never below 1.
     */
    private int pageNumber = 1;

    @Override
    protected void findViewById() {
        // The inflated root is kept in v, which initView searches for every child view.
        v = inflater.inflate(R.layout.fragment_sp, null);
    }

    @Override
    protected void initView() {
        pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.lv);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
        v.findViewById(R.id.btn3).setOnClickListener(this);
        v.findViewById(R.id.menu).setOnClickListener(this);
        data = new ArrayList<>();
        pullToRefreshListView.setAdapter(adapter = new CommonAdapter<VideoInfo>(context, data, R.layout.content_yg_lv) {
            @Override
            public void convert(ViewHolder helper, final VideoInfo item) {
                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.userImg));
                loader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));
                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Row views can be reused for another item, so the old level images are removed
                // first; otherwise each rebind would add more images to the previous ones.
                ratingBar.removeAllViews();
                for (String level : item.getLevelList()) {
                    ratingBar.addView(PublicUtils.createLevelImage(context, level));
                }
                helper.setText(R.id.userName, item.getUname());
                helper.setText(R.id.kb_time,item.getBeginTime());
                helper.setText(R.id.dy_count, item.getSubNum() + "订阅");
                helper.setText(R.id.title,item.getTitle());
                helper.setText(R.id.content, item.getIntro());
                helper.setText(R.id.bq, "标签：" + item.getLabel());
                View suoView = helper.getView(R.id.suo);
                // The marker view is shown only for items whose isPub() is false.
                if (!item.isPub()) {
                    suoView.setVisibility(View.VISIBLE);
                } else {
                    suoView.setVisibility(View.GONE);
                }
                // The listener is set again on every bind so that a reused row opens the item it
                // now shows, not the one it first showed.
                helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goTo(item);
                    }
                });
            }
        });
        // Both pull directions start enabled; after each successful load the callback narrows this
        // to pull-down only once the last page is reached.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is emptied and the adapter notified before the request, so page 1 is
                // appended to an empty list and the old rows disappear at once.
                pageNumber = 1;
                data.clear();
                adapter.notifyDataSetChanged();
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request, so initData asks for the next page and
                // appends it; if that fails, initData steps the page back.
                pageNumber++;
                initData();
            }
        });
        // The first load starts here; the dialog shown next is closed by dialogCancle in both the
        // error and the response callback.
        initData();
        dialogShow("");
    }

    private void goTo(VideoInfo item) {
        Intent intent = new Intent(getActivity(), YGDetailActivity.class);
        // The item travels as an Intent extra, so VideoInfo must be Serializable or Parcelable for
        // this putExtra overload to accept it.
        intent.putExtra("VideoInfo", item);
        startActivity(intent);
    }

    void initData() {
        OkHttpUtils.post()
                .url("https://api.example/cgi-bin/video_index")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pageNumber", pageNumber + "")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // The refresh indicator is ended on failure as well, so the list can be
                        // pulled again.
                        pullToRefreshListView.onRefreshComplete();
                        dialogCancle();
                        // The counter goes back only above 1, so it stays on the first page even
                        // if that page fails.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        pullToRefreshListView.onRefreshComplete();
                        dialogCancle();
                        // On a non-success response the list and the pull mode are left unchanged,
                        // and a page that failed to load is asked for again by the next pull-up.
                        if (response.isSuccess()) {
                            try {
                                // The dataList field holds a JSON array of entries, which Gson
                                // turns into VideoInfo objects to append after the rows already
                                // shown.
                                String videoList = response.getJSONObject().getString("dataList");
                                List<VideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<VideoInfo>>() {
                                }.getType());
                                data.addAll(videoInfoList);
                                adapter.notifyDataSetChanged();
                                // This assumes 15 entries per page: with totalCount 40, page 2
                                // gives 30 < 40 and both pulls stay on; page 3 gives 45 >= 40 and
                                // pull-up is turned off.
                                if (pageNumber * 15 >= response.getJSONObject().getInt("totalCount")) {
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (pageNumber > 1) {
                            pageNumber--;
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // btn1 and menu also report here but match no case, so clicking them does nothing in this
        // method.
        switch (v.getId()) {
            case R.id.btn2:
                startToClass(ZBlistActivity.class);
                break;
            case R.id.btn3:
                startToClass(YGlistActivity.class);
                break;
        }
    }
}
