/*
 * Shows one group's details, taken from the launching intent and the shared MiDanApp.group, and
 * lets a user who may edit change the name, description and cover photo, or leave or delete the
 * group. Edits come back from sub-activities through onActivityResult. A new cover is captured or
 * picked into a fixed file on external storage, cropped if it came from the camera, and uploaded
 * when the user submits. All network requests run on new threads and finish in mHandler, which
 * branches on msg.arg1 values 0, 1 and 2, the same numbers passed as the last argument of
 * PublicUtils.handleResponse by uploadImage, submit and delete/exit.
 */
package cn.evnerex.com.midan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.data.FileUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupInfoActivity extends MiDanActivity {
    
    /**
     * Request codes for startActivityForResult. They must stay distinct because onActivityResult
     * and handlePhoto route on them alone.
     */
    private static final int PICK_PHOTO = 1;
    private static final int TAKE_PHOTO = 2;
    private static final int CROP_PHOTO = 3;
    private static final int CHANGE_NAME = 4;
    private static final int CHANGE_DESC = 5;
    
    /**
     * The camera writes the full photo to the first file. The crop or pick step writes the final
     * square image to the second file, which is the one shown and uploaded.
     */
    private static final String ORIGINAL_PHOTO_FILE = Constants.EXTERNAL_STORAGE_PATH + "original_info_photo.jpg";
    private static final String PHOTO_FILE = Constants.EXTERNAL_STORAGE_PATH + "info_photo.jpg";

    ImageView title_bg_iv;
    ImageView sign_iv;
    TextView admin_name_tv;
    LinearLayout sign_ll;
    TextView sign_tv;
    TextView name_tv;
    ImageView name_arrow_iv;
    TextView id_tv;
    TextView desc_tv;
    ImageView desc_arrow_iv;
    LinearLayout select_ll;
    Button submit_btn;
    Button func_btn;
    
    /**
     * Set by handlePhoto once a new cover has been saved to PHOTO_FILE. submit(View) checks it to
     * decide whether to upload before updating.
     */
    boolean updateImage;
    /**
     * tid, relation and manager fall back to -1 when the extra is missing. relation 1 offers
     * delete. relation 2 with manager 0 makes the screen read-only.
     */
    int tid;
    int relation;
    int manager;
    String cover;
    String title;
    String intro;
    /**
     * Copies of the name and description text, taken on the UI thread in submit(View) so the
     * background request reads plain strings rather than views.
     */
    String name;
    String desc;
    
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Upload finished: the returned JSON's "url" becomes the new cover, and the update
            // request follows. The progress dialog stays open until that second request reports
            // back.
            if (msg.arg1==0) {
                String data = (String)msg.obj;
                try {
                    JSONObject result = new JSONObject(data);
                    String url = result.getString("url");
                    submit(url);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
            } else if (msg.arg1==1) {
                dismissProgressDialog();
                String message = (String)msg.obj;
                if (StringUtils.isNotEmpty(message)) {
                    MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                }
            } else if (msg.arg1==2) {
                dismissProgressDialog();
                String message = (String)msg.obj;
                if (StringUtils.isNotEmpty(message)) {
                    MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityUtils.startActivity(context, GroupActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            finish();                            
                        }});
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing string extras stay null, and initWidget's isNotEmpty checks then leave the
        // matching views at their layout defaults.
        context = this;
        tid = getIntent().getIntExtra("tid", -1);
        relation = getIntent().getIntExtra("relation", -1);
        manager = getIntent().getIntExtra("manager", -1);
        cover = getIntent().getStringExtra("cover");
        title = getIntent().getStringExtra("title");
        intro = getIntent().getStringExtra("intro");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_group_info);
        submit_btn = (Button)findViewById(R.id.submit_btn);
        title_bg_iv = (ImageView)findViewById(R.id.title_bg_iv);
        sign_iv = (ImageView)findViewById(R.id.sign_iv);
        admin_name_tv = (TextView)findViewById(R.id.admin_name_tv);
        sign_ll = (LinearLayout)findViewById(R.id.sign_ll);
        sign_tv = (TextView)findViewById(R.id.sign_tv);
        name_tv = (TextView)findViewById(R.id.name_tv);
        name_arrow_iv = (ImageView)findViewById(R.id.name_arrow_iv);
        id_tv = (TextView)findViewById(R.id.id_tv);
        desc_tv = (TextView)findViewById(R.id.desc_tv);
        desc_arrow_iv = (ImageView)findViewById(R.id.desc_arrow_iv);
        select_ll = (LinearLayout)findViewById(R.id.select_ll);
        func_btn = (Button)findViewById(R.id.func_btn);
        // MiDanApp.group is shared app-wide state. The admin name, level badges and signature are
        // filled only when it and each value are present.
        if (MiDanApp.group != null) {
            if (StringUtils.isNotEmpty(MiDanApp.group.uname)) {
                admin_name_tv.setText(MiDanApp.group.uname);
            }
            if (MiDanApp.group.levelList != null && MiDanApp.group.levelList.size() > 0) {
                for (String level : MiDanApp.group.levelList) {
                    // One badge view is added for each level string, in list order.
                    LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                    sign_ll.addView(level_ll);
                }
            }
            if (StringUtils.isNotEmpty(MiDanApp.group.usign)) {
                sign_tv.setText(MiDanApp.group.usign);
            }
        }
        // The same cover URL fills both the header background and the small avatar.
        if (StringUtils.isNotEmpty(cover)) {
            PublicUtils.loadImage(context, title_bg_iv, cover);
            PublicUtils.loadImage(context, sign_iv, cover);
        }
        if (StringUtils.isNotEmpty(title)) {
            name_tv.setText(title);
        }
        // Shows -1 when no tid was passed.
        id_tv.setText(""+tid);
        if (StringUtils.isNotEmpty(intro)) {
            desc_tv.setText(intro);
        }
        // Only relation 1 gets the delete label. Every other value, including -1, gets exit, which
        // matches the branch in func.
        if (relation != 1) {
            func_btn.setText(R.string.group_edit_exit);
        } else {
            func_btn.setText(R.string.group_edit_delete);
        }
        // Read-only case: the save button and edit arrows are hidden. sign, name and desc test the
        // same condition, so tapping them does nothing.
        if (relation == 2 && manager == 0) {
            submit_btn.setVisibility(View.GONE);
            name_arrow_iv.setVisibility(View.GONE);
            desc_arrow_iv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleWidget() {
    }

    @Override
    protected void fetchData() {
    }
    
    public void back(View v) {
        finish();
    }
    
    /**
     * The text views are read here, before any thread starts. Without a new image, submit("")
     * sends the existing cover URL.
     */
    public void submit(View v) {
        name = name_tv.getText().toString();
        desc = desc_tv.getText().toString();
        startProgressDialog(R.string.loading);
        if (updateImage) {
            uploadImage();
        } else {
            submit("");
        }
    }
    
    /**
     * Sends PHOTO_FILE as a multipart "file" part of type image/jpeg with a new tic. The reply
     * reaches mHandler as case 0.
     */
    private void uploadImage() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/upload_pic";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params, "file", PHOTO_FILE, "image/jpeg");
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }};
        new Thread(r).start();
    }
    
    /**
     * An empty imageUrl keeps the cover passed in the intent. Otherwise the URL returned by the
     * upload replaces it.
     */
    private void submit(final String imageUrl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/team_update";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                params.add(new NameValuePair("tid", ""+tid));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
                // If the conversion throws, the title parameter is left out of the request
                // entirely. For example, "é" is the bytes C3 A9, sent as the two characters "Ã©".
                try {
                    // UTF-8 bytes are passed through as ISO-8859-1 characters
                    String nameNew = new String(name.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("title", nameNew));
                    DebugUtils.printMessage("MiDan", "Http Request param title: " + nameNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
                if (StringUtils.isNotEmpty(imageUrl)) {
                    params.add(new NameValuePair("cover", imageUrl));
                    DebugUtils.printMessage("MiDan", "Http Request param cover: " + imageUrl);
                } else {
                    params.add(new NameValuePair("cover", cover));
                    DebugUtils.printMessage("MiDan", "Http Request param cover: " + cover);
                }
                try {
                    // Same byte-for-character conversion as the title; on failure intro is
                    // omitted.
                    String descNew = new String(desc.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("intro", descNew));
                    DebugUtils.printMessage("MiDan", "Http Request param intro: " + descNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
                // Plain form POST with no file. The result reaches mHandler as case 1.
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }};
        new Thread(r).start();
        
    }
    
    /**
     * Opens the gallery-or-camera chooser panel, but only for users allowed to edit.
     */
    public void sign(View v) {
        if (relation != 2 || manager != 0) {
            select_ll.setVisibility(View.VISIBLE);
        }
    }
    
    public void gallery(View v) {
        select_ll.setVisibility(View.GONE);
        // Asks for a 1:1 crop at 300x300 written into PHOTO_FILE. A null intent means no app can
        // handle it.
        Intent intent = PublicUtils.getPickPhotoIntent(context, PHOTO_FILE, 1, 1, 300, 300);
        if (intent == null) {
            MessageUtils.showAlert(context, R.string.crop_image_app_none, R.string.alert_ok);
        } else {
            startActivityForResult(intent, PICK_PHOTO);
        }
    }

    public void camera(View v) {
        select_ll.setVisibility(View.GONE);
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = new File(ORIGINAL_PHOTO_FILE);
            // Removes any earlier capture so a stale photo cannot be cropped if the camera writes
            // nothing.
            if (photoFile.exists()) {
                photoFile.delete();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception e) {
            MessageUtils.showAlert(context, R.string.take_photo_app_none, R.string.alert_ok);
            DebugUtils.printException(e);
        }
    }
    
    public void photoCancel(View v) {
        select_ll.setVisibility(View.GONE);
    }
    
    /**
     * The input screen is prefilled with the title from the intent, not with text edited earlier
     * on this screen.
     */
    public void name(View v) {
        if (relation != 2 || manager != 0) {
            Intent intent = new Intent(this, InputActivity.class);
            intent.putExtra("titleId", R.string.group_create_name);
            intent.putExtra("hintId", R.string.group_create_name_hint);
            intent.putExtra("content", title);
            startActivityForResult(intent, CHANGE_NAME);
        }
    }

    public void desc(View v) {
        if (relation != 2 || manager != 0) {
            Intent intent = new Intent(this, InputActivity.class);
            intent.putExtra("titleId", R.string.group_create_desc);
            intent.putExtra("hintId", R.string.group_create_desc_hint);
            intent.putExtra("content", intro);
            startActivityForResult(intent, CHANGE_DESC);
        }
    }
    
    /**
     * Both paths report through mHandler case 2, which leads back to GroupActivity.
     */
    public void func(View v) {
        if (relation==1) {
            delete();
        } else {
            exit();
        }
    }
    
    /**
     * Posts tid and uid to the delete endpoint. exit below sends the same parameters to a
     * different endpoint.
     */
    private void delete() {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/team_del";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("tid", ""+tid));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
            }};
        new Thread(r).start();
    }
    
    private void exit() {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/team_group_out";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("tid", ""+tid));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
            }};
        new Thread(r).start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a user cancel, shows a failure alert for the
        // photo requests. Name and description cancels are silent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case PICK_PHOTO:
            case TAKE_PHOTO:
            case CROP_PHOTO:
                handlePhoto(requestCode, data);
                break;
            case CHANGE_NAME:
                // An empty or missing "content" leaves the current text unchanged.
                String content = data.getStringExtra("content");
                if (StringUtils.isNotEmpty(content)) {
                    name_tv.setText(content);
                }
                break;
            case CHANGE_DESC:
                content = data.getStringExtra("content");
                if (StringUtils.isNotEmpty(content)) {
                    desc_tv.setText(content);
                }                
                break;
            }
        } else {
            switch (requestCode) {
            case PICK_PHOTO:
                MessageUtils.showAlert(context, R.string.choose_image_fail, R.string.alert_ok);
                break;
            case TAKE_PHOTO:
            case CROP_PHOTO:
                MessageUtils.showAlert(context, R.string.take_photo_fail, R.string.alert_ok);
                break;
            }
        }
    }
    
    /**
     * For PICK and CROP the finished image is already in PHOTO_FILE: it is decoded, rotated if
     * PublicUtils.rotateIfNeed finds that necessary, and written back so the uploaded file matches
     * the preview. TAKE_PHOTO instead starts a 1:1, 300x300 crop from ORIGINAL_PHOTO_FILE into
     * PHOTO_FILE, whose result returns here as CROP_PHOTO.
     */
    private void handlePhoto(int requestCode, Intent data) {
        switch (requestCode) {
        case PICK_PHOTO:
        case CROP_PHOTO:
            File file = new File(PHOTO_FILE);
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            bm = PublicUtils.rotateIfNeed(bm, PHOTO_FILE);
            FileUtils.saveImageToExternalStorage(PHOTO_FILE, bm);
            // The new cover is only shown locally until the user submits.
            updateImage = true;
            sign_iv.setImageBitmap(bm);
            break;
        case TAKE_PHOTO:
            Intent intent = PublicUtils.getCropPhotoIntent(context, ORIGINAL_PHOTO_FILE, PHOTO_FILE, 1, 1, 300, 300);
            if (intent == null) {
                MessageUtils.showAlert(context, R.string.crop_image_app_none, R.string.alert_ok);
            } else {
                startActivityForResult(intent, CROP_PHOTO);
            }
            break;
        }
    }

}
