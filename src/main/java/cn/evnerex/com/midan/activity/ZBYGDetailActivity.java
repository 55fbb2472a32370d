/*
 * Shows one item opened from the list: poster, level badges, timing, title, intro and cover, plus
 * a func_btn that opens ZhiBoActivity for the item's owner. The item arrives in the intent under
 * "VideoInfo" as either a VideoInfo or a DVideoInfo. Each resume fetches a VideoDetail by the
 * item's id and re-runs initView, which then renders the server copy instead of the intent object.
 * The activity registers with EventBus in findViewById, closes itself when a ZhiBoJieShuEvent
 * arrives, and unregisters in onDestroy.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoDetail;
import cn.evnerex.com.midan.bean.VideoInfo;
import cn.evnerex.com.midan.bean.ZhiBoJieShuEvent;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

public class ZBYGDetailActivity extends BaseActivity {

    private RoundedImageView bz_img;
    private TextView bz_name;
    private TextView time_tv;
    private TextView begin_tv;
    private LinearLayout ratingbar;
    private ImageView iv_cover;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private VideoInfo videoInfo;
    private VideoDetail videoDetail;
    private DVideoInfo dVideoInfo;

    @Override
    public void findViewById() {
        setContentView(R.layout.activity_zbygdetail);
        // Paired with the unregister in onDestroy; without it the bus would keep delivering events
        // to this activity after it is destroyed.
        EventBus.getDefault().register(this);
        bz_img = (RoundedImageView) findViewById(R.id.bz_img);
        bz_name = (TextView) findViewById(R.id.bz_name);
        time_tv = (TextView) findViewById(R.id.time_tv);
        begin_tv = (TextView) findViewById(R.id.begin_tv);
        ratingbar = (LinearLayout) findViewById(R.id.ratingbar);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
    }

    /**
     * EventBus calls this on the main thread for each ZhiBoJieShuEvent posted while this activity
     * is registered, closing the page.
     */
    public void onEventMainThread(ZhiBoJieShuEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initView() {

        // The extra is first cast to VideoInfo; if that cast throws, it is read again as
        // DVideoInfo, so at most one of the two fields is set by this step.
        try {
            videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoInfo");
        } catch (Exception e) {
            dVideoInfo = (DVideoInfo) getIntent().getSerializableExtra("VideoInfo");
        }
        // videoDetail stays null until getVedioDetail succeeds, so the first render uses the
        // intent object and later renders use the server copy.
        if (videoDetail != null) {
            imageLoader.displayImage(videoDetail.getUpic(), bz_img);
            bz_name.setText(videoDetail.getUname());
            time_tv.setText(videoDetail.getAgo());
            begin_tv.setText(videoDetail.getBeginTime());
            // Cleared before adding badges because initView runs again after the detail arrives;
            // without it each re-render would repeat the level images.
            ratingbar.removeAllViews();
            if (videoDetail.getLevelList()!=null&&videoDetail.getLevelList().size()>0) {
                for (String level : videoDetail.getLevelList()) {
                    LinearLayout level_ll= PublicUtils.createLevelImage(context,level);
                    ratingbar.addView(level_ll);
                }
            }
            TextView intro_tv = (TextView) findViewById(R.id.intro_tv);
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(videoDetail.getTitle());
            intro_tv.setText(videoDetail.getIntro());
            imageLoader.displayImage(videoDetail.getCover(), iv_cover);
            // The rules differ by source: the detail needs the owner's uid and status 1, a
            // VideoInfo needs only the uid, and a DVideoInfo needs the uid and any status other
            // than 0.
            if (MiDanApp.uid.equals(videoDetail.getUid()) && videoDetail.getStatus() == 1) {
                findViewById(R.id.func_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.func_btn).setVisibility(View.GONE);
            }
        } else if (videoInfo != null) {
            imageLoader.displayImage(videoInfo.getUpic(), bz_img);
            bz_name.setText(videoInfo.getUname());
            time_tv.setText(videoInfo.getAgo());
            begin_tv.setText(videoInfo.getBeginTime());
            ratingbar.removeAllViews();
            if (videoInfo.getLevelList()!=null&&videoInfo.getLevelList().size()>0) {
                for (String level : videoInfo.getLevelList()) {
                    LinearLayout level_ll= PublicUtils.createLevelImage(context,level);
                    ratingbar.addView(level_ll);
                }
            }
            TextView intro_tv = (TextView) findViewById(R.id.intro_tv);
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(videoInfo.getTitle());
            intro_tv.setText(videoInfo.getIntro());
            imageLoader.displayImage(videoInfo.getCover(), iv_cover);
            if (MiDanApp.uid.equals(videoInfo.getUid())) {
                findViewById(R.id.func_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.func_btn).setVisibility(View.GONE);
            }
        } else {
            imageLoader.displayImage(dVideoInfo.getUpic(), bz_img);
            bz_name.setText(dVideoInfo.getUname());
            time_tv.setText(dVideoInfo.getAgo());
            begin_tv.setText(dVideoInfo.getBeginTime());
            ratingbar.removeAllViews();
            if (dVideoInfo.getLevelList()!=null&&dVideoInfo.getLevelList().size()>0) {
                for (String level : dVideoInfo.getLevelList()) {
                    LinearLayout level_ll= PublicUtils.createLevelImage(context,level);
                    ratingbar.addView(level_ll);
                }
            }
            TextView intro_tv = (TextView) findViewById(R.id.intro_tv);
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(dVideoInfo.getTitle());
            intro_tv.setText(dVideoInfo.getIntro());
            imageLoader.displayImage(dVideoInfo.getCover(), iv_cover);
            if (MiDanApp.uid.equals(dVideoInfo.getUid()) && dVideoInfo.getStatus() != 0) {
                findViewById(R.id.func_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.func_btn).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the page fetches the details again and re-renders.
        getVedioDetail();
    }

    void getVedioDetail() {
        OkHttpUtils.post().url("https://sns.app.example/cgi-bin/video_info").addParams("tic", MD5Utils.getTic())
                .addParams("id", (videoInfo != null ? videoInfo.getID() : dVideoInfo.getID()) + "").build().execute(new UserDataCallback() {

            @Override
            public void onError(Call call, Exception e) {

                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    videoDetail = new Gson().fromJson(response.getJSONObject().toString(), new TypeToken<VideoDetail>() {
                    }.getType());
                    // Re-running initView also re-reads the intent extras, then takes the
                    // videoDetail branch.
                    initView();
                } else {
                    T.showShort(context, response.getMsg());
                }
            }
        });
    }

    @Override
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.func_btn:
                Intent intent = new Intent(context, ZhiBoActivity.class);
                // The vid comes from the intent object, not from videoDetail; if neither intent
                // object is set, a data-error toast is shown and nothing is started.
                if (videoInfo != null) {
                    intent.putExtra("vid", videoInfo.getID() + "");
                    startActivity(intent);
                } else if (dVideoInfo != null) {
                    intent.putExtra("vid", dVideoInfo.getID() + "");
                    startActivity(intent);
                }else {
                    T.showShort(context,"数据出错");
                }
                break;
        }
    }
}
