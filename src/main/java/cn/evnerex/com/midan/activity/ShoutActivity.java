/*
 * Lets the user write a text post with photos (the pickers cap them at nine) and an optional
 * video, then posts it to a topic or to the general square depending on the fromGroup extra.
 * Pressing send hides the keyboard and, when photos exist, uploads them one at a time on
 * background threads. Each upload reply reaches mHandler with arg1 0, which stores the returned
 * URL and starts the next upload until uploadList matches photoList, then calls publish(). The
 * publish reply arrives with arg1 1 and shows a confirmation whose button starts the video upload
 * service and the optional share, then closes the screen. photoList, uploadList, isPub and
 * strVideoPath are shared between the UI thread and those worker threads.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.finalteam.galleryfinal.GalleryConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.loader.GlideImageLoader;
import cn.finalteam.galleryfinal.model.PhotoInfo;
import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.service.VideoUploadService;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.data.FileUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.norromex.show.core.StickerInfo;
import com.norromex.show.sdk.StickerButton;
import com.norromex.show.sdk.StickerEditText;
import com.norromex.show.sdk.StickerInputView;

import io.vov.vitamio.ThumbnailUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShoutActivity extends MiDanActivity implements StickerInputView.StickerInputListener {
    /**
     * True from onCreate until onDestroy; the publish reply only opens its dialog while this is
     * set.
     */
    boolean isRun;
    /**
     * True while a send is in progress; the back key ignores presses while it is set.
     */
    boolean isPub;
    boolean fromGroup;
    int tid;
    /**
     * Text captured when send is pressed; publish() and the share check read this copy, not the
     * live edit box.
     */
    String content;
    /**
     * File path of the recorded video; empty or null means no video is attached and no video
     * upload is started.
     */
    String strVideoPath;

    private static final String CAMERA_TEMP = Constants.EXTERNAL_STORAGE_PATH + "camera_temp.jpg";

    private static final int PICK_PHOTO = 1;       // 拾取图片
    private static final int TAKE_PHOTO = 2;       // 照相
    private static final int TAKE_VIDEO = 3;       // 录像

    private StickerEditText mExtSendInfo;
    private StickerButton _btnEmo;
    private StickerInputView _panel;

    TextView title_tv;
    ToggleButton share_cb;
    LinearLayout video_content_ll;
    LinearLayout image_content_one_ll;
    LinearLayout image_content_two_ll;
    LinearLayout image_content_three_ll;
    LinearLayout select_ll;

    /**
     * Local file paths of the chosen photos, in display order.
     */
    List<String> photoList = new ArrayList<String>();
    /**
     * Server URLs of uploaded photos, filled in the same order as photoList, so index i in one
     * matches index i in the other.
     */
    List<String> uploadList = new ArrayList<String>();

    /**
     * Runs on the thread that created it, so the upload and publish workers hand their replies
     * back here instead of touching views themselves.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Code 0 is the value uploadImage passes to handleResponse.
            if (msg.arg1 == 0) {
                String data = (String) msg.obj;
                // 上传图片成功
                try {
                    // A reply without a "url" field throws, and the whole send stops here with an
                    // error toast.
                    JSONObject obj = new JSONObject(data);
                    String url = obj.getString("url");
                    uploadList.add(url);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                    // 返回里没有图片地址：停止发表
                    dismissProgressDialog();
                    MessageUtils.showToast(context, R.string.net_err, false);
                    return;
                }
                isPub = true;

                // Worked example with three photos: uploadImage(0) replies, size 1 goes to
                // uploadImage(1), size 2 goes to uploadImage(2), and size 3 equals photoList's
                // size, so publish() runs.
                if (uploadList.size() == photoList.size()) {
                    // 图片全部上传成功，发表广场
                    publish();
                }
                else {
                    // The count of URLs received is also the index of the next photo, because
                    // uploads run strictly one after another.
                    uploadImage(uploadList.size());
                }
            }
            else if (msg.arg1 == 1) {
                // 广场发表返回
                dismissProgressDialog();
                final String data = (String) msg.obj;

                if (isRun) {
                    MessageUtils.showAlert(context, false, 0, R.string.shout_success, R.string.alert_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stays -1 when the reply cannot be parsed, which skips the
                                    // video upload below but still allows the share and finish.
                                    int id = -1;
                                    try {
                                        JSONObject obj = new JSONObject(data);
                                        id = obj.getInt("id");
                                    } catch (Exception e) {
                                        DebugUtils.printException(e);
                                    }

                                    if (id != -1) {
                                        // The video is sent by the service only after the post
                                        // exists, because it needs the new post id.
                                        if (StringUtils.isNotEmpty(strVideoPath)) {
                                            // 上传视频
                                            Intent i = new Intent(context, VideoUploadService.class);
                                            i.putExtra("id", id);
                                            i.putExtra("path", strVideoPath);
                                            startService(i);
                                        }
                                    }

                                    // Sharing needs both the toggle on and non-empty content; the
                                    // link carries the new post id.
                                    if (share_cb.isChecked() && StringUtils.isNotEmpty(content)) {
                                        // Launcher icon wrapped as an image but reported as a web
                                        // page media type, so the share is built as a link.
                                        UMImage image = new UMImage(context, R.drawable.ic_launcher) {
                                            @Override
                                            public UMediaObject.MediaType getMediaType() {
                                                return UMediaObject.MediaType.WEBPAGE;
                                            }
                                        };

                                        ShareAction shareAction = new ShareAction(ShoutActivity.this);
                                        shareAction.withTitle("吆喝发布");
                                        shareAction.withText("我发布了一条新的吆喝");
                                        shareAction.withMedia(image);
                                        shareAction.withTargetUrl("http://sns.shout.example/m/square_info/view.htm?id=" + id);
                                        // Shares to the single target named here; the callback
                                        // below closes the screen whatever the share's outcome.
                                        shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).share();
                                    }

                                    // Closes the screen right after the share starts;
                                    // umShareListener also calls finish when the share reports
                                    // back.
                                    finish();
                                }
                            });
                }
            }
        }
    };

    /**
     * Each of the three callbacks, success, error and cancel, ends the screen the same way.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context and both extras are set before the base class's onCreate; fromGroup defaults to
        // false and tid to -1 when the caller leaves them out.
        context = this;
        fromGroup = getIntent().getBooleanExtra("fromGroup", false);
        tid = getIntent().getIntExtra("tid", -1);

        super.onCreate(savedInstanceState);

        isRun = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared so a publish reply that arrives after the screen is gone shows no dialog.
        isRun = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back is always consumed: the first press closes an open sticker panel, otherwise it
        // leaves without animation unless a send is in progress. Other keys return false and are
        // not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_panel.isPopup()) {
                _panel.dismiss();
                _btnEmo.setBackgroundResource(R.drawable.emoji);
            }
            else if (!isPub) {
                finish();
                overridePendingTransition(0, 0);
            }

            result = true;
        }

        return result;
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_shout);

        mExtSendInfo = (StickerEditText) findViewById(R.id.mExtSendInfo);
        _btnEmo = (StickerButton) findViewById(R.id.btnEmo);
        _panel = (StickerInputView) findViewById(R.id.panelEmo);

        title_tv = (TextView) findViewById(R.id.title_tv);

        video_content_ll = (LinearLayout) findViewById(R.id.video_content_ll);
        image_content_one_ll = (LinearLayout) findViewById(R.id.image_content_one_ll);
        image_content_two_ll = (LinearLayout) findViewById(R.id.image_content_two_ll);
        image_content_three_ll = (LinearLayout) findViewById(R.id.image_content_three_ll);
        select_ll = (LinearLayout) findViewById(R.id.select_ll);

        share_cb = (ToggleButton) findViewById(R.id.share_cb);

        // 隐藏表情面板的分类栏
        View panelMenu = _panel.d.getContentView().findViewById(R.id.emoticons_tab);
        ViewGroup.LayoutParams panelMenuParams = panelMenu.getLayoutParams();
        panelMenuParams.height = 0;
        panelMenu.setLayoutParams(panelMenuParams);

        // 通过反射切换到emoji表情页
        Class clazz = _panel.getClass();
        Method method;
        try {
            method = clazz.getDeclaredMethod("a", StickerInputView.class, String.class);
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

        // Links button, panel, root view and edit box so the panel can pop up and insert stickers;
        // this activity receives sticker picks through didSelectSticker.
        _btnEmo.setStickerInputView(_panel);
        _panel.setRootView(findViewById(R.id.parent));
        _panel.setStickerEditText(mExtSendInfo);
        _panel.setStickerButton(_btnEmo);
        _panel.setStickerInputListener(this);

        // Only the title changes for topic posts; the layout is otherwise shared with square
        // posts.
        if (fromGroup) {
            title_tv.setText(R.string.group_space_pub_title);
        }
    }

    @Override
    protected void handleWidget() {
        mExtSendInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false after resetting the icon, so the edit box still takes the touch
                // and raises its keyboard.
                _btnEmo.setBackgroundResource(R.drawable.emoji);

                return false;
            }

        });

        _btnEmo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button shows the mode you would switch to: the emoji icon while the panel is
                // closed, the keyboard icon while it is open.
                if (_panel.isPopup()) {
                    _panel.dismiss();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        _btnEmo.setBackgroundDrawable(getResources().getDrawable(R.drawable.emoji));
                    }
                    else {
                        _btnEmo.setBackgroundDrawable(getResources().getDrawable(R.drawable.emoji));
                    }
                }
                else {
                    _panel.popup();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        _btnEmo.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard));
                    }
                    else {
                        _btnEmo.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard));
                    }
                }
            }
        });

        share_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tells the user whether the post will also be shared after it is sent.
                MessageUtils.showToast(context, isChecked ? R.string.group_space_pub_share : R.string.group_space_pub_unshare,
                        false);
            }
        });
    }

    @Override
    protected void fetchData() {
        // Do Nothing
    }

    public void cancel(View v) {
        finish();
    }

    public void publish(View v) {
        // Hides the keyboard before the progress dialog appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mExtSendInfo.getWindowToken(), 0);// 强制隐藏键盘

        content = mExtSendInfo.getText().toString();
        // Empty text is rejected before any upload starts, so isPub stays false.
        if (StringUtils.isEmpty(content)) {
            MessageUtils.showToast(context, R.string.shout_content_empty, false);
        }
        else {
            // Set before the first worker starts, so back is ignored from this point on.
            isPub = true;

            // 先上传图片，图片全部上传完毕后发表广场
            startProgressDialog(R.string.loading, false);

            if (photoList.size() > 0) {
                uploadImages();
            }
            else {
                publish();
            }
        }
    }

    // 上传广场图片
    private void uploadImages() {
        // A send again after a failure uploads every photo afresh.
        uploadList.clear();
        // Starts the chain at index 0; mHandler asks for each later index.
        uploadImage(0);
    }

    /**
     * Uploads the photo at index pos on a new thread; pos must be within photoList.
     */
    private void uploadImage(final int pos) {
        // 开启发配线程
        Runnable r = new Runnable() {
            public void run() {
                // 配置URL地址
                String url = "https://sns.shout.example/cgi-bin/upload_pic";
                List <NameValuePair> params = new ArrayList <NameValuePair>();

                // tic Token字符串
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));

                // 图片数据
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params, "file", photoList.get(pos),
                        "image/jpeg");

                // Cleared before the response is handled, so that after a failed upload the back key
                // closes the screen again; a successful reply sets it again and the chain goes on.
                isPub = false;

                // 处理响应数据
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };

        new Thread(r).start();
    }

    /**
     * Posts the text and any uploaded image URLs on a new thread; it is called once every photo
     * has a URL, or at once when there are none.
     */
    private void publish() {
        // 开启发配线程
        Runnable r = new Runnable() {
            public void run() {
                String url;
                // 配置URL地址
                if (fromGroup) {
                    url = "https://sns.shout.example/cgi-bin/topic_pub";
                }
                else {
                    url = "https://sns.shout.example/cgi-bin/square_pub";
                }

                List <NameValuePair> params = new ArrayList <NameValuePair>();

                // tic Token字符串
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));

                // uid 用户的Id号
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                // tid 话题Id号
                if (fromGroup) {
                    params.add(new NameValuePair("tid", "" + tid));
                    DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
                }

                // content 内容
                try {
                    // The UTF-8 bytes are read back as ISO-8859-1, one char per byte, so a
                    // three-byte Chinese character becomes three chars; if this throws, the
                    // content field is left out.
                    String contentNew = new String(content.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("content", contentNew));
                    DebugUtils.printMessage("MiDan", "Http Request param content: " + contentNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }

                // image 图片路径（多张图片逗号分隔）
                String image = "";
                // Joins the URLs with commas, e.g. three photos give "u0,u1,u2"; the i < 9 test
                // keeps at most the first nine.
                for (int i=0; i<photoList.size(); i++) {
                    if (i == 0) {
                        image = uploadList.get(i);
                    }
                    else if (i < 9) {
                        image += "," + uploadList.get(i);
                    }
                }

                // With no photos the image field is left out entirely.
                if (!image.equals("")) {
                    params.add(new NameValuePair("image", image));
                    DebugUtils.printMessage("MiDan", "Http Request param image: " + image);
                }

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);

                // Cleared before the reply is handled, so after a failed post the back key closes
                // the screen again.
                isPub = false;

                // 处理响应数据
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }
        };

        new Thread(r).start();
    }

    public void photo(View v) {
        // Nine is the photo limit; at nine the source picker is not shown.
        if (photoList.size() >= 9) {
            MessageUtils.showAlert(context, R.string.community_publish_image_alert, R.string.alert_ok);
        }
        else {
            // Closes the sticker panel so it does not sit on top of the source picker.
            if (_panel.isPopup()) {
                _panel.dismiss();
                _btnEmo.setBackgroundResource(R.drawable.emoji);
            }

            select_ll.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public void gallery(View v) {
        select_ll.setVisibility(LinearLayout.GONE);

        GalleryConfig.Builder builder = new GalleryConfig.Builder(this);
        builder.imageloader(new GlideImageLoader());
        builder.mutiSelect();
        // Lets the gallery add only the remaining room, e.g. with four photos already chosen it
        // allows five more.
        builder.mutiSelectMaxSize(9 - photoList.size());
        GalleryConfig config = builder.build();
        GalleryFinal.open(config);
    }

    public void camera(View v) {
        select_ll.setVisibility(LinearLayout.GONE);

        // The capture app writes into the shared temp file; if no app can handle the intent, the
        // start throws and an alert is shown instead.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CAMERA_TEMP)));
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception e) {
            MessageUtils.showAlert(context, R.string.take_photo_app_none, R.string.alert_ok);
            DebugUtils.printException(e);
        }
    }

    public void photoCancel(View v) {
        select_ll.setVisibility(LinearLayout.GONE);
    }

    public void video(View v) {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality of 0 asks the capture app for a low-quality recording, keeping the file small.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
        startActivityForResult(intent, TAKE_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002: 图库选择请求，1000: 图库选择成功
        if (requestCode == 1002) {
            if (resultCode == 1000) {
                // Entries that are null, and a null list, are skipped.
                List<PhotoInfo> photoInfoList = (List<PhotoInfo>) data.getSerializableExtra("gallery_result_list_data");
                if (photoInfoList != null) {
                    for (PhotoInfo photoInfo : photoInfoList) {
                        if (photoInfo != null) {
                            handleImage(photoInfo.getPhotoPath());
                        }
                    }
                }
            } else {
                MessageUtils.showAlert(context, R.string.choose_image_fail, R.string.alert_ok);
            }
        }
        else if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The photo is read from the temp path given to the capture app, since it was
                // written there rather than returned in the intent.
                handleImage(CAMERA_TEMP);
            }
            else {
                MessageUtils.showAlert(context, R.string.take_photo_fail, R.string.alert_ok);
            }
        }
        else if (requestCode == TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                handleVideo(data);
            }
            else {
                MessageUtils.showAlert(context, R.string.take_video_fail, R.string.alert_ok);
            }
        }
    }

    /**
     * Adds one picture to photoList, first rewriting it under a new timestamped name when it came
     * from the camera or is at least 600 pixels in either dimension.
     */
    private void handleImage(String filePath) {
        // 对图片进行适当缩放，保存到SD卡上
        Bitmap bm = BitmapFactory.decodeFile(filePath);

        // 如果照片小于600x600则不需要重新保存
        boolean reSaveImage = false;

        // Every capture reuses the same temp path, so camera shots are always copied to their own
        // file; otherwise the next capture would overwrite an earlier entry.
        if (filePath.equals(CAMERA_TEMP)) {
            reSaveImage = true;
        }
        else {
            int originalWidth = bm.getWidth();
            int originalHeight = bm.getHeight();
            // Either side decides, e.g. 800x500 is rewritten while 500x500 is kept at its original
            // path.
            if (originalWidth >= 600 || originalHeight >= 600) {
                reSaveImage = true;
            }
        }

        if (reSaveImage) {
            // Rotation is applied before resizing, with the original path passed so the helper
            // reads that file.
            bm = PublicUtils.rotateIfNeed(bm, filePath);
            bm = PublicUtils.resizeIfBiggerThan(bm, 600, 600);

            filePath = Constants.EXTERNAL_STORAGE_PATH + System.currentTimeMillis() + ".jpg";
            FileUtils.saveImageToExternalStorage(filePath, bm);
        }

        photoList.add(filePath);

        updatePhotoUI();
    }

    /**
     * Rebuilds all thumbnails from photoList, three per row: indexes 0 to 2 go in the first row, 3
     * to 5 in the second, and 6 and above in the third.
     */
    private void updatePhotoUI() {
        image_content_one_ll.removeAllViews();
        image_content_two_ll.removeAllViews();
        image_content_three_ll.removeAllViews();

        for (int i=0; i<photoList.size(); i++){
            String path = photoList.get(i);
            LinearLayout content_ll = createPhotoItem(context, path);
            if (i < 3){
                image_content_one_ll.addView(content_ll);
            }
            else if (i >= 3 && i < 6){
                image_content_two_ll.addView(content_ll);
            }
            else{
                image_content_three_ll.addView(content_ll);
            }
        }
    }

    /**
     * Builds one thumbnail whose delete button removes the matching path from photoList and
     * redraws every row.
     */
    private LinearLayout createPhotoItem(Context context, final String path){
        final LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_photo, null);

        ImageView photo_iv = (ImageView) content_ll.findViewById(R.id.photo_iv);
        ImageButton delete_btn = (ImageButton) content_ll.findViewById(R.id.delete_btn);

        Bitmap bm = FileUtils.loadImageFromExternalStorage(path);
        photo_iv.setImageBitmap(bm);

        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches by path, not by position, because positions change as photos are
                // removed.
                for (int i = 0; i < photoList.size(); i++) {
                    if (photoList.get(i).equals(path)) {
                        photoList.remove(i);

                        updatePhotoUI();
                    }
                }
            }
        });

        return content_ll;
    }

    private void handleVideo(Intent data) {
        Uri uriVideo = data.getData();
        // Looks up the recorded clip in the media store to get its file path from the data column;
        // nothing is attached if the query returns no row.
        Cursor cursor = getContentResolver().query(uriVideo, null, null, null, null);
        if (cursor.moveToNext()) {
            strVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

            // Only one video is kept: a new recording replaces the old thumbnail and path.
            video_content_ll.removeAllViews();

            DebugUtils.printMessage("strVideoPath", strVideoPath);

            // Builds the preview frame from the file path just read from the media store.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(context, strVideoPath, 426);

            final LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_photo, null);

            ImageView photo_iv = (ImageView) content_ll.findViewById(R.id.photo_iv);
            ImageButton delete_btn = (ImageButton) content_ll.findViewById(R.id.delete_btn);

            photo_iv.setImageBitmap(bm);

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty path makes the success dialog skip the video upload service.
                    strVideoPath = "";

                    video_content_ll.removeView(content_ll);
                }
            });

            video_content_ll.addView(content_ll);
        }
    }

    @Override
    public void didSelectSticker(StickerInfo stickerInfo) {
        // After a sticker is picked the panel closes and the button goes back to the emoji icon,
        // ready to reopen it.
        if (_panel.isPopup()) {
            _panel.dismiss();
        }

        _btnEmo.setBackgroundResource(R.drawable.emoji);
    }
}
