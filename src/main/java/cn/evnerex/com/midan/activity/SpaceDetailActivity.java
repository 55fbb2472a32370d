/*
 * Shows one post, chosen by the integer id extra of the launching intent, with its author, text,
 * video link, up to nine images, like count, the users who liked it and its comments. A logged-in
 * user can like or unlike the post and send comments through an emoji-only sticker panel. Each
 * network call runs on its own thread and hands its response to mHandler under a numeric code.
 * Code 0 (detail) starts the like-user load, code 1 starts the comment load, and code 2 ends the
 * chain. Liking (code 4) and commenting (code 3) both call updateDetail again, so the chain reruns
 * and the views are rebuilt from the fresh square, zanList and commentList.
 */
package cn.evnerex.com.midan.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Comment;
import cn.evnerex.com.midan.data.SquareDetail;
import cn.evnerex.com.midan.data.ZanUser;
import cn.evnerex.com.midan.dialog.WeixinDialog;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvoria.album.view.AlbumViewPager;
import com.renvoria.album.view.MatrixImageView;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.norromex.show.core.StickerInfo;
import com.norromex.show.sdk.StickerButton;
import com.norromex.show.sdk.StickerEditText;
import com.norromex.show.sdk.StickerInputView;
import com.norromex.show.sdk.StickerTextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpaceDetailActivity extends MiDanActivity implements StickerInputView.StickerInputListener {
    /**
     * Post id from the intent extra, or -1 when the extra is absent, in which case fetchData loads
     * nothing.
     */
    int id;
    /**
     * In the shown code this only tracks the selected tab: normalUser sets 0 (comment list shown)
     * and agentUser sets 1 (like-user list shown), and each returns early when its value is
     * already set.
     */
    int type; //0:普通用户 1:官方代言人
    int isManager;

    ImageView avatar_iv;
    TextView name_tv;
    LinearLayout sign_ll;
    StickerTextView content_tv;
    LinearLayout video_ll;
    LinearLayout image_content_one_ll;
    LinearLayout image_content_two_ll;
    LinearLayout image_content_three_ll;
    ImageView good_iv;
    TextView time_tv;
    RelativeLayout like_rl;
    TextView good_number_two_tv;
    Button normal_user_btn;
    Button agent_user_btn;
    LinearLayout like_user_ll;
    LinearLayout comment_ll;
    RelativeLayout comment_rl;
    LinearLayout ll_action;
    LinearLayout input_ll;
    TextView tv_comment;

    RelativeLayout image_rl;
    AlbumViewPager gallery_vp;
    LinearLayout save_ll;

    /**
     * Both lists are replaced wholesale by each response and may be null when parsing fails.
     */
    ArrayList<ZanUser> zanList;
    ArrayList<Comment> commentList;
    LinearLayout normal_user_line_ll;
    LinearLayout agent_user_line_ll;

    /**
     * Detail of the current post, parsed from the code-0 response; null until it arrives, and
     * info, play, share and like do nothing while it is null.
     */
    SquareDetail square;

    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context and id are set before the superclass onCreate runs, so any override it reaches
        // already sees them.
        context = this;
        id = getIntent().getIntExtra("id", -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key returns false without calling the
        // superclass.
        boolean ret = false;
        switch (keyCode) {
            // Back closes the innermost layer first: the full-screen image viewer with its save
            // bar, then the emoji panel, and only then the activity.
            case KeyEvent.KEYCODE_BACK:
                if(image_rl.getVisibility() == View.VISIBLE){
                    image_rl.setVisibility(View.GONE);
                    save_ll.setVisibility(View.GONE);
                }else {
                    if (_panel.isPopup()) {
                        _panel.dismiss();
                        // The icon must be restored because the button shows a keyboard icon while
                        // the panel is open.
                        _btnEmo.setBackgroundResource(R.drawable.emoji);
                    } else {
                        finish();
                        // Passing 0, 0 turns off the exit animation.
                        overridePendingTransition(0, 0);
                    }
                }
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_space_detail);

        avatar_iv = (ImageView) findViewById(R.id.avatar_iv);
        name_tv = (TextView) findViewById(R.id.name_tv);
        sign_ll = (LinearLayout) findViewById(R.id.sign_ll);
        content_tv = (StickerTextView) findViewById(R.id.content_tv);
        video_ll = (LinearLayout) findViewById(R.id.video_ll);
        image_content_one_ll = (LinearLayout) findViewById(R.id.image_content_one_ll);
        image_content_two_ll = (LinearLayout) findViewById(R.id.image_content_two_ll);
        image_content_three_ll = (LinearLayout) findViewById(R.id.image_content_three_ll);
        time_tv = (TextView) findViewById(R.id.time_tv);
        good_iv = (ImageView) findViewById(R.id.good_iv);
        like_rl = (RelativeLayout) findViewById(R.id.like_rl);
        good_number_two_tv = (TextView) findViewById(R.id.good_number_two_tv);
        normal_user_btn = (Button) findViewById(R.id.normal_user_btn);
        normal_user_line_ll = (LinearLayout) findViewById(R.id.normal_user_line_ll);
        agent_user_btn = (Button) findViewById(R.id.agent_user_btn);
        agent_user_line_ll = (LinearLayout) findViewById(R.id.agent_user_line_ll);
        like_user_ll = (LinearLayout) findViewById(R.id.like_user_ll);
        comment_rl = (RelativeLayout) findViewById(R.id.comment_rl);
        comment_ll = (LinearLayout) findViewById(R.id.comment_ll);
        input_ll = (LinearLayout) findViewById(R.id.input_ll);
        ll_action = (LinearLayout) findViewById(R.id.ll_action);
        tv_comment = (TextView) findViewById(R.id.tv_comment);

        image_rl = (RelativeLayout) findViewById(R.id.image_rl);
        gallery_vp = (AlbumViewPager) findViewById(R.id.gallery_vp);
        save_ll = (LinearLayout) findViewById(R.id.save_ll);

        //sticker
        mExtSendInfo = (StickerEditText) findViewById(R.id.mExtSendInfo);
        _btnEmo = (StickerButton) findViewById(R.id.btnEmo);
        _panel = (StickerInputView) findViewById(R.id.panelEmo);

        // Looks up the emoticons_tab view inside the content view reached through _panel.d and
        // collapses it to zero height, so the tab strip takes no space while staying in the
        // hierarchy.
        View panelMenu = _panel.d.getContentView().findViewById(R.id.emoticons_tab);
        ViewGroup.LayoutParams panelMenuParams = panelMenu.getLayoutParams();
        panelMenuParams.height = 0;
        panelMenu.setLayoutParams(panelMenuParams);

        //只显示emoji
        Class clazz = _panel.getClass();
        Method method;
        try {
            // Calls the panel's declared method a with the panel itself and the tag TAG_EMOJI; any
            // reflection failure below is only logged, so the remaining panel wiring in this
            // method still runs.
            method = clazz.getDeclaredMethod("a",
                    new Class[]{StickerInputView.class, String.class});

            method.invoke(_panel,
                    new Object[]{_panel, "TAG_EMOJI"});
        } catch (NoSuchMethodException e) {
            DebugUtils.printException(e);
        } catch (IllegalAccessException e) {
            DebugUtils.printException(e);
        } catch (IllegalArgumentException e) {
            DebugUtils.printException(e);
        } catch (InvocationTargetException e) {
            DebugUtils.printException(e);
        }

        // Links button, panel, edit text and root view to each other; the listener set last makes
        // didSelectSticker below run when a sticker is picked.
        _btnEmo.setStickerInputView(_panel);

        _panel.setRootView(findViewById(R.id.parent));
        _panel.setStickerEditText(mExtSendInfo);
        _panel.setStickerButton(_btnEmo);

        _panel.setStickerInputListener(this);
    }

    @Override
    protected void handleWidget() {
        // Touching the text field resets the button to the emoji icon; returning false lets the
        // field still handle the touch itself.
        mExtSendInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _btnEmo.setBackgroundResource(R.drawable.emoji);
                return false;
            }
        });
        // Toggles the panel, and the button icon always shows the other input mode: keyboard while
        // the panel is open, emoji while it is closed.
        _btnEmo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_panel.isPopup()) {
                    _panel.dismiss();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        _btnEmo.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.emoji));
                    } else {
                        _btnEmo.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.emoji));
                    }
                } else {
                    _panel.popup();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        _btnEmo.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.keyboard));
                    } else {
                        _btnEmo.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.keyboard));
                    }
                }
            }
        });
    }

    @Override
    protected void fetchData() {
        // Nothing is loaded when the intent had no id; otherwise the progress dialog opened here
        // is closed by mHandler's code-2 branch at the end of the load chain.
        if (id != -1) {
            startProgressDialog(R.string.loading);
            updateDetail();
        }
    }

    private void updateDetail() {
        // The request blocks, so it runs on a new thread; PublicUtils.handleResponse receives both
        // handlers and the code 0, which matches mHandler's arg1 == 0 branch.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.example/cgi-bin/topic_info";

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // A fresh tic is generated for every request, here and in each other request
                // method.
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("id", "" + id));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                // uid is sent only for a logged-in user; an anonymous viewer still requests the
                // detail.
                if(StringUtils.isNotEmpty(MiDanApp.uid)){
                    params.add(new NameValuePair("uid", "" + MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param uid: "+MiDanApp.uid);
                }

                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    private void loadLikeUser() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.example/cgi-bin/topic_zan_list";

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                // The list endpoints take the post id under the key tid, while topic_info takes it
                // as id.
                params.add(new NameValuePair("tid", "" + id));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", params);
                // Code 1: mHandler stores the like users and then starts loadComment.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }
        };
        new Thread(r).start();
    }

    private void loadComment() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.example/cgi-bin/topic_comment_list";

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("tid", "" + id));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", params);
                // Code 2 ends the load chain; mHandler closes the progress dialog there.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
            }
        };
        new Thread(r).start();
    }

    public void back(View v) {
        finish();
    }

    public void info(View v) {
        // Opens the author's profile only after the detail has loaded and only when its uid is not
        // -1.
        if (square != null && square.uid != -1) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 1);
            bundle.putInt("uid", square.uid);
            ActivityUtils.startActivity(this, InfoActivity.class, bundle);
        }
    }

    public void play(View v) {
        // Opens the player with the post's media URL; without one nothing happens, and
        // createDetailUI also hides the video row in that case.
        if (square != null && StringUtils.isNotEmpty(square.media)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", square.media);
            ActivityUtils.startActivity(context, VideoPlayActivity.class,
                    bundle);
        }
    }

    public void share(View v) {
        // Sharing is offered only once the detail has loaded and the post has text.
        if (square != null && StringUtils.isNotEmpty(square.content)) {
            WeixinDialog dialog = new WeixinDialog(context);
            dialog.init("" + id, 1);
            dialog.show();
        }
    }

    public void like(View v) {
        // Requires a logged-in user and a loaded detail, because the request direction is read
        // from square.isZan.
        if (!StringUtils.isEmpty(MiDanApp.uid) && square != null) {
            startProgressDialog(R.string.loading);
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    String url = "https://sns.example/cgi-bin/topic_zan";

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    String tic = PublicUtils.createTic();
                    params.add(new NameValuePair("tic", tic));
                    DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                    params.add(new NameValuePair("uid", MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                    params.add(new NameValuePair("tid", "" + id));
                    DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);
                    // Sends 2 when isZan == 1 (already liked) and 1 otherwise, so repeated taps
                    // alternate once the refreshed detail updates isZan.
                    int type = 1;
                    if (square.isZan == 1) {
                        type = 2;
                    }
                    params.add(new NameValuePair("type", ""+type));
                    DebugUtils.printMessage("MiDan", "Http Request param type: " + type);

                    RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                    // Code 4 makes mHandler close the dialog and reload the detail, which redraws
                    // the like icon and count.
                    PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 4);
                }
            };
            new Thread(r).start();
        }
    }

    public void send(View v) {
        if (!StringUtils.isEmpty(MiDanApp.uid)) {
            // The text is read on the UI thread before the worker starts; an empty field sends
            // nothing and opens no dialog.
            final String comment = mExtSendInfo.getText().toString();
            if (StringUtils.isNotEmpty(comment)) {
                startProgressDialog(R.string.loading);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        String url = "https://sns.example/cgi-bin/topic_comment_pub";

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        String tic = PublicUtils.createTic();
                        params.add(new NameValuePair("tic", tic));
                        DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                        params.add(new NameValuePair("tid", "" + id));
                        DebugUtils.printMessage("MiDan", "Http Request param tid: " + id);
                        params.add(new NameValuePair("uid", MiDanApp.uid));
                        DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                        try {
                            // Re-decodes the UTF-8 bytes as ISO-8859-1, so each byte becomes one
                            // char of the same value: "好", three UTF-8 bytes, becomes three chars.
                            // Both charsets are required on every Java platform; if the catch did
                            // run, content would be left out but the request still sent.
                            String commentNew = new String(comment.getBytes("utf-8"), "iso-8859-1");
                            params.add(new NameValuePair("content", commentNew));
                            DebugUtils.printMessage("MiDan", "Http Request param content: " + commentNew);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                        // Code 3 makes mHandler hide the keyboard and panel, clear and close the
                        // input bar, and reload the detail.
                        PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 3);
                    }
                };
                new Thread(r).start();
            }
        }
    }

    public void normalUser(View v) {
        // Shows the comment tab: this button highlighted with its underline, the other one black
        // without it, and the comment list in place of the like-user list.
        if (type != 0) {
            type = 0;

            normal_user_btn.setTextColor(getResources().getColor(R.color.grey_green));
            normal_user_line_ll.setVisibility(View.VISIBLE);
            agent_user_btn.setTextColor(getResources().getColor(R.color.black));
            agent_user_line_ll.setVisibility(View.GONE);
            comment_ll.setVisibility(View.VISIBLE);
            like_user_ll.setVisibility(View.GONE);
        }
    }

    public void agentUser(View v) {
        // Mirror of normalUser for the like-user tab.
        if (type != 1) {
            type = 1;

            normal_user_btn.setTextColor(getResources().getColor(R.color.black));
            normal_user_line_ll.setVisibility(View.GONE);
            agent_user_btn.setTextColor(getResources().getColor(R.color.grey_green));
            agent_user_line_ll.setVisibility(View.VISIBLE);
            comment_ll.setVisibility(View.GONE);
            like_user_ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the action bar for the comment input bar; cancel swaps them back.
     */
    public void comment(View v) {
        ll_action.setVisibility(View.GONE);
        input_ll.setVisibility(View.VISIBLE);
    }

    public void cancel(View v) {
        // Closes the emoji panel if open and resets the icon before swapping the input bar back
        // out.
        if (_panel.isPopup()) {
            _panel.dismiss();
            _btnEmo.setBackgroundResource(R.drawable.emoji);
        }
        ll_action.setVisibility(View.VISIBLE);
        input_ll.setVisibility(View.GONE);
    }

    /**
     * Builds one row of the like-user list; an empty avatar URL or name leaves the layout's
     * defaults in place.
     */
    private LinearLayout createLikeItem(ZanUser zanUser) {
        LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_zan_user, null);
        ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
        TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
        LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);

        if (StringUtils.isNotEmpty(zanUser.upic)) {
            PublicUtils.loadImage(context, avatar_iv, zanUser.upic);
        }
        if (StringUtils.isNotEmpty(zanUser.uname)) {
            name_tv.setText(zanUser.uname);
        }
        sign_ll.removeAllViews();
        // The badge row is shown only when the user has levels, one level image per entry, and is
        // hidden otherwise so it takes no space.
        if (zanUser.levelList != null && zanUser.levelList.size() > 0) {
            sign_ll.setVisibility(View.VISIBLE);
            for (String level : zanUser.levelList) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                sign_ll.addView(level_ll);
            }
        } else {
            sign_ll.setVisibility(View.GONE);
        }
        return content_ll;
    }

    /**
     * Builds one comment row the same way; unlike createLikeItem it leaves the badge row visible
     * even when there are no levels.
     */
    private LinearLayout createCommentItem(Comment comment) {
        LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_comment, null);
        ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
        TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
        TextView date_tv = (TextView) content_ll.findViewById(R.id.date_tv);
        LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
        TextView comment_tv = (TextView) content_ll.findViewById(R.id.comment_tv);

        if (StringUtils.isNotEmpty(comment.upic)) {
            PublicUtils.loadImage(context, avatar_iv, comment.upic);
        }
        if (StringUtils.isNotEmpty(comment.uname)) {
            name_tv.setText(comment.uname);
        }
        if (StringUtils.isNotEmpty(comment.pubDate)) {
            date_tv.setText(comment.pubDate);
        }
        if (StringUtils.isNotEmpty(comment.content)) {
            comment_tv.setText(comment.content);
        }
        if (comment.levelList != null && comment.levelList.size() > 0) {
            for (String level : comment.levelList) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                sign_ll.addView(level_ll);
            }
        }
        return content_ll;
    }

    public void imageHide(View v) {
        // Closes the image viewer but leaves save_ll as it is.
        image_rl.setVisibility(View.GONE);
    }

    public void save(View v) {
        save_ll.setVisibility(View.GONE);
        // The pager index maps straight into square.imageList, because the pager was filled with
        // that list's first nine URLs in order, so pos is within the list's range.
        int pos = gallery_vp.getCurrentItem();
        PublicUtils.saveImage(context, square.imageList.get(pos));
    }

    public void saveCancel(View v) {
        // Dismissing the save bar here also closes the viewer.
        save_ll.setVisibility(View.GONE);
        image_rl.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread after every detail response, so each container it fills is emptied
     * first; otherwise a reload after liking or commenting would append duplicates. square must be
     * non-null here.
     */
    private void createDetailUI() {
        if (StringUtils.isNotEmpty(square.upic)) {
            PublicUtils.loadImage(context, avatar_iv, square.upic);
        }

        if (StringUtils.isNotEmpty(square.uname)) {
            name_tv.setText(square.uname);
        }

        // The video row is shown only when the post has a media URL.
        if (StringUtils.isNotEmpty(square.media)) {
            video_ll.setVisibility(View.VISIBLE);
        } else {
            video_ll.setVisibility(View.GONE);
        }

        sign_ll.removeAllViews();
        if (square.levelList != null && square.levelList.size() > 0) {
            for (String level : square.levelList) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                sign_ll.addView(level_ll);
            }
        }

        if (StringUtils.isNotEmpty(square.content)) {
            // Any exception from setText on the sticker view is logged, and the view keeps
            // whatever text it had.
            try {
                content_tv.setText(square.content);
            } catch (Exception e) {
                DebugUtils.printException(e);
            }
        }

        image_content_one_ll.removeAllViews();
        image_content_two_ll.removeAllViews();
        image_content_three_ll.removeAllViews();
        List<String> paths = new ArrayList<String>();
        // At most nine images are shown, three per row: indexes 0–2 go to row one, 3–5 to row two
        // and 6–8 to row three. With five images row one gets three, row two gets two and row
        // three stays empty. imageList must not be null.
        for (int i = 0; i < (square.imageList.size() > 9 ? 9 : square.imageList.size()); i++) {
            // pos and url are copied into finals so each click listener captures its own index.
            final int pos = i;
            final String url = square.imageList.get(i);
            LinearLayout content_ll = PublicUtils.createImageItem(context, url);
            content_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the viewer on the same index, since paths holds the URLs in thumbnail
                    // order.
                    gallery_vp.setCurrentItem(pos);
                    image_rl.setVisibility(View.VISIBLE);
                }
            });
            if (i < 3) {
                image_content_one_ll.addView(content_ll);
            } else if (i >= 3 && i < 6) {
                image_content_two_ll.addView(content_ll);
            } else {
                image_content_three_ll.addView(content_ll);
            }

            paths.add(url);
        }
        // Uses the pager's own inner adapter type, built from the URL list, not the
        // ViewPagerAdapter declared in this class.
        gallery_vp.setAdapter(gallery_vp.new ViewPagerAdapter(paths));
        gallery_vp.setCurrentItem(0);
        gallery_vp.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                // A single tap first dismisses the save bar if it is shown, and otherwise closes
                // the viewer; a double tap opens the save bar.
                if(save_ll.getVisibility() == View.VISIBLE){
                    save_ll.setVisibility(View.GONE);
                }else{
                    image_rl.setVisibility(View.GONE);
                }
            }
        });
        gallery_vp.setOnDoubleTapListener(new MatrixImageView.OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                save_ll.setVisibility(View.VISIBLE);
            }
        });

        if (StringUtils.isNotEmpty(square.pubDate)) {
            time_tv.setText(square.pubDate);
        }

        // isZan == 1 selects the highlighted thumb; any other value shows the plain one.
        if (square.isZan == 1) {
            good_iv.setImageResource(R.drawable.good_select);
        } else {
            good_iv.setImageResource(R.drawable.good);
        }

        // The same count fills both the like label and the like-user tab title, whose format
        // string takes it as its argument.
        if (StringUtils.isNotEmpty(square.zanNum)) {
            good_number_two_tv.setText(getString(R.string.square_detail_like_number) + "(" + square.zanNum + ")");
            agent_user_btn.setText(getString(R.string.space_zan_title, square.zanNum));
        }
        if (StringUtils.isNotEmpty(square.commentNum)) {
            // The comment count goes into the comment tab title the same way.
            normal_user_btn.setText(getString(R.string.space_comment_title, square.commentNum));
        }
    }

    /**
     * Reads the dataList field from the response object and lets Gson map that text to ZanUser
     * objects; any failure, such as invalid JSON or a missing field, is logged and yields null.
     */
    private ArrayList<ZanUser> parseZanUserData(String data) {
        ArrayList<ZanUser> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<ZanUser>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    /**
     * Same parsing as parseZanUserData, producing Comment objects.
     */
    private ArrayList<Comment> parseCommentData(String data) {
        ArrayList<Comment> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<Comment>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    private void createZanUserUI() {
        // A null list from a failed parse leaves the rows already shown untouched; a non-null
        // empty list clears them.
        if (zanList != null) {
            like_user_ll.removeAllViews();
            for (int i = 0; i < zanList.size(); i++) {
                ZanUser zanUser = zanList.get(i);
                LinearLayout ll = createLikeItem(zanUser);
                if (ll != null) {
                    like_user_ll.addView(ll);
                }
            }
        }
    }

    private void createCommentUI() {
        if (commentList != null) {
            comment_ll.removeAllViews();
            for (int i = 0; i < commentList.size(); i++) {
                Comment comment = commentList.get(i);
                LinearLayout ll = createCommentItem(comment);
                if (ll != null) {
                    comment_ll.addView(ll);
                }
            }
        }
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the activity,
     * the main thread, and every branch below may touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 0 is the detail; a null parse result stops the chain here, so no like users or
            // comments are loaded.
            if (msg.arg1 == 0) {
                String data = (String) msg.obj;
                square = new Gson().fromJson(data, SquareDetail.class);
                if (square != null) {
                    createDetailUI();
                    loadLikeUser();
                }
            } else if (msg.arg1 == 1) {
                String data = (String) msg.obj;
                zanList = parseZanUserData(data);
                createZanUserUI();
                loadComment();
            } else if (msg.arg1 == 2) {
                // Code 2 is the last step of the chain, so the dialog opened in fetchData is
                // closed here.
                dismissProgressDialog();
                String data = (String) msg.obj;
                commentList = parseCommentData(data);
                createCommentUI();
            } else if (msg.arg1 == 3) {
                dismissProgressDialog();
                //发送评论
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard used for typing before the input bar is reset.
                imm.hideSoftInputFromWindow(mExtSendInfo.getWindowToken(), 0);

                if (_panel.isPopup()) {
                    _panel.dismiss();
                    _btnEmo.setBackgroundResource(R.drawable.emoji);
                }

                mExtSendInfo.setText("");
                input_ll.setVisibility(View.GONE);
                ll_action.setVisibility(View.VISIBLE);
                // Reloads detail, like users and comments so the new comment and the updated
                // counts appear.
                updateDetail();
            } else if (msg.arg1 == 4) {
                dismissProgressDialog();
                // Reloads so isZan, the thumb icon and the like count reflect the toggle.
                updateDetail();
            }
        }
    };

    @Override
    public void didSelectSticker(StickerInfo info) {
        if (_panel.isPopup()) {
            _panel.dismiss();
        }
        _btnEmo.setBackgroundResource(R.drawable.emoji);
    }

    //sticker
    private StickerEditText mExtSendInfo;
    /**
     * These sticker fields are assigned in initWidget and then used by handleWidget, the key
     * handler, cancel and mHandler.
     */
    private StickerButton _btnEmo;
    private StickerInputView _panel;

    /**
     * Pager adapter over a fixed list of prebuilt views; it keeps no saved state.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        ArrayList<LinearLayout> viewList;

        public ViewPagerAdapter(ArrayList<LinearLayout> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        /**
         * Adds the view at child index 0 and returns the view itself as the page key, which is why
         * isViewFromObject can compare by identity.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(viewList.get(position), 0);
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter saves nothing, and restoreState ignores what it
            // gets.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Removes the same view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((ViewPager) collection).removeView(viewList.get(position));
        }
    }
}
