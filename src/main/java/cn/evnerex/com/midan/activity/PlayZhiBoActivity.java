/*
 * Shows a live video stream for the item passed in the intent. initWidget binds the views, wires
 * the sticker panel to the message field and button, then posts the item id to the video_info
 * endpoint. A successful reply is parsed into a VideoDetail, and dataToView passes its URL to
 * player. An empty URL shows the cover image instead; otherwise the Vitamio VideoView opens the
 * stream and this activity's buffering callbacks show or hide the progress and rate views.
 * mVideoView must be bound by initVedio before a reply can reach player, so initVedio runs before
 * the request is sent.
 */
package cn.evnerex.com.midan.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoDetail;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvodex.androidutils.debug.DebugUtils;
import com.norromex.show.core.StickerInfo;
import com.norromex.show.sdk.StickerButton;
import com.norromex.show.sdk.StickerEditText;
import com.norromex.show.sdk.StickerInputView;
import com.zhy.http.okhttp.OkHttpUtils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okhttp3.Call;

public class PlayZhiBoActivity extends MiDanActivity implements StickerInputView.StickerInputListener, View.OnClickListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Item from the launching intent; its ID keys the detail request.
     */
    private DVideoInfo vdeoInfo;
    /**
     * Parsed reply from video_info; it stays null until a successful response arrives.
     */
    private VideoDetail videoDetail;

    private RoundedImageView userImg;
    private ImageView converImg;
    private TextView tv_nick, tv_count;
    private StickerEditText mExtSendInfo;

    private StickerButton _btnEmo;
    private StickerInputView _panel;
    private Button ib_send;

    // 加载数据需要用到的控件
    private VideoView mVideoView;
    private View pdView;
    private ProgressBar pb;
    private TextView downloadRateView, loadRateView;

    Handler handler = new Handler();
    private Uri uri;
    /**
     * Overwritten by player with the URL from the detail reply before any playback starts.
     */
    private String path = "http://live.example/livevideo/channel/68/hls.m3u8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getVedioDetail dereferences this field, so it must be read before initWidget runs; if
        // the intent has no "VideoInfo" extra it is null.
        vdeoInfo = (DVideoInfo) getIntent().getSerializableExtra("VideoInfo");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        Vitamio.isInitialized(getApplicationContext());
        setContentView(R.layout.activity_playzhibo);
        context = this;

        userImg = (RoundedImageView) findViewById(R.id.userImg);
        converImg = (ImageView) findViewById(R.id.conver_img);

        pdView = findViewById(R.id.pdView);
        pb = (ProgressBar) findViewById(R.id.probar);

        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);

        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_count = (TextView) findViewById(R.id.tv_count);
        mExtSendInfo = (StickerEditText) findViewById(R.id.mExtSendInfo);
        _btnEmo = (StickerButton) findViewById(R.id.btnEmo);
        _panel = (StickerInputView) findViewById(R.id.panelEmo);
        ib_send = (Button) findViewById(R.id.ib_send);
        /**
         * 隐藏不需要的菜单
         */
        View panelMenu = _panel.d.getContentView().findViewById(R.id
                .emoticons_tab);
        // The tab row's height is set to 0, which collapses it while the view stays in the panel's
        // hierarchy.
        ViewGroup.LayoutParams panelMenuParams = panelMenu.getLayoutParams();
        panelMenuParams.height = 0;
        panelMenu.setLayoutParams(panelMenuParams);
        /**
         * 设置默认索引
         * 这里设置为emoji
         */
        Class clazz = _panel.getClass();
        // Any reflection failure is only logged, so the panel keeps its own default tab and setup
        // goes on.
        try {
            Method method = clazz.getDeclaredMethod("a", StickerInputView.class,
                    String.class);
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
        /**
         * Sticker Input View Start
         */
        _btnEmo.setStickerInputView(_panel);
        // The panel is given the root view, edit text and toggle button before the listener is
        // set, so a sticker pick is routed to this activity.
        _panel.setRootView(findViewById(R.id.parent));
        _panel.setStickerEditText(mExtSendInfo);
        _panel.setStickerButton(_btnEmo);
        _panel.setStickerInputListener(this);
        /**
         * Sticker Input View End
         */
        initVedio();
        getVedioDetail();

    }

    /**
     * 初始化视频
     */
    void initVedio() {
        mVideoView = (VideoView) findViewById(R.id.buffer);
    }

    /**
     * 获取视频详情
     */
    void getVedioDetail() {
        OkHttpUtils
                .post()
                .url("https://sns.example/cgi-bin/video_info")
                .addParams("tic", MD5Utils.getTic())
                .addParams("id", vdeoInfo.getID() + "")
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        // A failed reply shows its message and leaves videoDetail null, so nothing
                        // plays.
                        if (response.isSuccess()) {
                            // The reply's JSON object is re-serialized and mapped onto VideoDetail
                            // by Gson.
                            videoDetail = new Gson().fromJson(response.getJSONObject().toString(), new TypeToken<VideoDetail>() {
                            }.getType());
                            dataToView();
                        } else
                            T.showShort(context, response.getMsg());

                    }
                });
    }

    /**
     * 加载数据
     */
    private void dataToView() {
        // Reached only after videoDetail has been assigned, so it is non-null here.
        player(videoDetail.getUrl());
    }

    /***
     * 播放视频
     */
    void player(String url) {
        path = url;
        // TextUtils.isEmpty is true for both null and "", and either case shows the cover image
        // instead of opening a stream.
        if (TextUtils.isEmpty(path)) {
            // Tell the user the stream URL is invalid.
            Toast.makeText(
                    PlayZhiBoActivity.this,
                    "直播地址无效",
                    Toast.LENGTH_LONG).show();
            converImg.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(videoDetail.getCoverPic(), converImg);
            return;
        }

        // Get a Uri for the URL string.
        uri = Uri.parse(path);
        // The loading view is shown and the cover is hidden before the stream is opened.
        pdView.setVisibility(View.VISIBLE);
        converImg.setVisibility(View.GONE);

        mVideoView.setVideoQuality(-16);
        // Listeners are attached before setVideoURI, so they receive the info and buffering events
        // of this load.
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnBufferingUpdateListener(this);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Resets the playback speed to normal each time a stream is prepared.
                mediaPlayer.setPlaybackSpeed(1.0f);
            }
        });

        mVideoView.setVideoURI(uri);
        mVideoView.requestFocus();
    }

    @Override
    protected void handleWidget() {
        mExtSendInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed, so the field's default handling
                // (focus, cursor, keyboard) still runs.
                return false;
            }
        });
        _btnEmo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The same button opens the panel or closes it, depending on its current state.
                if (_panel.isPopup())
                    _panel.dismiss();
                else
                    _panel.popup();
            }
        });
    }

    @Override
    protected void fetchData() {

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

        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Playback is paused only if it is running; the rate texts are blanked so stale values
            // are not shown while buffering starts.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // 开始缓存，暂停播放
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    pb.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);

                }
                break;
            // Playback is restarted and the buffering views are hidden, whether or not the start
            // case paused it.
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // 缓存完成，继续播放
                mVideoView.start();
                pb.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;
            // extra holds the rate; for example, 120 is shown as "120kb/s  ".
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // 显示 下载速度
                downloadRateView.setText(extra + "kb/s" + "  ");
                break;
        }
        // Returning true reports every info event, including unlisted codes, as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // For example, percent 45 is shown as "45%"; the view is visible only between buffering
        // start and end.
        loadRateView.setText(percent + "%");
    }
}
