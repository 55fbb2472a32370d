package cn.evnerex.com.midan.utils;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {

    /** 应用在外部存储上的目录(以"/"结尾) **/
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/midan/";

    /** 保存图片的目录(以"/"结尾) **/
    public static final String SAVED_IMAGE_PATH = EXTERNAL_STORAGE_PATH + "images/";
}
