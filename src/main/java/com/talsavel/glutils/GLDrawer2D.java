package com.talsavel.glutils;

import android.graphics.Bitmap;

/**
 * 代替真机上的 OpenGL 画面绘制器（设备替身）。
 * Stand-in for the device's GL drawer; only the overlay image shown instead of the camera while the
 * preview is paused is kept.
 */
public class GLDrawer2D {

    /** 非空时画面用这张图代替摄像头（暂停时） */
    public static Bitmap globalImageBitmap = null;
}
