/*
 * Shows one square post, fetched by the id in the launching intent, and lets the user like it,
 * share it, play its video, browse and save its images, and see who liked it. Each network call
 * runs on its own thread and posts its reply to mHandler with a request number, and the branch for
 * that number starts the next step. The load runs in a fixed chain: detail (0), then the first
 * like list (1), then the second like list (2), then the manager check (3). A like or unlike (4)
 * reruns the whole chain from the detail request. The fields square, xiaobaiList, dailiList, type
 * and isManager hold what the chain has loaded so far, and the click handlers read them.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.SquareDetail;
import cn.evnerex.com.midan.data.ZanUser;
import cn.evnerex.com.midan.dialog.WeixinDialog;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvoria.album.view.AlbumViewPager;
import com.renvoria.album.view.MatrixImageView;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.norromex.show.sdk.StickerTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareDetailActivity extends MiDanActivity{
    ImageView avatar_iv, good_iv;
    TextView name_tv, time_tv, good_number_tv, good_number_two_tv;
    StickerTextView content_tv;
    LinearLayout sign_ll, video_ll, image_content_one_ll, image_content_two_ll, like_user_ll;
    LinearLayout image_content_three_ll, save_ll;
    RelativeLayout image_rl, like_rl;
    AlbumViewPager gallery_vp;
    ImageButton normal_user_btn, agent_user_btn;
    Button operation_btn;

    /**
     * Post id from the intent extra "id"; -1 when the extra is missing, in which case fetchData
     * sends no request.
     */
    int id;
    /**
     * Filled by request numbers 1 and 2; each stays null until its reply is parsed, or if parsing
     * fails, and a null list leaves its tab inert.
     */
    ArrayList<ZanUser> xiaobaiList, dailiList;
    SquareDetail square;
    /**
     * type is the like-list tab on screen: 0 for xiaobaiList, 1 for dailiList. It starts at 0,
     * which matches what createZanUserUI shows first. isManager is set from the manager-check
     * reply, and only the value 1 lets operation open the invite screen.
     */
    int type, isManager;
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };

    /**
     * Built while the activity is constructed, so it runs on that thread and may touch views.
     * msg.arg1 holds the same number each request passes to handleResponse, and it picks the
     * branch.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The detail reply is parsed and drawn. The like lists are fetched only when isCreate
            // is 1; otherwise the loading dialog closes here and the chain stops.
            if (msg.arg1 == 0) {
                String data = (String) msg.obj;
                square = new Gson().fromJson(data, SquareDetail.class);
                if (square != null) {
                    createDetailUI();
                    if (square.isCreate == 1) {
                        like_rl.setVisibility(View.VISIBLE);
                        loadLikeUser(1, 1);
                    } else {
                        dismissProgressDialog();
                    }
                }
            } else if (msg.arg1 == 1) {
                String data = (String) msg.obj;
                // The type-1 list reply goes into xiaobaiList. The type-2 request follows whether
                // or not parsing succeeded, so both lists always load in this order.
                xiaobaiList = parseZanUserData(data);
                loadLikeUser(2, 2);
            } else if (msg.arg1 == 2) {
                String data = (String) msg.obj;
                dailiList = parseZanUserData(data);
                // The manager check runs only for a signed-in user, because its request sends
                // MiDanApp.uid.
                createZanUserUI();
                if (StringUtils.isNotEmpty(MiDanApp.uid)) {
                    checkManager();
                }
            } else if (msg.arg1 == 3) {
                // Last link of the chain: the loading dialog opened by fetchData or like closes
                // here. isManager keeps its old value if the JSON has no "result" key or fails to
                // parse.
                dismissProgressDialog();
                String data = (String) msg.obj;
                try {
                    JSONObject obj = new JSONObject(data);
                    if (obj != null && obj.has("result")) {
                        isManager = obj.getInt("result");
                    }
                } catch (JSONException e) {
                    DebugUtils.printException(e);
                }
            } else if (msg.arg1 == 4) {
                // A like toggle finished, so the whole detail is fetched again; the reply brings
                // back fresh isZan and zanNum values and redraws the icon and counts.
                updateDetail();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // The id is read before super.onCreate is called.
        id = getIntent().getIntExtra("id", -1);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        // Back first closes an open image viewer and its save bar. Only when no viewer is open
        // does it finish with no transition animation. Other keys return false without calling
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (image_rl.getVisibility() == View.VISIBLE) {
                image_rl.setVisibility(View.GONE);
                save_ll.setVisibility(View.GONE);
            } else {
                finish();
                overridePendingTransition(0,0);
            }
            consume = true;
        }
        return consume;
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_square_detail);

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
        good_number_tv = (TextView) findViewById(R.id.good_number_tv);
        like_rl = (RelativeLayout) findViewById(R.id.like_rl);
        good_number_two_tv = (TextView) findViewById(R.id.good_number_two_tv);
        normal_user_btn = (ImageButton) findViewById(R.id.normal_user_btn);
        agent_user_btn = (ImageButton) findViewById(R.id.agent_user_btn);
        like_user_ll = (LinearLayout) findViewById(R.id.like_user_ll);
        operation_btn = (Button) findViewById(R.id.operation_btn);
        image_rl = (RelativeLayout) findViewById(R.id.image_rl);
        gallery_vp = (AlbumViewPager) findViewById(R.id.gallery_vp);
        save_ll = (LinearLayout) findViewById(R.id.save_ll);
    }

    @Override
    protected void handleWidget() {

    }

    @Override
    protected void fetchData() {
        // No id means nothing loads and no dialog is shown.
        if (id != -1) {
            startProgressDialog(R.string.loading);
            updateDetail();
        }
    }

    private void updateDetail() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://api.example/cgi-bin/square_info";
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                // Sends the id as a string, e.g. 42 becomes "42". The uid goes in only when signed
                // in, so the request works for guests too.
                params.add(new NameValuePair("id", id+""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);

                if (StringUtils.isNotEmpty(MiDanApp.uid)) {
                    params.add(new NameValuePair("uid", ""+MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                }

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);

                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };

        (new Thread(r)).start();
    }

    /**
     * The type argument hides the field of the same name; it is the list kind sent to the server,
     * and requestId picks the mHandler branch that parses the reply (1 fills xiaobaiList, 2 fills
     * dailiList).
     */
    private void loadLikeUser(final int type, final int requestId) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://api.example/cgi-bin/square_zan_list";
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("type", ""+type));
                DebugUtils.printMessage("MiDan", "Http Request param type: " + type);
                params.add(new NameValuePair("id", id+""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);

                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, requestId);
            }
        };

        (new Thread(r)).start();
    }

    private void checkManager() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://api.example/cgi-bin/is_tutor_manager";
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);

                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 3);
            }
        };

        (new Thread(r)).start();
    }

    public void back(View view) {
        finish();
    }

    public void info(View view) {
        // A uid of -1 means there is no profile to open, so the tap does nothing.
        if (square.uid != -1) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 1);  // 广场用户信息
            bundle.putInt("uid", square.uid);
            ActivityUtils.startActivity(this, InfoActivity.class, bundle);
        }
    }


    public void play(View view) {
        // The media string is handed to the player unchanged as its "url" extra.
        if (StringUtils.isNotEmpty(square.media)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", square.media);
            ActivityUtils.startActivity(context, VideoPlayActivity.class, bundle);
        }
    }

    public void share(View view) {
        // Sharing needs a loaded post with text content; before the detail reply arrives, square
        // is null and the tap is ignored.
        if (square != null && StringUtils.isNotEmpty(square.content)) {
            WeixinDialog dialog = new WeixinDialog(context);
            dialog.init(id+"", 2);

            dialog.show();
        }
    }

    public void like(View view) {
        // Liking needs a signed-in user. Guests get no request and no feedback.
        if (!StringUtils.isEmpty(MiDanApp.uid)) {
            startProgressDialog(R.string.loading);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String url = "https://api.example/cgi-bin/square_zan";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    String tic = PublicUtils.createTic();
                    params.add(new NameValuePair("tic", tic));
                    DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                    params.add(new NameValuePair("uid", MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                    params.add(new NameValuePair("id", id+""));
                    DebugUtils.printMessage("MiDan", "Http Request param id: " + id);

                    // The toggle direction comes from the last loaded isZan: 1 sends type 2, any
                    // other value sends type 1. The value is read on the worker thread at send
                    // time.
                    int type = 1;   // 点赞
                    if (square.isZan == 1) {
                        type = 2;  // 取消点赞
                    }

                    params.add(new NameValuePair("type", ""+type));
                    DebugUtils.printMessage("MiDan", "Http Request param type: " + type);

                    RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);

                    PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 4);
                }
            };

            (new Thread(r)).start();
        }
    }

    public void normalUser(View view) {
        // Switches to the xiaobaiList tab. It does nothing if that tab is already showing or the
        // list never loaded. The operation button appears only when the list has entries.
        if (type != 0 && xiaobaiList != null) {
            normal_user_btn.setImageResource(R.drawable.normal_user_selected);
            agent_user_btn.setImageResource(R.drawable.agent_user_unselect);
            type = 0;

            like_user_ll.removeAllViews();
            for (int i=0;i<xiaobaiList.size();i++) {
                ZanUser zanUser = xiaobaiList.get(i);
                LinearLayout ll = createLikeItem(zanUser);
                if (ll != null) {
                    like_user_ll.addView(ll);
                }
            }

            if (xiaobaiList.size() > 0) {
                operation_btn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void agentUser(View view) {
        // Switches to the dailiList tab under the same rule. The operation button is always hidden
        // on this tab, because operation works only on xiaobaiList.
        if (type != 1 && dailiList != null) {
            normal_user_btn.setImageResource(R.drawable.normal_user_unselect);
            agent_user_btn.setImageResource(R.drawable.agent_user_selected);
            type = 1;

            like_user_ll.removeAllViews();
            for (int i=0;i<dailiList.size();i++) {
                ZanUser zanUser = dailiList.get(i);
                LinearLayout ll = createLikeItem(zanUser);
                if (ll != null) {
                    like_user_ll.addView(ll);
                }
            }

            operation_btn.setVisibility(View.GONE);
        }
    }

    private LinearLayout createLikeItem(ZanUser zanUser) {
        // Inflated with no parent, so each call yields a fresh row that the caller adds. Missing
        // upic or uname leaves the layout's defaults in place.
        LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_like_user, null);

        ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
        TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);

        if (StringUtils.isNotEmpty(zanUser.upic)) {
            PublicUtils.loadImage(context, avatar_iv, zanUser.upic);
        }

        if (StringUtils.isNotEmpty(zanUser.uname)) {
            name_tv.setText(zanUser.uname);
        }

        return content_ll;
    }

    public void operation(View view) {
        // Non-managers get an alert. Managers pass xiaobaiList to the next screen through the
        // static MiDanApp.zanUserList rather than the intent.
        if (isManager != 1) {
            MessageUtils.showAlert(context, R.string.square_detail_operation_alert, R.string.alert_ok);
        } else {
            MiDanApp.zanUserList = xiaobaiList;
            ActivityUtils.startActivity(this, InviteUserSelectActivity.class);
        }
    }

    public void imageHide(View view) {
        image_rl.setVisibility(View.GONE);
    }

    public void save(View view) {
        save_ll.setVisibility(View.GONE);

        // The gallery page index equals the image index, because createDetailUI fills the pager in
        // the same order as imageList. Page 2 saves imageList.get(2).
        int pos = gallery_vp.getCurrentItem();

        PublicUtils.saveImage(context, square.imageList.get(pos));
    }

    public void saveCancel(View view) {
        save_ll.setVisibility(View.GONE);
        image_rl.setVisibility(View.GONE);
    }

    /**
     * Redraws everything from square. The views are cleared before they are refilled, so running
     * it again after a like does not stack duplicate badges or images.
     */
    private void createDetailUI() {
        if (StringUtils.isNotEmpty(square.upic)) {
            PublicUtils.loadImage(context, avatar_iv, square.upic);
        }

        // 用户名
        if (StringUtils.isNotEmpty(square.uname)) {
            name_tv.setText(square.uname);
        }

        // 视频
        if (StringUtils.isNotEmpty(square.media)) {
            video_ll.setVisibility(View.VISIBLE);
        } else {
            video_ll.setVisibility(View.GONE);
        }

        // 等级
        sign_ll.removeAllViews();
        if (square.levelList != null && square.levelList.size() > 0) {
            for (String level : square.levelList) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                sign_ll.addView(level_ll);
            }
        }

        // 内容
        if (StringUtils.isNotEmpty(square.content)) {
            try {
                content_tv.setText(square.content);
            } catch (Exception e) {
                DebugUtils.printException(e);
            }
        }

        // 图片
        image_content_one_ll.removeAllViews();
        image_content_two_ll.removeAllViews();
        image_content_three_ll.removeAllViews();
        List<String> paths = new ArrayList<String>();
        // Shows at most 9 images in a 3×3 grid by index: 0–2 go to row one, 3–5 to row two, and
        // 6–8 to row three. For example, 7 images give rows of 3, 3 and 1, and images past the
        // ninth are neither shown nor paged.
        for (int i=0;i<(square.imageList.size() > 9 ? 9 : square.imageList.size());i++) {
            String url = square.imageList.get(i);
            // Each thumbnail captures its own index, so tapping it opens the full-screen pager at
            // that image.
            final int pos = i;

            LinearLayout content_ll = PublicUtils.createImageItem(context, url);
            content_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gallery_vp.setCurrentItem(pos);
                    image_rl.setVisibility(View.VISIBLE);
                }
            });

            if (i<3) {
                image_content_one_ll.addView(content_ll);
            } else if (i>=3 && i<6) {
                image_content_two_ll.addView(content_ll);
            } else {
                image_content_three_ll.addView(content_ll);
            }

            paths.add(url);
        }


        // Uses AlbumViewPager's own inner adapter over the URL list, not the ViewPagerAdapter
        // class declared below. paths holds the same URLs as the grid, in the same order.
        gallery_vp.setAdapter(gallery_vp.new ViewPagerAdapter(paths));

        gallery_vp.setCurrentItem(0);

        // A single tap first dismisses the save bar if it is showing, and only a later tap closes
        // the viewer. A double tap brings the save bar up.
        gallery_vp.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener(){
            @Override
            public void onSingleTap() {
                if (save_ll.getVisibility() == View.VISIBLE) {
                    save_ll.setVisibility(View.GONE);
                } else {
                    image_rl.setVisibility(View.GONE);
                }
            }
        });

        gallery_vp.setOnDoubleTapListener(new MatrixImageView.OnDoubleTapListener(){
            @Override
            public void onDoubleTap() {
                save_ll.setVisibility(View.VISIBLE);
            }
        });

        if (StringUtils.isNotEmpty(square.pubDate)) {
            time_tv.setText(square.pubDate);
        }

        // zanNum is shown as received. For "12" the second label reads the like-count string
        // followed by "(12)".
        if (StringUtils.isNotEmpty(square.zanNum)) {
            good_number_tv.setText(square.zanNum);
            good_number_two_tv.setText(getString(R.string.square_detail_like_number) + "(" + square.zanNum + ")");
        }

        // Only isZan 0 shows the plain icon; any other value shows the selected one.
        if (square.isZan == 0) {
            good_iv.setImageResource(R.drawable.good);
        } else {
            good_iv.setImageResource(R.drawable.good_select);
        }
    }

    /**
     * Reads the "dataList" string field and converts it with Gson. Any failure, such as a missing
     * key or bad JSON, is logged and returns null.
     */
    private ArrayList<ZanUser> parseZanUserData(String data) {
        ArrayList<ZanUser> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<ZanUser>>(){}.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }

        return dataList;
    }

    private void createZanUserUI() {
        // The first tab shows xiaobaiList. With a null or empty list, the old rows and button
        // state are left as they were.
        if (xiaobaiList != null && xiaobaiList.size() > 0) {
            operation_btn.setVisibility(View.VISIBLE);

            like_user_ll.removeAllViews();
            for (int i=0;i<xiaobaiList.size();i++) {
                ZanUser zanUser = xiaobaiList.get(i);
                LinearLayout ll = createLikeItem(zanUser);
                if (ll != null) {
                    like_user_ll.addView(ll);
                }
            }
        }
    }

    /**
     * Pages over views built in advance. Each page object is the view itself, so isViewFromObject
     * compares by identity, and getCount is the size of the list passed in.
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
            // Returns null, so no pager state is saved or restored across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }
    }
}
