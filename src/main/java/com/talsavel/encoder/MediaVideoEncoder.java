package com.talsavel.encoder;

import com.talsavel.glutils.GLDrawer2D;

/**
 * 视频编码器的替身：代替真机上的摄像头画面编码（MediaCodec + GL surface）。
 * Stand-in for the device's video encoder: one plain-text "frame" record per frame duration; the
 * frame duration is what SyncClient turns up and down to follow the upload speed.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private final int mWidth;
    private final int mHeight;
    private volatile int curFrameDuration = 66;//每帧间隔(ms)
    private long frameCount = 0;

    public MediaVideoEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    public int getCurFrameDuration() {
        return curFrameDuration;
    }

    public void setCurFrameDuration(int curFrameDuration) {
        this.curFrameDuration = curFrameDuration;
    }

    @Override
    protected byte[] nextSample() {
        // 暂停时画面是 GLDrawer2D.globalImageBitmap
        String source = GLDrawer2D.globalImageBitmap != null ? "paused" : "camera";
        return ("video " + (frameCount++) + " " + mWidth + "x" + mHeight + " " + source + " "
                + System.currentTimeMillis() + "\n").getBytes();
    }

    @Override
    protected long getSampleInterval() {
        return curFrameDuration;
    }
}
