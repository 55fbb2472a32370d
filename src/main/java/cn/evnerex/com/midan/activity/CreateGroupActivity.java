/*
 * Creates a team from a cover photo, a name and a description, then refreshes the chat groups. The
 * photo comes from the gallery, or from the camera followed by a crop, and always ends in
 * PHOTO_FILE. Once it is shown, sign_tips_tv is hidden, and submit reads that as "cover chosen".
 * Creation is a chain of steps, each one started from mHandler. The image is uploaded (arg1 0),
 * the returned url is sent with the title and intro (arg1 1), and the joined groups are fetched
 * from the chat server (arg1 2). The last step dismisses the progress dialog and shows a success
 * alert that closes the screen.
 */
package cn.evnerex.com.midan.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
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

public class CreateGroupActivity extends MiDanActivity {
    ImageView sign_iv;
    /**
     * Its visibility also serves as the "no cover yet" flag that submit checks.
     */
    TextView sign_tips_tv;
    TextView name_tv;
    TextView desc_tv;

    /**
     * Copied from the text views in submit(View) and read later by the worker thread in
     * submit(String).
     */
    String name;
    String desc;

    LinearLayout select_ll;

    /**
     * Kept so each new prompt cancels the previous one instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
     */
    private static final int PICK_PHOTO = 1;
    private static final int TAKE_PHOTO = 2;
    private static final int CROP_PHOTO = 3;
    private static final int CHANGE_NAME = 4;
    private static final int CHANGE_DESC = 5;

    /**
     * The camera writes the full photo here; the crop step then writes the final image to
     * PHOTO_FILE, which is what gets uploaded.
     */
    private static final String ORIGINAL_PHOTO_FILE = Constants.EXTERNAL_STORAGE_PATH + "original_info_photo.jpg";
    private static final String PHOTO_FILE = Constants.EXTERNAL_STORAGE_PATH + "info_photo.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_create_group);
        sign_iv = (ImageView) findViewById(R.id.sign_iv);
        sign_tips_tv = (TextView) findViewById(R.id.sign_tips_tv);
        name_tv = (TextView) findViewById(R.id.name_tv);
        desc_tv = (TextView) findViewById(R.id.desc_tv);
        select_ll = (LinearLayout) findViewById(R.id.select_ll);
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
     * The checks run in order (cover, then name, then description), and only the first missing
     * item gets a toast.
     */
    public void submit(View v) {
        name = name_tv.getText().toString();
        desc = desc_tv.getText().toString();

        if (sign_tips_tv.getVisibility() == View.VISIBLE) {
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getApplicationContext(), R.string.create_group_cover, Toast.LENGTH_SHORT);
            toast.show();
        } else if (StringUtils.isEmpty(name)) {
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getApplicationContext(), R.string.create_group_name, Toast.LENGTH_SHORT);
            toast.show();
        } else if (StringUtils.isEmpty(desc)) {
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getApplicationContext(), R.string.create_group_desc, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // This dialog stays up through upload, creation and group refresh; only the arg1 2
            // branch dismisses it.
            startProgressDialog(R.string.loading);
            uploadImage();

        }
    }

    /**
     * Sends PHOTO_FILE in the field "file" with type image/jpeg, and tags the reply 0 so mHandler
     * starts the creation step.
     */
    private void uploadImage() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://service.example/cgi-bin/upload_pic";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params, "file", PHOTO_FILE, "image/jpeg");

                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    /**
     * The overload called from mHandler once the upload has returned the cover url.
     */
    private void submit(final String imageUrl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://service.example/cgi-bin/team_pub";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                /** name */
                try {
                    // The UTF-8 bytes are wrapped one char per byte through ISO-8859-1, so a char
                    // that takes 3 UTF-8 bytes becomes 3 chars in the range 0–255. If this throws,
                    // "title" is left out and the request is still sent.
                    String nameNew = new String(name.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("title", nameNew));
                    DebugUtils.printMessage("MiDan", "Http Request param title: " + nameNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }

                /** cover */
                params.add(new NameValuePair("cover", imageUrl));
                DebugUtils.printMessage("MiDan", "Http Request param cover: " + imageUrl);

                /** desc */
                try {
                    // Same byte-per-char re-encoding as the title. On failure "intro" is omitted.
                    String descNew = new String(desc.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("intro", descNew));
                    DebugUtils.printMessage("MiDan", "Http Request param intro: " + descNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // Tag 1 tells mHandler the team was created, so it moves to the group refresh.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }
        };
        new Thread(r).start();
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.arg1 == 0) {
                String data = (String) msg.obj;

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // getString throws when "url" is absent. That is only logged, and the chain
                    // stops without creating the team.
                    String url = jsonObject.getString("url");
                    submit(url);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
            } else if (msg.arg1 == 1) {
                updateGroupFromServer();
            } else if (msg.arg1 == 2) {
                // The only branch that dismisses the progress dialog.
                dismissProgressDialog();

                MessageUtils.showAlert(context, false, 0, R.string.group_create_success, R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    };

    public void sign(View v) {
        select_ll.setVisibility(View.VISIBLE);
    }

    public void gallery(View v) {
        select_ll.setVisibility(View.GONE);

        // A null intent means no app can pick or crop, so the user gets the crop-app-missing alert
        // instead.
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
            // Any earlier capture is deleted so the result file holds only the new photo.
            File photoFile = new File(ORIGINAL_PHOTO_FILE);
            if (photoFile.exists()) {
                photoFile.delete();
            }
            // The camera writes straight to this file, so handlePhoto reads the file rather than
            // the returned intent.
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

    public void name(View v) {
        // InputActivity hands back the "content" extra, which onActivityResult puts into the name
        // view.
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("titleId", R.string.group_create_name);
        intent.putExtra("hintId", R.string.group_create_name_hint);
        startActivityForResult(intent, CHANGE_NAME);
    }

    public void desc(View v) {
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("titleId", R.string.group_create_desc);
        intent.putExtra("hintId", R.string.group_create_desc_hint);
        startActivityForResult(intent, CHANGE_DESC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Name and description are replaced only by non-empty text, so an empty result keeps the
        // old value.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_PHOTO:
                case TAKE_PHOTO:
                case CROP_PHOTO:
                    handlePhoto(requestCode, data);
                    break;

                case CHANGE_NAME: {
                    String content = data.getStringExtra("content");
                    if (StringUtils.isNotEmpty(content)) {
                        name_tv.setText(content);
                    }
                    break;
                }

                case CHANGE_DESC: {
                    String content = data.getStringExtra("content");
                    if (StringUtils.isNotEmpty(content)) {
                        desc_tv.setText(content);
                    }
                    break;
                }

                default:
                    break;
            }
        } else {
            // Cancelling or failing a photo step shows an alert, while cancelled name or
            // description edits are ignored.
            switch (requestCode) {
                case PICK_PHOTO:
                    MessageUtils.showAlert(context, R.string.choose_image_fail, R.string.alert_ok);
                    break;

                case TAKE_PHOTO:
                case CROP_PHOTO:
                    MessageUtils.showAlert(context, R.string.take_photo_fail, R.string.alert_ok);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Pick and crop results are already in PHOTO_FILE and are shown at once. A camera result first
     * goes through the crop, which comes back as CROP_PHOTO.
     */
    private void handlePhoto(int operate, Intent data) {
        switch (operate) {
            case PICK_PHOTO:
            case CROP_PHOTO: {
                File file = new File(PHOTO_FILE);
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The bitmap that is displayed is also saved back, so the uploaded file has the
                // same orientation as the preview.
                bm = PublicUtils.rotateIfNeed(bm, PHOTO_FILE);
                FileUtils.saveImageToExternalStorage(PHOTO_FILE, bm);
                sign_iv.setImageBitmap(bm);
                sign_tips_tv.setVisibility(View.GONE);
                break;
            }

            case TAKE_PHOTO: {
                // Crops the camera file into PHOTO_FILE. With no crop app, an alert is shown and
                // no cover is set.
                Intent intent = PublicUtils.getCropPhotoIntent(context, ORIGINAL_PHOTO_FILE, PHOTO_FILE, 1, 1, 300, 300);
                if (intent == null) {
                    MessageUtils.showAlert(context, R.string.crop_image_app_none, R.string.alert_ok);
                } else {
                    startActivityForResult(intent, CROP_PHOTO);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Fetches the joined groups from the Hyphenate server only to log them, then signals the final
     * step.
     */
    private void updateGroupFromServer() {
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    List<EMGroup> list = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    DebugUtils.printMessage("MiDan", "EMChat group size = " + list.size());
                    for (EMGroup group : list) {
                        DebugUtils.printMessage("MiDan", "EMChat group id = " + group.getGroupId());
                        DebugUtils.printMessage("MiDan", "EMChat group name = " + group.getGroupName());
                        DebugUtils.printMessage("MiDan", "EMChat group member count = " + group.getMemberCount());
                    }
                } catch (HyphenateException e) {
                    DebugUtils.printException(e);
                }

                // the team is made whether or not the chat server's group list could be read
                Message msg = new Message();
                msg.arg1 = 2;
                // Put at the front of the queue so it is handled before any other pending message.
                mHandler.sendMessageAtFrontOfQueue(msg);
            }
        };

        thread.start();
    }
}
