/*
 * Shows a QR code image and, on long-press, offers a one-option dialog that saves the image to
 * shared storage. initWidget sets the layout and view references, handleWidget attaches the
 * long-press handler, and fetchData loads nothing. When saving, the view is drawn into a bitmap,
 * written to a fixed file in the external storage root, and announced to the media scanner so it
 * appears in the gallery.
 */
package cn.evnerex.com.midan.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.T;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GongZhongHaoActivity extends MiDanActivity {

    private ImageView iv_qcode;
    private IWXAPI api;
    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_gongzhonghao);
        iv_qcode = (ImageView) findViewById(R.id.iv_qcode);
        api = WXAPIFactory.createWXAPI(GongZhongHaoActivity.this, "YOUR_WECHAT_APP_ID");

    }

    @Override
    protected void fetchData() {

    }

    @Override
    protected void handleWidget() {

        iv_qcode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reuses the group-operation dialog layout and fills only its first option with
                // the save action.
                final Dialog dialog = new Dialog(GongZhongHaoActivity.this,R.style.transparent_dialog_style);
                dialog.setContentView(R.layout.dialog_group_operation);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
                   opnion_one_tv.setText("保存图片");
                    opnion_one_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Saves the pixels as currently drawn at the view's on-screen size,
                            // not the image resource.
                            if (saveImageToGallery(GongZhongHaoActivity.this,getViewBitmap(iv_qcode))) {
                                T.showShort(GongZhongHaoActivity.this,"已保存至相册");
                            } else {
                                T.showShort(GongZhongHaoActivity.this,"保存失败");
                            }
                        }
                    });
                // Returning true consumes the long-press so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * Closes the screen; the View parameter lets it serve as a click handler.
     */
    public void back(View v){
        finish();
    }


    /**
     * Writes to one fixed path, so each save overwrites the last. It returns false only when the
     * file cannot be opened; compression, flush and close failures still return true.
     */
    public static boolean saveImageToGallery(Context context, Bitmap mBitmap) {
        String fileName = "/midan_qcode.jpg";
        File file = new File(Environment.getExternalStorageDirectory() + fileName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Encodes as PNG whatever the .jpg name says; PNG is lossless, so the quality value of 100
        // has no effect.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Asks the media scanner to index the new file so gallery apps can list it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size; createBitmap throws if the
     * view has zero width or height, such as before layout.
     */
    private Bitmap getViewBitmap(View v) {
        if (v == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }


}
