package com.talsavel.encoder;

/**
 * 设备编码器的替身：代替真机上的硬件编码器（MediaCodec）。
 * Stand-in for the device's hardware encoder: while recording, a thread produces one sample every
 * {@link #getSampleInterval()} ms (plain bytes from {@link #nextSample()}) and hands it to the muxer,
 * which writes it into the current segment file.
 */
public abstract class MediaEncoder implements Runnable {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected volatile boolean mIsCapturing = false;
    private Thread mThread;

    public MediaEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        if (muxer == null) throw new NullPointerException("MediaMuxerWrapper is null");
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    void prepare() {
        if (mListener != null) mListener.onPrepared(this);
    }

    void startRecording() {
        mIsCapturing = true;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    void stopRecording() {
        if (!mIsCapturing) return;
        mIsCapturing = false;
        if (mThread != null) mThread.interrupt();
        mThread = null;
        if (mListener != null) mListener.onStopped(this);
    }

    @Override
    public void run() {
        while (mIsCapturing) {
            mMuxer.writeSampleData(this, nextSample());
            try {
                Thread.sleep(getSampleInterval());
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** 下一个“编码后”的样本 */
    protected abstract byte[] nextSample();

    /** 两个样本之间的毫秒数 */
    protected abstract long getSampleInterval();
}
