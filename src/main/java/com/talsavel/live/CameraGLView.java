/*
 * A black view that only keeps state: the video width and height it is given, the selected camera
 * index, whether it is between onResume and onPause, and the attached video encoder. Each setter
 * or lifecycle call just overwrites a field, and only the size is read back.
 */
package com.talsavel.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.talsavel.encoder.MediaVideoEncoder;

/**
 * 代替真机上的摄像头预览（GLSurfaceView + Camera，设备替身）：一块黑色的视图，记录视频尺寸、
 * 前后摄像头和正在使用的视频编码器。
 * Stand-in for the device's camera preview.
 */
public class CameraGLView extends View {

    private int mVideoWidth, mVideoHeight;
    private int mCameraId = 0;//0 后置, 1 前置
    private boolean mHasSurface = false;
    private MediaVideoEncoder mVideoEncoder;

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoSize(final int width, final int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void onResume() {
        mHasSurface = true;
    }

    public void onPause() {
        mHasSurface = false;
    }

    public void switchCamera() {
        // Toggles between the two indices: 0 becomes (0+1)%2 = 1, and 1 becomes (1+1)%2 = 0.
        mCameraId = (mCameraId + 1) % 2;
    }

    public void setVideoEncoder(final MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }
}
