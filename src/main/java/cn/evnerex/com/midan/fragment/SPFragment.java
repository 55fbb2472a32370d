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

/**
 * Paged video list from video_index with pull-down to reload and pull-up to load more. pageNumber
 * is shared by the refresh listeners and the response callback: it moves forward before a request
 * and moves back when one fails. Rows show user and cover images, level icons, text fields and a
 * lock badge for non-public items, and tapping a row opens YGDetailActivity with the VideoInfo as
 * an extra. btn2 and btn3 open other list screens, while btn1 and menu do nothing.
 */
public class SPFragment extends Basefragment implements View.OnClickListener {

    private PullToRefreshListView  pullToRefreshListView;
    private CommonAdapter<VideoInfo> adapter;
    private List<VideoInfo> data;
    /**
     * One-based page index sent as "pageNumber"; initData reads it when the request is built.
     */
    private int pageNumber=1;

    @Override
    protected void findViewById() {
        v = inflater.inflate(R.layout.fragment_sp,null);
    }

    @Override
    protected void initView() {
        pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.lv);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
        v.findViewById(R.id.btn3).setOnClickListener(this);
        v.findViewById(R.id.menu).setOnClickListener(this);
        data=new ArrayList<>();
        pullToRefreshListView.setAdapter(adapter=new CommonAdapter<VideoInfo>(context,data,R.layout.content_yg_lv) {
            @Override
            public void convert(ViewHolder helper,final VideoInfo item) {
                loader.displayImage(item.getUpic(),(ImageView)helper.getView(R.id.userImg));
                loader.displayImage(item.getCover(),(ImageView)helper.getView(R.id.video_img));
                final LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Rows are recycled, so the icons from a previously bound item are removed before
                // this item's levels are added.
                ratingBar.removeAllViews();
                for (String level : item.getLevelList()) {
                    ratingBar.addView(PublicUtils.createLevelImage(context, level));
                }
                helper.setText(R.id.userName,item.getUname());
                helper.setText(R.id.kb_time,item.getBeginTime());
                helper.setText(R.id.dy_count,item.getSubNum()+"\u8ba2\u9605");
                helper.setText(R.id.title,item.getTitle());
                helper.setText(R.id.content,item.getIntro());
                helper.setText(R.id.bq,"\u6807\u7b7e\uff1a"+item.getLabel());
                View suoView = helper.getView(R.id.suo);
                // Both branches set visibility because a recycled row may still carry the badge
                // state of another item.
                if (!item.isPub()){
                    suoView.setVisibility(View.VISIBLE);
                }else{
                    suoView.setVisibility(View.GONE);
                }
                // A new listener is attached at each bind so the click captures the item now shown
                // in the row.
                helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goTo(item);
                    }
                });
            }
        });
        // Starts with both directions enabled; each successful response narrows or restores this
        // from totalCount.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resets to the first page and empties the list before the request, so the results
                // replace the old rows instead of being appended.
                pageNumber=1;
                data.clear();
                adapter.notifyDataSetChanged();
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber++;
                initData();
            }
        });
        // The request is asynchronous; the loading dialog shown here is closed by dialogCancle in
        // either callback.
        initData();
        dialogShow("");

    }

    private void goTo(VideoInfo item) {
        Intent intent=new Intent(getActivity(),YGDetailActivity.class);
        intent.putExtra("VideoInfo",item);
        startActivity(intent);
    }

    void initData() {
        OkHttpUtils.post()
                .url("https://api.service.example/cgi-bin/video_index")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pageNumber",pageNumber+"")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Ends the refresh animation and the loading dialog, then steps pageNumber
                        // back so the next pull-up asks for the same page again; page 1 is never
                        // reduced.
                        pullToRefreshListView.onRefreshComplete();
                        dialogCancle();
                        if (pageNumber>1) pageNumber--;
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        pullToRefreshListView.onRefreshComplete();
                        dialogCancle();
                        if (response.isSuccess()){
                            try {
                                // A missing "dataList" throws JSONException, which is only
                                // printed, so the list and pageNumber stay as they are.
                                String videoList = response.getJSONObject().getString("dataList");
                                Gson gson=new Gson();
                                List<VideoInfo> videoInfoList = gson.fromJson(videoList, new TypeToken<List<VideoInfo>>(){}.getType());
                                data.addAll(videoInfoList);
                                adapter.notifyDataSetChanged();
                                // Treats 15 items as one page. With totalCount 40, page 2 gives 30
                                // < 40 and keeps BOTH; page 3 gives 45 ≥ 40 and allows only
                                // pull-down. The items are added before getInt runs, so a missing
                                // totalCount leaves them shown with the mode unchanged.
                                if (pageNumber*15>=response.getJSONObject().getInt("totalCount")){
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }else{
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if (pageNumber>1){
                            pageNumber--;
                        }
                    }
                });
    }


    @Override
    public void onClick(View v) {
        // btn1 is registered as a listener but has no case here, so its clicks, like those on
        // menu, have no effect.
        switch(v.getId()){
            case R.id.btn2:
                startToClass(ZBlistActivity.class);
                break;
            case R.id.btn3:
                startToClass(YGlistActivity.class);
                break;
            case R.id.menu:
                break;
        }
    }
}
