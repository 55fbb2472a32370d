/*
 * Starts the system camera or image picker for a result, from an Activity or a Fragment. For the
 * camera it first inserts an empty image row into the media store and keeps that Uri in the static
 * imageUriFromCamera field, where the camera writes the photo. For REQUEST_CAMERA the caller's
 * onActivityResult must therefore read that field, while REQUEST_ALBUM results carry the picked
 * image in the returned Intent. Each camera launch replaces the stored Uri, so only the latest
 * location is kept.
 */
package cn.evnerex.com.midan.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * 拍照 / 从相册选择图片
 * <p>
 * 结果在 onActivityResult 中返回: 拍照的请求码为 {@link #REQUEST_CAMERA}(图片在 {@link #imageUriFromCamera}),
 * 相册的请求码为 {@link #REQUEST_ALBUM}(图片为返回Intent的 data)。
 */
public class IMGCrop {

    /** 拍照请求码 **/
    public static final int REQUEST_CAMERA = 0;
    /** 相册请求码 **/
    public static final int REQUEST_ALBUM = 1;

    /** 最近一次拍照时照片的保存位置 **/
    public static Uri imageUriFromCamera;

    /**
     * 打开相机拍照
     */
    public static void openCameraImage(Activity activity) {
        // The Uri is stored before launching, so it is already set when the result comes back.
        imageUriFromCamera = createImagePathUri(activity);
        activity.startActivityForResult(cameraIntent(imageUriFromCamera), REQUEST_CAMERA);
    }

    /**
     * 打开相机拍照, 结果返回给Fragment
     */
    public static void openCameraImage(Fragment fragment) {
        // The hosting Activity's resolver creates the Uri, but the Fragment starts the request, so
        // the result reaches the Fragment's own onActivityResult.
        imageUriFromCamera = createImagePathUri(fragment.getActivity());
        fragment.startActivityForResult(cameraIntent(imageUriFromCamera), REQUEST_CAMERA);
    }

    /**
     * 打开相册选择图片
     */
    public static void openLocalImage(Activity activity) {
        activity.startActivityForResult(albumIntent(), REQUEST_ALBUM);
    }

    /**
     * 打开相册选择图片, 结果返回给Fragment
     */
    public static void openLocalImage(Fragment fragment) {
        fragment.startActivityForResult(albumIntent(), REQUEST_ALBUM);
    }

    private static Intent cameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    private static Intent albumIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * 在系统图库中登记一张新图片, 作为相机的输出位置
     */
    private static Uri createImagePathUri(Context context) {
        // The millisecond time keeps titles apart between shots, e.g. IMG_ followed by the time,
        // with .jpg added for the display name.
        String name = "IMG_" + System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
