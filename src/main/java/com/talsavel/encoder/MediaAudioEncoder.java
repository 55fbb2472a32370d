package com.talsavel.encoder;

/**
 * 音频编码器的替身：代替真机上的麦克风录音与 AAC 编码。
 * Stand-in for the device's audio encoder: writes one block of silence every 64 ms
 * (1024 16-bit mono samples at 16 kHz).
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final int SAMPLES_PER_FRAME = 1024;
    private static final long FRAME_INTERVAL_MS = 64;

    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected byte[] nextSample() {
        return new byte[SAMPLES_PER_FRAME * 2];
    }

    @Override
    protected long getSampleInterval() {
        return FRAME_INTERVAL_MS;
    }
}
