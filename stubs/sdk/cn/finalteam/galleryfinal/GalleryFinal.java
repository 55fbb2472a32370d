/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal), GalleryFinal:
 * open() starts the picker (PhotoPickActivity) for result from the config's Activity with request
 * code 1002; the picker answers result code 1000 with extra "gallery_result_list_data"
 * (ArrayList<PhotoInfo>). Written from the app's callers only.
 */
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Intent;

public class GalleryFinal {

    static final int REQUEST_CODE = 1002;
    static final int RESULT_SUCCESS = 1000;
    static final String EXTRA_RESULT = "gallery_result_list_data";

    /** The config of the picker now open; the picker reads its image loader from here. */
    private static GalleryConfig current;

    static GalleryConfig getCurrentConfig() {
        return current;
    }

    public static void open(GalleryConfig config) {
        if (config == null || config.getActivity() == null) {
            return;
        }
        current = config;
        Activity activity = config.getActivity();
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.EXTRA_MUTI, config.isMutiSelect());
        intent.putExtra(PhotoPickActivity.EXTRA_MAX, config.isMutiSelect() ? config.getMaxSize() : 1);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
