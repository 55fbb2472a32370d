/*
 * Plays a live video stream picked by the integer intent extra "vid" with the Vitamio VideoView,
 * and runs the interactive panel below it. onCreate reads the intent, then sends separate requests
 * for the video details, the user's like state and the user's group role. The details reply fills
 * the header, shows the info fragment, starts playback and starts the bullet-comment poll. One
 * Handler runs three self-reposting one-minute polls: bullet comments, the group notice board and
 * pending group applications. Click dispatches view clicks and swaps the bottom_content area among
 * four fragments, while one fullScreen flag picks between two controllers and two layout-param
 * sets.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.ShareSuccess;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoDetail;
import cn.evnerex.com.midan.dialog.FDMDialog;
import cn.evnerex.com.midan.dialog.FKBDialog;
import cn.evnerex.com.midan.dialog.SQJQDialog;
import cn.evnerex.com.midan.dialog.ShareDialog;
import cn.evnerex.com.midan.fragment.FTPFragment;
import cn.evnerex.com.midan.fragment.ZbBottomFragment;
import cn.evnerex.com.midan.fragment.ZbQunFragment;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.PopQ;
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
import com.opendanmaku.DanmakuItem;
import com.opendanmaku.DanmakuView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.VideoView;

import okhttp3.Call;

/**
 * Implements the Vitamio info and buffering listeners so the VideoView reports straight to this
 * activity; player registers it for both.
 */
public class PlayerZActivity extends FragmentActivity implements MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {
    private RadioGroup mzRg;
    private ImageView bzImg;
    private TextView bzName;
    private ImageView converImg;
    private TextView sjTv;
    private ImageLoader loader;
    private CheckBox zanCB;
    private CheckBox scCB;
    private Button jubaoBtn;
    private Button fdmBtn;
    private Button ftpBtn;
    private Button shareBtn;
    private Button qunBtn, qczBtn;
    private LinearLayout ratingbar;
    private TextView timeTv;
    private TextView begintime_tv;
    /**
     * Portrait params: full width by heith. The second set, lLp, fills the parent and is used only
     * in full screen.
     */
    private RelativeLayout.LayoutParams pLp;
    private RelativeLayout.LayoutParams lLp;
    /**
     * Portrait player height, set in initVedio to 0.5625 of the screen width, a 16:9 box; a 1080
     * px wide screen gives 607.5, cast to 607.
     */
    private int heith = 0;
    private VideoView mVideoView;
    private Uri uri;
    private VideoDetail videoDetail;
    /**
     * Read from the intent with default 0, sent as a string with almost every request, and used as
     * the group chat target id.
     */
    private int vid;
    private Context context;
    private ZbBottomFragment zbBottomFragment;
    private View pdView, layout, mzView;
    private ProgressBar pb;
    private TextView downloadRateView, loadRateView;
    private FTPFragment ftpFragment;
    private ImageButton imgBtn_send, imgBtn_jy;
    private ZbQunFragment zbQunFragment;
    private int type = 0;

    private View playcount, begintime_vi;

    private ConversationFragment conversationFragment;

    private DanmakuView mDanmakuView;
    /**
     * Mark on the group-operation button, shown or hidden by applyRunable depending on whether
     * applications are waiting.
     */
    BadgeView badge;
    /**
     * Portrait controller is built with a 210 dp value and landscape with 0; the one matching
     * fullScreen is attached to the video view.
     */
    private MyMediaController pMediaController, lMediaController;
    /**
     * Captured in onPause so onResume only resumes a stream that was actually playing.
     */
    private boolean isPlaying;
    private boolean fullScreen = false;
    private View.OnClickListener fullScreenOnClickLitener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leaving full screen sizes the video to height heith with the video's aspect ratio; a
            // 1280x720 stream with heith 607 gets width 607 * 1.777, cast to 1079.
            if (fullScreen) {//改为正常
                fullScreen = !fullScreen;
                ScreenUtils.full(false, PlayerZActivity.this);
                layout.setLayoutParams(pLp);
                mVideoView.setMediaController(pMediaController);
                mVideoView.setLayoutParams(new CenterLayout.LayoutParams(new ViewGroup.LayoutParams((int) (heith * (((float) mVideoView.getVideoWidth() / mVideoView.getVideoHeight()))), heith)));
                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
            } else {//全屏
                fullScreen = !fullScreen;
                ScreenUtils.full(true, PlayerZActivity.this);
                layout.setLayoutParams(lLp);
                mVideoView.setMediaController(lMediaController);
                // In full screen no explicit size is set; the scale layout lets the video fill the
                // full-parent params.
                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);

            }
        }
    };


    private TextView kb_content, close_btn;


    private View kb_vi;

    private boolean isZan = false;


    /**
     * What 0 restarts the bullet-comment poll and what 1 the notice poll; FDMDialog and FKBDialog
     * receive this handler in Click. Removing before posting keeps one pending copy, so a restart
     * does not double the polling rate.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handler.removeCallbacks(danMuRunnable);
                    handler.post(danMuRunnable);
                    break;
                case 1:
                    handler.removeCallbacks(runnable);
                    handler.post(runnable);
                    break;

            }
            super.handleMessage(msg);
        }
    };


    /**
     * Polls the notice board for vid. It reposts itself only while isShow is true, so closeKanban
     * ends the loop by clearing the flag and removing the pending post.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/first_kanban").addParams("tic", MD5Utils.getTic())
                    .addParams("vid", vid + "")
                    .build().execute(new UserDataCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    if (isShow) {
                        // 1000 * 60 * 1 gives a 60000 ms interval, the same one used by the other
                        // two polls.
                        handler.postDelayed(runnable, 1000 * 60 * 1);
                    }
                }

                @Override
                public void onResponse(UserData response) {
                    if (isShow) {
                        handler.postDelayed(runnable, 1000 * 60 * 1);
                    }
                    if (response.isSuccess() && isShow) {
                        // kanbanid holds the id the user last marked read in readKanban, so a
                        // notice already read is not shown again by later polls.
                        if (!kanbanid.equals(response.getJSONObject().optString("kanbanid"))) {
                            String nicheng = response.getJSONObject().optString("createnicheng", "群主");
                            String content = response.getJSONObject().optString("content", "公告");
                            String str = nicheng + ":" + content;
                            // Two spans split the text at the nickname. For nickname "ab" and
                            // content "xyz" the text "ab:xyz" gets style1 on [0,2) and style2 on
                            // [2,6), colon included.
                            SpannableString colorYellow = new SpannableString(str);
                            colorYellow.setSpan(new TextAppearanceSpan(context, R.style.item__text_style1), 0, nicheng.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            colorYellow.setSpan(new TextAppearanceSpan(context, R.style.item__text_style2), nicheng.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            kb_vi.setVisibility(View.VISIBLE);

                            // id_tv stores the id of the notice on screen. A new id collapses the
                            // board to one line and hides the close button, so the user must tap
                            // kb_vi again to expand it.
                            if (!response.getJSONObject().optString("kanbanid").equals(((TextView) findViewById(R.id.id_tv)).getText())) {
                                kb_content.setSingleLine(true);
                                findViewById(R.id.close_btn).setVisibility(View.GONE);
                            }
                            ((TextView) findViewById(R.id.id_tv)).setText(response.getJSONObject().optString("kanbanid"));
                            kb_content.setText(colorYellow);
                        }
                    } else {
                        // Reached when the request failed on the server side or isShow was cleared
                        // while the request was in flight.
                        kb_vi.setVisibility(View.GONE);
                    }
                }
            });

        }
    };

    /**
     * Set by kanban and cleared by closeKanban; the notice callbacks check it both to reschedule
     * and to display.
     */
    private boolean isShow;
    private String kanbanid = "";

    /**
     * Last bullet text added; a poll returning the same content adds nothing, so each distinct
     * message flies across once.
     */
    private String danMuStr = "";
    /**
     * Started by dataToView and kept running until the activity is destroyed, whichever fragment
     * is visible; onDestroy removes any pending post.
     */
    Runnable danMuRunnable = new Runnable() {
        @Override
        public void run() {

            OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/barrage").addParams("tic", MD5Utils.getTic())
                    .addParams("vid", vid + "")
                    .build().execute(new UserDataCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    if (!isDestroyed())
                        handler.postDelayed(danMuRunnable, 1000 * 60 * 1);
                }

                @Override
                public void onResponse(UserData response) {
                    if (!isDestroyed())
                        handler.postDelayed(danMuRunnable, 1000 * 60 * 1);
                    if (response.isSuccess()) {
                        // Without a content field the default text is used, and being unchanged on
                        // later polls it is added only once.
                        String content = response.getJSONObject().optString("content", "公告");
                        if (!danMuStr.equals(content)) {
                            danMuStr = content;
                            SpannableString colorYellow = new SpannableString(content);
                            colorYellow.setSpan(new TextAppearanceSpan(context, R.style.item_text_danmu), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDanmakuView.addItem(new DanmakuItem(context, colorYellow, mDanmakuView.getWidth()));
                        }
                    }
                }
            });

        }
    };


    /**
     * Replaced in player by the url from the video details before anything is opened.
     */
    private String path = "http://live.videohost.example/livevideo/channel/68/hls.m3u8";
    /**
     * Role code from member_identity. Codes 1 and 2 get notice, bullet-comment and mute controls;
     * 1 to 3 can enter the group chat; 4 gets the apply dialog; 5 only changes the button text.
     */
    private int identity_sign;
    Gson gson = new Gson();

    private boolean isEnterGroup;
    private boolean isUpFeature;
    private boolean isEnd;
    /**
     * Local mute-all state. It picks which endpoint jinYan calls and is flipped only on a
     * successful reply.
     */
    private boolean isJinYan;

    /**
     * initView must run before the requests because their callbacks touch its views. initVedio
     * must come before getVedioDetail, isZan and identityType because it reads vid from the
     * intent.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        EventBus.getDefault().register(this);

        Vitamio.isInitialized(getApplicationContext());
        setContentView(R.layout.activity_z_player);
        context = this;
        initView();

        initVedio();
        getVedioDetail();
        isZan();
        identityType("" + vid);
        ToolKit.addOnline("" + vid);

        mDanmakuView = (DanmakuView) findViewById(R.id.danmakuView);

    }

    /**
     * Sizes the top area for portrait, reads vid from the intent, finds the player views and
     * builds both controllers.
     */
    void initVedio() {


        layout = findViewById(R.id.top_layout);
        heith = (int) (ScreenUtils.getScreenWidth(PlayerZActivity.this) * 0.5625f);
        pLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heith);
        lLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(pLp);


        Intent i = getIntent();
        vid = i.getIntExtra("vid", 0);
        isEnd = i.getBooleanExtra("isEnd", false);
        isUpFeature = i.getBooleanExtra("isUpFeature", false);
        mVideoView = (VideoView) findViewById(R.id.buffer);
        pb = (ProgressBar) findViewById(R.id.probar);

        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);
        // Both controllers share the anchor view and the full-screen listener, so the toggle works
        // from whichever one is attached.
        pMediaController = new MyMediaController(this, true, findViewById(R.id.ll_ancho), DensityUtils.dipToPx(this, 210), fullScreenOnClickLitener);
        pMediaController.setFileName("视频详情");
        lMediaController = new MyMediaController(this, true, findViewById(R.id.ll_ancho), 0, fullScreenOnClickLitener);
        lMediaController.setFileName("视频详情");
        mVideoView.setMediaController(pMediaController);
    }


    /**
     * An empty url shows the resting cover and opens nothing. Otherwise it counts a view through
     * ToolKit.addLook, registers the listeners, then hands the URI to the video view, so events
     * raised while opening reach them.
     */
    void player(String url) {
        path = url;
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "直播地址无效", Toast.LENGTH_LONG).show();
            converImg.setVisibility(View.VISIBLE);
            // dataToView starts loading the cover image just before calling player, and cancelling
            // it keeps that download from replacing the resting image.
            loader.cancelDisplayTask(converImg);
            converImg.setImageResource(R.drawable.zhubo_rest);
        } else {

            ToolKit.addLook("" + vid);
            uri = Uri.parse(path);
            pdView.setVisibility(View.VISIBLE);
            mVideoView.setMediaController(pMediaController);
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                    T.showShort(PlayerZActivity.this, "主播休息中");
                    converImg.setVisibility(View.VISIBLE);
                    loader.cancelDisplayTask(converImg);
                    converImg.setImageResource(R.drawable.zhubo_rest);
                    // Returning true marks the error as handled, after showing the resting cover
                    // in place of the stream.
                    return true;
                }
            });
            mVideoView.setVideoQuality(-16);
            mVideoView.setOnInfoListener(this);
            mVideoView.setOnBufferingUpdateListener(this);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Preparation completes asynchronously, so the activity may already be gone
                    // when it fires.
                    if (!isDestroyed()) {
                        mediaPlayer.setPlaybackSpeed(1.0f);
                    }
                }
            });
            mVideoView.setVideoURI(uri);
            mVideoView.requestFocus();
        }
    }

    /**
     * Looks up every view used later and sets defaults. The first gift option is checked, which
     * sendMiZhi maps to 10 points; the play count is hidden and the start time shown; the badge is
     * attached to the group-operation button.
     */
    private void initView() {
        mzRg = (RadioGroup) findViewById(R.id.mz_group);
        mzRg.check(R.id.mz_rb1);
        loader = ImageLoader.getInstance();
        zanCB = (CheckBox) findViewById(R.id.zan_cb);
        scCB = (CheckBox) findViewById(R.id.sc_cb);
        jubaoBtn = (Button) findViewById(R.id.jubao);
        fdmBtn = (Button) findViewById(R.id.fdm);
        ftpBtn = (Button) findViewById(R.id.ftp);
        shareBtn = (Button) findViewById(R.id.share);
        shareBtn.setVisibility(View.VISIBLE);
        sjTv = (TextView) findViewById(R.id.sj_tv);
        bzImg = (ImageView) findViewById(R.id.bz_img);
        converImg = (ImageView) findViewById(R.id.conver_img);
        bzName = (TextView) findViewById(R.id.bz_name);
        ratingbar = (LinearLayout) findViewById(R.id.ratingbar);
        timeTv = (TextView) findViewById(R.id.time_tv);
        begintime_tv = (TextView) findViewById(R.id.begintime_tv);
        pdView = findViewById(R.id.pdView);
        imgBtn_send = (ImageButton) findViewById(R.id.mz_ib);
        imgBtn_jy = (ImageButton) findViewById(R.id.jy_ib);
        mzView = findViewById(R.id.mz_view);
        playcount = findViewById(R.id.playcount);
        playcount.setVisibility(View.GONE);
        begintime_vi = findViewById(R.id.begintime_vi);
        begintime_vi.setVisibility(View.VISIBLE);
        qunBtn = (Button) findViewById(R.id.qun);
        qczBtn = (Button) findViewById(R.id.quncaozuo_btn);
        badge = new BadgeView(context, qczBtn);
        kb_vi = findViewById(R.id.kb_vi);
        close_btn = (TextView) findViewById(R.id.close_btn);
        kb_content = (TextView) findViewById(R.id.kb_content);
    }


    /**
     * On buffering start it restarts playback unless the controller for the current mode records a
     * user pause. While the cover is still visible, it sizes the video to portrait one second
     * later. Every info code is reported as handled.
     */
    @Override
    public boolean onInfo(final MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // fullScreen picks which controller's pause flag counts, since only the attached
                // one sees the user's taps.
                if (!mVideoView.isPlaying() && ((fullScreen && !lMediaController.isUserPause()) || (!fullScreen && !pMediaController.isUserPause()))) {
                    mVideoView.start();
                }
                // A visible cover means the first frames have not been shown yet. Once it is
                // hidden this block is skipped until player or the error listener shows it again.
                if (converImg.getVisibility() == View.VISIBLE && !isDestroyed()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                float h = mp.getVideoHeight();
                                float w = mp.getVideoWidth();
                                ScreenUtils.full(false, PlayerZActivity.this);
                                layout.setLayoutParams(pLp);
                                mVideoView.setMediaController(pMediaController);
                                // Same sizing as the full-screen listener but from the player's
                                // own dimensions: a 640x480 stream with heith 607 gets width 607 *
                                // 1.333, cast to 809.
                                mVideoView.setLayoutParams(new CenterLayout.LayoutParams(new ViewGroup.LayoutParams((int) (heith * (w / h)), heith)));
                                mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
                                converImg.setVisibility(View.GONE);
                                mDanmakuView.show();
                            }
                        }
                    }, 1000);
                }
                break;
        }
        return true;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Each press undoes one layer: first a visible controller is hidden, then full screen is left,
     * and only then does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (pMediaController != null && pMediaController.isShowing()) {
            pMediaController.hide();
        } else if (lMediaController != null && lMediaController.isShowing()) {
            lMediaController.hide();
        } else if (fullScreen) {
            // The listener ignores its view argument, so null is enough to run the same exit path
            // as the button.
            fullScreenOnClickLitener.onClick(null);
        } else {
            finish();
        }
    }

    /**
     * Both controllers are marked user-paused so a buffering event cannot restart playback through
     * onInfo while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            isPlaying = mVideoView.isPlaying();
            mVideoView.pause();
            lMediaController.setUserPause(true);
            pMediaController.setUserPause(true);
            mVideoView.stopPlayback();
        }
    }

    /**
     * Skips the first onResume, which follows onCreate with nothing paused yet.
     */
    boolean inited;

    @Override
    protected void onResume() {
        super.onResume();
        if (inited) {
            if (mVideoView != null) {
                if (isPlaying) {
                    mVideoView.resume();
                    lMediaController.setUserPause(false);
                    pMediaController.setUserPause(false);
                }
                // Runs on every later resume, whether or not playback was resumed.
                mVideoView.toggleMediaControlsVisiblity();
            }
        } else {
            inited = true;
        }
    }

    /**
     * delOnline pairs with the addOnline in onCreate. Removing all callbacks and messages stops
     * the three polls; callbacks still check isDestroyed, so a late reply does not reschedule.
     */
    @Override
    protected void onDestroy() {
        Log.d("devlog", "onDestroy");
        EventBus.getDefault().unregister(this);
        mVideoView.stopPlayback();
        ToolKit.delOnline("" + vid);
        closeKanban();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Dispatches by view id. Ids with no case do nothing.
     */
    public void Click(View v) {
        switch (v.getId()) {
            // Tapping the notice expands it to multiple lines and shows the close button, which
            // leads to readKanban.
            case R.id.kb_vi:
                kb_content.setSingleLine(false);
                findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                break;
            case R.id.mz_ib:
                mzView.setVisibility(View.VISIBLE);
                break;
            case R.id.jy_ib:
                jinYan();
                break;
            case R.id.share:
                ShareDialog.getInstens(getSupportFragmentManager(), "http://sns.videohost.example/m/video_info/view.htm?id=" + vid, 3, 4, vid + "");
                break;
            case R.id.zan_cb:
                zan();
                break;
            case R.id.jubao:
                Intent intent = new Intent(PlayerZActivity.this, JuBaoActivity.class);
                intent.putExtra("vid", vid);
                startActivity(intent);
                break;
            case R.id.fdm:
                FDMDialog.getInstance(getSupportFragmentManager(), vid + "", handler);
                break;
            case R.id.fkb:
                FKBDialog.getInstance(getSupportFragmentManager(), vid, handler);
                break;
            case R.id.ftp:
                setSelectFragment(2);
                break;
            case R.id.qun:
                // For roles 1 to 3 the group button becomes the operations button, the application
                // poll restarts and the chat fragment opens. Role 4 gets the apply dialog, and
                // other roles do nothing.
                switch (identity_sign) {
                    case 1:
                    case 2:
                    case 3:
                        qunBtn.setVisibility(View.GONE);
                        qczBtn.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(applyRunable);
                        handler.post(applyRunable);
                        setSelectFragment(3);
                        break;
                    case 4:
                        SQJQDialog.getInstance(getSupportFragmentManager(), vid + "");
                        break;

                }
                break;
            case R.id.quncaozuo_btn:
                // Menu choices 1 and 2 open the group fragment with that type and stop the notice
                // poll, 3 returns to chat, and 4 leaves the group view for the info fragment and
                // stops the application poll.
                PopQ.getInstans(context, findViewById(R.id.quncaozuo_btn), identity_sign, new ResponseListener<Integer>() {
                    @Override
                    public void response(Integer data) {
                        switch (data) {
                            case 1:
                                qunFragment(1);
                                closeKanban();

                                break;
                            case 2:
                                qunFragment(2);
                                closeKanban();

                                break;
                            case 3:
                                setSelectFragment(3);
                                break;
                            case 4:
                                setSelectFragment(1);
                                qunBtn.setVisibility(View.VISIBLE);
                                qczBtn.setVisibility(View.GONE);
                                handler.removeCallbacks(applyRunable);
                                badge.hide();
                                break;
                        }
                    }
                });
                break;
            case R.id.close_btn:
                readKanban();
                break;
            case R.id.mz_cancle:
                mzView.setVisibility(View.GONE);
                break;
            case R.id.mz_send:
                sendMiZhi();
                break;
        }
    }


    /**
     * Calls the cancel endpoint when muted and the add endpoint otherwise. On success the state
     * flips and the icon follows it; on failure only the server message is shown.
     */
    private void jinYan() {
        OkHttpUtils.post().url(isJinYan ? "https://sns.videohost.example/cgi-bin/group_cancel_all_gag" : "https://sns.videohost.example/cgi-bin/group_add_all_gag").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                T.showShort(context, response.getMsg());
                if (response.isSuccess()) {
                    isJinYan = !isJinYan;
                    if (isJinYan) {
                        imgBtn_jy.setImageDrawable(getResources().getDrawable(R.mipmap.jy_pre));
                    } else {
                        imgBtn_jy.setImageDrawable(getResources().getDrawable(R.mipmap.jy_nor));

                    }
                }

            }
        });
    }


    /**
     * Polls page 1 of up to 15 pending applications with an empty nickname filter. A non-empty
     * list shows the badge and an empty one hides it; it reposts every minute until destroyed.
     */
    Runnable applyRunable = new Runnable() {
        @Override
        public void run() {

            OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/livegroup_check").addParams("tic", MD5Utils.getTic())
                    .addParams("userId", MiDanApp.uid)
                    .addParams("vid", vid + "")
                    .addParams("pageNumber", "1")
                    .addParams("pageSize", "15")
                    .addParams("nicheng", "")
                    .build().execute(new UserDataCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    if (!isDestroyed())
                        handler.postDelayed(applyRunable, 1000 * 60 * 1);
                }

                @Override
                public void onResponse(UserData response) {
                    if (!isDestroyed())
                        handler.postDelayed(applyRunable, 1000 * 60 * 1);
                    if (response.isSuccess()) {
                        LiveGroup liveGroup = gson.fromJson(response.getJSONObject().toString(), LiveGroup.class);
                        if (liveGroup.getMemberList().size() > 0) {
                            // A single space at size 8 gives a small mark with no number.
                            badge.setText(" ");
                            badge.setTextSize(8);
                            badge.show();

                        } else {
                            badge.hide();
                        }
                    }
                }
            });

        }
    };


    /**
     * Builds the group fragment once with vid and type in its arguments. Later calls reuse it and
     * pass the new type through setType, because arguments can't be replaced once the fragment is
     * added.
     */
    void qunFragment(int type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(fragmentTransaction);
        if (zbQunFragment == null) {
            zbQunFragment = new ZbQunFragment();
            Bundle bundle = new Bundle();
            bundle.putString("vid", vid + "");
            bundle.putInt("type", type);
            zbQunFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.bottom_content, zbQunFragment);

        } else {
            fragmentTransaction.show(zbQunFragment);
            zbQunFragment.setType(type);
        }
        fragmentTransaction.commit();
    }

    /**
     * Case 1 shows the info fragment, case 2 the FTP fragment and case 3 the group chat, each
     * created once and then only shown or hidden. Cases 1 and 2 stop the notice poll and case 3
     * starts it. commitAllowingStateLoss keeps a call from a network or popup callback after state
     * is saved from throwing.
     */
    void setSelectFragment(int current) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(fragmentTransaction);
        switch (current) {
            case 1:
                closeKanban();
                if (zbBottomFragment == null) {
                    zbBottomFragment = new ZbBottomFragment();
                    Bundle bundle = new Bundle();
                    // The first case-1 call comes from dataToView, so videoDetail is already
                    // filled when it is packed into the arguments.
                    bundle.putSerializable("videoDetail", videoDetail);
                    bundle.putBoolean("isShow", true);
                    zbBottomFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.bottom_content, zbBottomFragment);
                } else {
                    fragmentTransaction.show(zbBottomFragment);
                }
                imgBtn_send.setVisibility(View.VISIBLE);
                imgBtn_jy.setVisibility(View.GONE);
                break;

            case 2:
                closeKanban();
                if (ftpFragment == null) {
                    ftpFragment = new FTPFragment();
                    fragmentTransaction.add(R.id.bottom_content, ftpFragment);
                } else {
                    fragmentTransaction.show(ftpFragment);
                }
                imgBtn_send.setVisibility(View.GONE);
                imgBtn_jy.setVisibility(View.GONE);
                break;
            case 3:

                if (conversationFragment == null) {
                    // Sets image and camera as the only input extensions for group conversations
                    // before the chat fragment is first built; RongIM keeps this setting outside
                    // this activity.
                    InputProvider.ExtendProvider[] provider = {
                            new ImageInputProvider(RongContext.getInstance()),
                            new CameraInputProvider(RongContext.getInstance()),
                    };
                    RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.GROUP, provider);
                    conversationFragment = new ConversationFragment();
                    // Builds a conversation URI with the package name as host, path "conversation"
                    // plus the lower-cased group type name, and targetId set to vid, so the chat
                    // group shares the video's id; vid 68 targets group 68.
                    Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                            .appendPath("conversation")
                            .appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
                            .appendQueryParameter("targetId", vid + "")
                            .build();
                    conversationFragment.setUri(uri);
                    fragmentTransaction.add(R.id.bottom_content, conversationFragment);
                } else {
                    fragmentTransaction.show(conversationFragment);
                }


                imgBtn_send.setVisibility(View.GONE);
                // Only roles 1 and 2 see the mute button here. For others it keeps the state left
                // by cases 1 and 2, which hide it.
                switch (identity_sign) {
                    case 1:
                    case 2:
                        imgBtn_jy.setVisibility(View.VISIBLE);
                        break;
                }

                kanban();
                break;


        }
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Hides every fragment created so far, so after the caller adds or shows one, exactly that one
     * is visible.
     */
    void hideFragment(FragmentTransaction fragmentTransaction) {

        if (zbBottomFragment != null) {
            fragmentTransaction.hide(zbBottomFragment);
        }
        if (ftpFragment != null) {
            fragmentTransaction.hide(ftpFragment);
        }
        if (conversationFragment != null) {
            fragmentTransaction.hide(conversationFragment);
        }
        if (zbQunFragment != null) {
            fragmentTransaction.hide(zbQunFragment);
        }

    }

    /**
     * On success it parses the reply into videoDetail and calls dataToView. On failure only a
     * toast appears, so playback never starts.
     */
    void getVedioDetail() {
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/video_info").addParams("tic", MD5Utils.getTic())
                .addParams("id", vid + "")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    // The TypeToken on a non-generic class gives the same type as
                    // VideoDetail.class.
                    videoDetail = new Gson().fromJson(response.getJSONObject().toString(), new TypeToken<VideoDetail>() {
                    }.getType());
                    dataToView();

                } else {
                    T.showShort(context, response.getMsg());
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread after a share. The label is computed from the stored
     * count, so any number of events with shareNum 5 still shows "6"; the int addition happens
     * before the string concatenation.
     */
    public void onEventMainThread(ShareSuccess share) {
        if (videoDetail != null)
            shareBtn.setText(videoDetail.getShareNum() + 1 + "");
    }


    /**
     * vid is set on the details before setSelectFragment, because case 1 serializes videoDetail
     * into the info fragment's arguments.
     */
    private void dataToView() {
        videoDetail.setVid(vid);
        setSelectFragment(1);
        zanCB.setText(videoDetail.getZanNum() + "");
        shareBtn.setText(videoDetail.getShareNum() + "");
        loader.displayImage(videoDetail.getUpic(), bzImg);
        loader.displayImage(videoDetail.getCoverPic(), converImg);
        ratingbar.removeAllViews();
        // A missing or empty level list leaves the rating bar empty after the reset above.
        if (videoDetail.getLevelList() != null && videoDetail.getLevelList().size() > 0) {
            for (String level : videoDetail.getLevelList()) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                ratingbar.addView(level_ll);
            }
        }
        timeTv.setText(videoDetail.getAgo());
        begintime_tv.setText(videoDetail.getBeginTime());
        bzName.setText(videoDetail.getUname());
        // Called after the cover image load starts, so player's empty-url branch can cancel that
        // load.
        player(videoDetail.getUrl());
        handler.post(danMuRunnable);
    }


    /**
     * Sends type 2 when already liked, to remove the like, and 1 otherwise. The local flag and
     * checkbox change only after the server agrees.
     */
    private void zan() {
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/zan").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .addParams("type", isZan ? "2" : "1")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                T.showShort(context, response.getMsg());
                if (response.isSuccess()) {
                    isZan = !isZan;
                    zanCB.setChecked(isZan);
                    // Details that have not come yet bring the count with this like
                    if (videoDetail == null)
                        return;
                    if (isZan) {
                        // Adjusts the cached count by one instead of refetching the details; 12
                        // likes become 13 on like and return to 12 on unlike.
                        videoDetail.setZanNum(videoDetail.getZanNum() + 1);
                    } else {
                        videoDetail.setZanNum(videoDetail.getZanNum() - 1);
                    }
                    zanCB.setText(videoDetail.getZanNum() + "");


                }
            }
        });
    }

    /**
     * Sets the checkbox and isZan from the server's status flag; a missing flag reads as false,
     * and a failed reply leaves both unchanged.
     */
    private void isZan() {
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/zan_status").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .build().execute(new UserDataCallback() {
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
     * The String parameter hides the int field of the same name, so every request here sends the
     * string passed in. The reply sets identity_sign, which Click and setSelectFragment later
     * read.
     */
    private int identityType(String vid) {
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/member_identity").addParams("tic", MD5Utils.getTic())
                .addParams("vid", vid + "")
                .addParams("uid", MiDanApp.uid)
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, e.getMessage());

            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    identity_sign = response.getJSONObject().optInt("identity_sign");
                    switch (identity_sign) {
                        case 1:
                        case 2:
                            qunBtn.setBackground(getResources().getDrawable(R.mipmap.q_agree));
                            qunBtn.setText("进入群");
                            qunBtn.setTextColor(getResources().getColor(R.color.white));
                            // Roles 1 and 2 also get the notice-board and bullet-comment buttons.
                            findViewById(R.id.fkb).setVisibility(View.VISIBLE);
                            findViewById(R.id.fdm).setVisibility(View.VISIBLE);
                            break;

                        case 3:
                            qunBtn.setBackground(getResources().getDrawable(R.mipmap.q_agree));
                            qunBtn.setText("进入群");
                            qunBtn.setTextColor(getResources().getColor(R.color.white));
                            break;
                        case 4:
                            qunBtn.setBackground(getResources().getDrawable(R.drawable.bf_jq_bg));
                            qunBtn.setText("申请加入群");
                            qunBtn.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case 5:
                            qunBtn.setBackground(getResources().getDrawable(R.drawable.bf_jq_bg));
                            qunBtn.setText("审核中");
                            qunBtn.setTextColor(getResources().getColor(R.color.black));
                            break;
                    }
                }
            }
        });
        return identity_sign;
    }

    /**
     * isShow must be true before the post, because the notice callback reads it to display and to
     * reschedule.
     */
    private void kanban() {
        isShow = true;
        handler.post(runnable);
    }


    /**
     * Clearing isShow keeps a request already in flight from showing the board or rescheduling
     * itself, which removeCallbacks alone would not stop.
     */
    private void closeKanban() {
        isShow = false;
        kb_vi.setVisibility(View.GONE);
        handler.removeCallbacks(runnable);
    }

    /**
     * Collapses the board and saves the shown id in kanbanid before the request. Even if the
     * report fails, the notice poll skips that notice; the board hides only on success.
     */
    private void readKanban() {
        kb_content.setSingleLine(true);
        findViewById(R.id.close_btn).setVisibility(View.GONE);
        kanbanid = ((TextView) findViewById(R.id.id_tv)).getText().toString().trim();
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/add_kanban_member").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("kanbanid", kanbanid)
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    kb_vi.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Maps the checked option to 10, 80, 100, 500, 800 or 1000 points, keeping 10 when no id
     * matches. On success it closes the panel and refreshes the info fragment if it exists.
     */
    void sendMiZhi() {
        int checkId = mzRg.getCheckedRadioButtonId();
        int piont = 10;
        switch (checkId) {
            case R.id.mz_rb1:
                piont = 10;
                break;
            case R.id.mz_rb2:
                piont = 80;
                break;
            case R.id.mz_rb3:
                piont = 100;
                break;
            case R.id.mz_rb4:
                piont = 500;
                break;
            case R.id.mz_rb5:
                piont = 800;
                break;
            case R.id.mz_rb6:
                piont = 1000;
                break;
        }
        OkHttpUtils.post().url("https://sns.videohost.example/cgi-bin/mizhi_send").addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("vid", vid + "")
                .addParams("point", piont + "")
                .build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
            }

            @Override
            public void onResponse(UserData response) {
                if (response.isSuccess()) {
                    mzView.setVisibility(View.GONE);
                    T.showShort(context, "赠送成功");
                    if (zbBottomFragment != null) {
                        zbBottomFragment.initView1();
                    }
                } else {
                    T.showShort(context, response.getMsg());
                }
            }
        });
    }


}
