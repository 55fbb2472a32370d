/*
 * Plays one video on a detail screen and shows its details, with like, favourite, share and report
 * actions. onCreate builds the views, reads the type and vid extras, then sends three requests.
 * The detail request fills the page through dataToView, which either streams the URL in the
 * Vitamio VideoView or loads it in a WebView. The two status requests set the like and favourite
 * check boxes. Two MyMediaController instances, one for portrait and one for full screen, share
 * one click listener that swaps layout params and the active controller, tracked by the fullScreen
 * flag. onPause stops playback and saves the position, onResume seeks back to it, and onInfo
 * drives the buffering indicators.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.ShareSuccess;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoDetail;
import cn.evnerex.com.midan.dialog.PfDialog;
import cn.evnerex.com.midan.dialog.ShareDialog;
import cn.evnerex.com.midan.fragment.FTPFragment;
import cn.evnerex.com.midan.fragment.ZbBottomFragment;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.DensityUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.ScreenUtils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.ToolKit;
import cn.evnerex.com.midan.videos.MyMediaController;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.VideoView;

import okhttp3.Call;

/**
 * Acts as the Vitamio info and buffering listener for its own VideoView, so onInfo and
 * onBufferingUpdate below run for the video started in play.
 */
public class PlayerDActivity extends FragmentActivity implements MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Playback position in milliseconds, saved in onPause and passed to seekTo in onResume.
     */
    private long progress;
    private VideoView mVideoView;
    private TextView downloadRateView, loadRateView;
    private ProgressBar pb;
    private Uri uri;
    private MyMediaController pMediaController, lMediaController;
    private String path = "http://live.example/1454467934808B(9).mp4";
    private RelativeLayout.LayoutParams pLp, lLp;
    private View layout;
    /**
     * Portrait height of the video area, set in initVedio to 9/16 of the screen width.
     */
    private int heith = 0;
    private int screenHeight = 0;
    private int vid;
    private ImageLoader loader;
    private int type = 0;
    private Button jubaoBtn, shareBtn, jubaoBtn2;
    private CheckBox zanCB, scCB;
    private TextView count_tv, timeTv, bzName;
    private TextView sjTv;
    private Handler handler = new Handler();
    private ImageView converImg, bzImg;
    private View pdView;
    private Context context;
    private View playcountView, updateView;
    private ZbBottomFragment zbBottomFragment;
    private WebView webView;
    private VideoDetail videoDetail;
    private LinearLayout ratingbar;
    /**
     * Stays false until the first onResume, so the resume that follows onCreate does not seek or
     * resume a video that has not started yet.
     */
    boolean inited;
    /**
     * Whether the video was playing when onPause ran; onResume uses it to decide between a plain
     * seek and a resume plus seek.
     */
    private boolean isPlaying;
    /**
     * True while the full-screen layout and lMediaController are active; onInfo and onBackPressed
     * read it to pick the matching controller.
     */
    private boolean fullScreen = false;
    private FTPFragment ftpFragment;
    /**
     * Both controllers are built with this listener, so one click toggles between the two modes;
     * onBackPressed also calls it with a null view to leave full screen.
     */
    private View.OnClickListener fullScreenOnClickLitener = new View.OnClickListener() {
        public void onClick(View v) {
            if (fullScreen) {
                fullScreen = fullScreen ? false : true;
                ScreenUtils.full(false, PlayerDActivity.this);
                layout.setLayoutParams(pLp);
                mVideoView.setMediaController(pMediaController);
                // Keeps the video's aspect ratio at the portrait height; for example, with heith
                // 607 and a 640x480 video the width is (int)(607 * 1.333) = 809.
                mVideoView.setLayoutParams(new CenterLayout.LayoutParams(new ViewGroup.LayoutParams((int) (heith * ((float) mVideoView.getVideoWidth() / mVideoView.getVideoHeight())), heith)));
                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
            } else {
                // Both branches only flip fullScreen, so after this block the flag matches the
                // layout just applied.
                fullScreen = !fullScreen ? true : false;
                ScreenUtils.full(true, PlayerDActivity.this);
                layout.setLayoutParams(lLp);
                mVideoView.setMediaController(lMediaController);
                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
            }
        }

        ;
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Registers for ShareSuccess events; onDestroy unregisters, so the two calls must stay
        // paired.
        EventBus.getDefault().register(this);
        Vitamio.isInitialized(this);
        setContentView(R.layout.activity_d_player);
        context = this;
        // The order matters: initView finds the views that play and dataToView use, and initVedio
        // reads vid from the intent before the three requests below send it.
        initView();
        initVedio();
        getVideoDetail();
        isZan();
        isCollection();
    }

    /**
     * Called from dataToView only when the URL does not end in a direct video extension; it shows
     * the otherwise unused WebView and loads the page with JavaScript on and file access off.
     */
    void initWebView(String url) {
        webView = (WebView) findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {

            private View myView = null;
            private CustomViewCallback myCallback = null;
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link keeps every navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Sets up the video area and both controllers. The portrait controller gets a 210dp value and
     * the full-screen one gets 0, with the same anchor view and listener.
     */
    void initVedio() {
        layout = findViewById(R.id.top_layout);
        // Sets a 16:9 area; for example, a 1080-pixel-wide screen gives (int)(1080 * 0.5625) =
        // 607.
        heith = (int) (ScreenUtils.getScreenWidth(this) * 0.5625f);
        screenHeight = ScreenUtils.getScreenHeight(this);
        pLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heith);
        lLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(pLp);

        Intent i = getIntent();
        // Both extras default to 0 when missing, so a missing vid makes every request below ask
        // for id 0.
        type = i.getIntExtra("type", 0);
        vid = i.getIntExtra("vid", 0);

        mVideoView = (VideoView) findViewById(R.id.buffer);
        pb = (ProgressBar) findViewById(R.id.probar);

        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);

        pMediaController = new MyMediaController(this, true, findViewById(R.id.ll_ancho), DensityUtils.dipToPx(this, 210),
                fullScreenOnClickLitener);
        pMediaController.setFileName("视频详情");
        lMediaController = new MyMediaController(this, true, findViewById(R.id.ll_ancho), 0, fullScreenOnClickLitener);
        lMediaController.setFileName("视频详情");
        // The portrait controller is attached first because the screen opens in portrait with
        // fullScreen false.
        mVideoView.setMediaController(pMediaController);
    }

    /**
     * With an empty URL, nothing is played and the cover image is shown instead; this uses
     * videoDetail, so it only runs after the detail request has filled it.
     */
    private void play(String url) {
        path = url;
        if (TextUtils.isEmpty(path)) {
            converImg.setVisibility(View.VISIBLE);
            loader.displayImage(videoDetail.getCover(), converImg);
        } else {
            // Registers a view for this vid only on the branch that really starts a video.
            ToolKit.addLook(vid + "");
            uri = Uri.parse(path);
            pdView.setVisibility(View.VISIBLE);
            mVideoView.setMediaController(pMediaController);

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true reports the error as handled to the player.
                    return true;
                }
            });

            mVideoView.setVideoQuality(-16);

            mVideoView.setBufferSize(1024);

            mVideoView.setOnInfoListener(this);
            mVideoView.setOnBufferingUpdateListener(this);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The prepared callback can arrive after the activity has been destroyed, so
                    // the player is only touched while it is still alive.
                    if (!isDestroyed()) {
                        mediaPlayer.setPlaybackSpeed(1.0f);
                    }
                }
            });
            // Setting the URI starts loading; playback itself is started from onInfo when
            // buffering begins and the user has not paused.
            mVideoView.setVideoURI(uri);
            mVideoView.requestFocus();
        }
    }

    private void initView() {

        loader = ImageLoader.getInstance();
        zanCB = (CheckBox) findViewById(R.id.zan_cb);
        scCB = (CheckBox) findViewById(R.id.sc_cb);
        jubaoBtn = (Button) findViewById(R.id.jubao);
        jubaoBtn.setVisibility(View.GONE);
        jubaoBtn2 = (Button) findViewById(R.id.jubao2);
        jubaoBtn2.setVisibility(View.VISIBLE);
        shareBtn = (Button) findViewById(R.id.share);
        shareBtn.setVisibility(View.VISIBLE);
        count_tv = (TextView) findViewById(R.id.count_tv);
        sjTv = (TextView) findViewById(R.id.sj_tv);
        bzImg = (ImageView) findViewById(R.id.bz_img);
        converImg = (ImageView) findViewById(R.id.conver_img);
        bzName = (TextView) findViewById(R.id.bz_name);
        ratingbar = (LinearLayout) findViewById(R.id.ratingbar);
        timeTv = (TextView) findViewById(R.id.time_tv);
        pdView = findViewById(R.id.pdView);
        playcountView = findViewById(R.id.playcount);
        updateView = findViewById(R.id.isUpdate);

        findViewById(R.id.qun).setVisibility(View.GONE);
    }

    /**
     * void
     *
     * @description根据从服务器获取到的数据进行适配
     */
    void getVideoDetail() {
        // Asks for the details of vid. On success the response JSON is parsed into videoDetail and
        // dataToView fills the page; on failure or an unsuccessful response only a short message
        // is shown.
        OkHttpUtils.post().url("https://sns.example/cgi-bin/video_info").addParams("tic", MD5Utils.getTic()).addParams("id", vid + "").build()
                .execute(new UserDataCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        if (response.isSuccess()) {
                            Gson gson = new Gson();
                            videoDetail = gson.fromJson(response.getJSONObject().toString(),
                                    new TypeToken<VideoDetail>() {
                                    }.getType());
                            dataToView();
                        } else
                            T.showShort(context, response.getMsg());
                    }
                });
    }

    /**
     * Runs once the details have arrived. It stores vid into the detail object before the bottom
     * fragment gets it, fills the counters and images, rebuilds the level icons, then chooses how
     * to show the video.
     */
    private void dataToView() {
        videoDetail.setVid(vid);
        setSelectFragment(1);

        // Type 1 with upFeature 0 swaps the play count for the update marker; any other type shows
        // the score view, and the score text is set in both cases.
        if (videoDetail.getType() == 1) {
            if (videoDetail.getUpFeature() == 0) {
                updateView.setVisibility(View.VISIBLE);
                playcountView.setVisibility(View.GONE);
            }
        } else
            findViewById(R.id.score_view).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.score_txt)).setText(videoDetail.getPoint());

        count_tv.setText(videoDetail.getLookNum() + "");
        zanCB.setText(videoDetail.getZanNum() + "");
        scCB.setText(videoDetail.getCollNum() + "");
        shareBtn.setText(videoDetail.getShareNum() + "");
        loader.displayImage(videoDetail.getUpic(), bzImg);
        loader.displayImage(videoDetail.getCoverPic(), converImg);

        // Cleared first so that the level icons of a new response never stack on top of earlier
        // ones.
        ratingbar.removeAllViews();
        if (videoDetail.getLevelList() != null && videoDetail.getLevelList().size() > 0) {
            for (String level : videoDetail.getLevelList()) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                ratingbar.addView(level_ll);
            }
        }
        timeTv.setText(videoDetail.getAgo());
        bzName.setText(videoDetail.getUname());
        // An empty URL goes to play, which shows the cover instead of starting a player.
        if (videoDetail.getUrl().equals(""))
            play(videoDetail.getUrl());
        else {
            // Direct video formats go to the player, anything else is opened in the web view
            String formats[] = videoDetail.getUrl().split("\\.");
            // The text after the last dot decides the case; for example, ".../a.m3u8" gives "m3u8"
            // and goes to play, while a URL with no dot yields itself as the only element and goes
            // to the web view.
            if (formats.length >= 1) {
                String format = formats[formats.length - 1];
                if (format.equals("mp4") || format.equals("3gp") || format.equals("m3u8"))
                    play(videoDetail.getUrl());
                else
                    initWebView(videoDetail.getUrl());
            }

        }
    }

    /**
     * Shared click handler for the action views; like and favourite send requests whose results
     * update the check boxes, and the rating dialog gets an empty title while the details have not
     * arrived yet.
     */
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.share:
                ShareDialog.getInstens(getSupportFragmentManager(), "http://sns.example/m/video_info/view.htm?id=" + vid, 2, 4,
                        vid + "");
                break;
            case R.id.zan_cb:
                zan();
                break;
            case R.id.sc_cb:
                collection();
                break;
            case R.id.jubao2:
                Intent intent = new Intent(this, JuBaoActivity.class);
                intent.putExtra("vid", vid);
                startActivity(intent);
                break;
            case R.id.pingfen_cb:
                PfDialog.getInstens(getSupportFragmentManager(), vid + "", videoDetail == null ? "" : videoDetail.getTitle());
                break;
            default:
                break;
        }
    }

    /**
     * Only case 1 is handled. The first call adds ZbBottomFragment with the current videoDetail in
     * its arguments, and any later call only shows the existing instance.
     */
    void setSelectFragment(int current) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (current) {

            case 1:
                if (zbBottomFragment == null) {
                    zbBottomFragment = new ZbBottomFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("videoDetail", videoDetail);
                    bundle.putBoolean("isShow", false);
                    zbBottomFragment.setArguments(bundle);

                    fragmentTransaction.add(R.id.bottom_content, zbBottomFragment);
                } else {
                    fragmentTransaction.show(zbBottomFragment);
                }
                break;
            default:
                break;
        }
        // Allows the commit even after the state was saved, since this runs from a network
        // callback that can arrive after onSaveInstanceState.
        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * void
     *
     * @description 赞
     */
    private boolean isZan = false;

    /**
     * Sends type 2 while isZan is true and 1 otherwise. Only a successful reply flips isZan, the
     * check box and the shown count, so a failed request leaves the old state in place.
     */
    private void zan() {
        OkHttpUtils
                .post()
                .url("https://sns.example/cgi-bin/zan")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .addParams("type", isZan ? "2" : "1")
                .build()
                .execute(
                        new UserDataCallback() {

                            @Override
                            public void onError(Call call, Exception e) {
                                T.showShort(context, getString(R.string.net_err) + e.getMessage());
                            }

                            @Override
                            public void onResponse(UserData response) {
                                T.showShort(context, response.getMsg());
                                if (response.isSuccess()) {
                                    // The local count moves by one with the new state; for
                                    // example, 10 likes becomes 11 when liking and 9 when undoing.
                                    isZan = !isZan;
                                    zanCB.setChecked(isZan);
                                    // Details that have not come yet bring the count with this like
                                    if (videoDetail == null)
                                        return;
                                    if (isZan)
                                        videoDetail.setZanNum(videoDetail.getZanNum() + 1);
                                    else
                                        videoDetail.setZanNum(videoDetail.getZanNum() - 1);
                                    zanCB.setText(videoDetail.getZanNum() + "");

                                }
                            }
                        });
    }

    /**
     * void
     *
     * @description 查询是否已赞
     */
    private void isZan() {
        // Reads the current like status for this user and vid when the screen opens. A reply
        // without a status field counts as not liked, because optBoolean returns false.
        OkHttpUtils.post().url("https://sns.example/cgi-bin/zan_status").addParams("tic", MD5Utils.getTic()).addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "").build().execute(new UserDataCallback() {

            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    if (response.getJSONObject().optBoolean("status")) {
                        zanCB.setChecked(true);
                        isZan = true;
                    } else {
                        zanCB.setChecked(false);
                        isZan = false;
                    }
                }
            }
        });
    }

    /**
     * void
     *
     * @description 收藏
     */
    private boolean isCollection = false;

    /**
     * Same pattern as zan: type 2 while isCollection is true, else 1, with the flag, check box and
     * count changed only on a successful reply.
     */
    private void collection() {
        OkHttpUtils
                .post()
                .url("https://sns.example/cgi-bin/collection")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .addParams("type", isCollection ? "2" : "1")
                .build()
                .execute(
                        new UserDataCallback() {

                            @Override
                            public void onError(Call call, Exception e) {
                                T.showShort(context, getString(R.string.net_err) + e.getMessage());
                            }

                            @Override
                            public void onResponse(UserData response) {
                                T.showShort(context, response.getMsg());
                                if (response.isSuccess()) {
                                    isCollection = !isCollection;
                                    scCB.setChecked(isCollection);
                                    if (videoDetail == null)
                                        return;

                                    if (isCollection)
                                        videoDetail.setCollNum(videoDetail.getCollNum() + 1);
                                    else
                                        videoDetail.setCollNum(videoDetail.getCollNum() - 1);
                                    scCB.setText(videoDetail.getCollNum() + "");
                                }
                            }
                        });
    }

    private void isCollection() {
        // Sets the favourite check box and flag from the server status when the screen opens; as
        // in isZan, a missing status reads as false.
        OkHttpUtils.post().url("https://sns.example/cgi-bin/collection_status").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid).addParams("vid", vid + "").build()
                .execute(new UserDataCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        if (response.isSuccess()) {
                            if (response.getJSONObject().optBoolean("status")) {
                                scCB.setChecked(true);
                                isCollection = true;
                            } else {
                                scCB.setChecked(false);
                                isCollection = false;
                            }

                        }
                    }
                });

    }

    /**
     * Always returns true, so the player treats every info event as handled here.
     */
    @Override
    public boolean onInfo(final MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Buffering restarts playback only if the controller of the current mode does not
                // record a user pause, so a video the user paused stays paused.
                if (!mVideoView.isPlaying()
                        && ((fullScreen && !lMediaController.isUserPause()) || (!fullScreen && !pMediaController
                        .isUserPause()))) {
                    mVideoView.start();
                }
                // The spinner and rate texts are shown only once the video is playing, and they
                // start out blank until the rate and percent updates fill them.
                if (mVideoView.isPlaying()) {
                    pb.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);
                }

                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // The first end of buffering while the cover is still visible sizes the view from
                // the real video dimensions after one second and then hides the cover; since the
                // cover is then gone, later buffering ends skip this.
                if (converImg.getVisibility() == View.VISIBLE && !isDestroyed()) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Checked again because the activity may be destroyed during the
                            // one-second delay.
                            if (!isDestroyed()) {
                                float h = mp.getVideoHeight();
                                float w = mp.getVideoWidth();
                                ScreenUtils.full(false, PlayerDActivity.this);
                                Log.d("zeng", "h:w----" + h + "," + w);
                                layout.setLayoutParams(pLp);
                                mVideoView.setMediaController(pMediaController);
                                // Uses the same width formula as the full-screen toggle, so a
                                // 1920x1080 video at heith 607 gets a width of (int)(607 * 1.777)
                                // = 1079.
                                mVideoView.setLayoutParams(new CenterLayout.LayoutParams(
                                        new ViewGroup.LayoutParams((int) (heith * (w / h)), heith)));
                                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
                                converImg.setVisibility(View.GONE);

                            }

                        }
                    }, 1000);
                }

                // Hides the buffering indicators whether or not the cover branch ran.
                pb.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // The download rate arrives in the extra argument and is shown as plain text next
                // to the buffering percent.
                downloadRateView.setText(extra + "kb/s  ");
                break;
        }
        return true;
    }

    /**
     * Shows the buffered percentage, for example "45%", in the load rate view.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        loadRateView.setText(percent + "%");
    }

    /**
     * Each press undoes one layer: first a visible controller is hidden, then full screen is left,
     * and only then is the activity closed.
     */
    @Override
    public void onBackPressed() {
        if (pMediaController != null && pMediaController.isShowing()) {
            pMediaController.hide();
        } else if (lMediaController != null && lMediaController.isShowing()) {
            lMediaController.hide();
        } else if (fullScreen) {
            fullScreenOnClickLitener.onClick(null);
        } else {
            finish();
        }
    }

    /**
     * Records whether the video was playing and where, marks both controllers as user-paused so
     * onInfo will not restart it, then stops playback. The WebView is reloaded here as well.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            isPlaying = mVideoView.isPlaying() ? true : false;
            mVideoView.pause();
            lMediaController.setUserPause(true);
            pMediaController.setUserPause(true);
            // Read before stopPlayback, while the player still holds its position.
            progress = mVideoView.getCurrentPosition();
            mVideoView.stopPlayback();
        }
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * On a later resume, restores the saved position; if the video had been playing, it also
     * resumes and clears the user-pause flags so buffering can start it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (inited) {
            if (mVideoView != null) {
                if (!isPlaying) {
                    mVideoView.seekTo(progress);
                } else {
                    mVideoView.resume();
                    mVideoView.seekTo(progress);
                    lMediaController.setUserPause(false);
                    pMediaController.setUserPause(false);
                }
                mVideoView.toggleMediaControlsVisiblity();
            }
        } else {
            // The first call only arms later resumes.
            inited = true;
        }
    }

    /**
     * Named for the greenrobot EventBus main-thread convention, so the text is set on the UI
     * thread; it shows one more than the share count from the details and ignores events that
     * arrive before the details.
     */
    public void onEventMainThread(ShareSuccess share) {
        if (videoDetail != null)
            shareBtn.setText((videoDetail.getShareNum() + 1) + "");
    }

    /**
     * Undoes the onCreate registration and releases the player and the WebView, if one was
     * created, before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        android.util.Log.d("zeng", "onDestroy");
        EventBus.getDefault().unregister(this);
        mVideoView.stopPlayback();
        if (webView != null)
            webView.destroy();
        super.onDestroy();

    }

}
