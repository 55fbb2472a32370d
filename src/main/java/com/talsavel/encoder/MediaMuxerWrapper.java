/*
 * Cuts the encoders' output into time-based segment files in a live folder under the public Movies
 * directory and hands each finished file to SyncClient for upload. Encoders register in their
 * constructors, prepare() and startRecording() then fan out to them, and each encoder thread calls
 * writeSampleData, which appends to whichever segment is open. A separate segment thread rotates
 * the file every SyncClient.segmentDuration seconds and, outside the lock, waits for the upload to
 * appear in the playlist before sending the m3u8. The object lock guards mOutput and mCurrentFile
 * so rotation and writes never interleave.
 */
package com.talsavel.encoder;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 把编码器的输出切成每段约5秒的文件，每切一段交给 SyncClient 上传到直播服务器，传完后再发送 m3u8 索引。
 * The stream (clientId and streamName) is the liveUrl given by CameraFragment, i.e. the user id.
 */
public class MediaMuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";
    private static final String DIR_NAME = "live";
    static final String SERVER_ADDRESS = "live.example";//直播服务器
    static final int SERVER_PORT = 8080;

    private final String mExt;
    private final File mDir;
    private final long mSegmentMillis;
    private final SyncClient mSyncClient;

    /**
     * Set once each by addEncoder; either may stay null, and every fan-out call checks for that.
     */
    MediaEncoder mVideoEncoder, mAudioEncoder;

    /**
     * Volatile because the segment thread polls it without the lock while start and stop change
     * it.
     */
    private volatile boolean mIsStarted = false;
    private Thread mSegmentThread;
    private File mCurrentFile;
    private long mCurrentStart;
    private OutputStream mOutput;

    public MediaMuxerWrapper(String ext, String liveUrl) throws IOException {
        // Normalises the extension: null or empty becomes ".mp4" and "ts" becomes ".ts".
        if (ext == null || ext.length() == 0) ext = ".mp4";
        mExt = ext.startsWith(".") ? ext : "." + ext;
        mDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), DIR_NAME);
        // Fails only when the directory neither exists nor can be created.
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            throw new IOException("can not create " + mDir);
        }
        mSyncClient = new SyncClient(SERVER_ADDRESS, liveUrl, liveUrl, "", SERVER_PORT, this);
        // segmentDuration is in seconds; 5 gives 5000 ms per segment.
        mSegmentMillis = mSyncClient.segmentDuration * 1000;
    }

    /** 编码器在构造时登记自己 */
    void addEncoder(final MediaEncoder encoder) {
        // Each kind may be added once; a second video or audio encoder, or any other subclass,
        // throws, which also fails that encoder's constructor.
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null) throw new IllegalArgumentException("Video encoder already added.");
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) throw new IllegalArgumentException("Audio encoder already added.");
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) mVideoEncoder.prepare();
        if (mAudioEncoder != null) mAudioEncoder.prepare();
    }

    public synchronized void startRecording() throws IOException {
        if (mIsStarted) return;
        // The first segment is opened before the flag is set and encoder threads start, so the
        // earliest samples have a file to land in.
        openSegment(System.currentTimeMillis());
        mIsStarted = true;
        // SyncClient is started before any segment can be published to it.
        mSyncClient.start();
        if (mVideoEncoder != null) mVideoEncoder.startRecording();
        if (mAudioEncoder != null) mAudioEncoder.startRecording();
        // Rotation runs on its own thread so encoder writes wait only for the brief
        // close-and-open.
        mSegmentThread = new Thread(new Runnable() {
            @Override
            public void run() {
                segmentLoop();
            }
        }, TAG);
        mSegmentThread.start();
    }

    /** 不阻塞：最后一段在切片线程上交出，然后停止 SyncClient */
    public void stopRecording() {
        synchronized (this) {
            if (!mIsStarted) return;
            // Only the flag flip is locked; the segment thread, on seeing it false, hands over the
            // last segment and stops SyncClient, which is why this call returns without waiting.
            mIsStarted = false;
        }
        if (mVideoEncoder != null) mVideoEncoder.stopRecording();
        if (mAudioEncoder != null) mAudioEncoder.stopRecording();
        // Wakes the segment thread from its sleep so it leaves the loop promptly.
        if (mSegmentThread != null) mSegmentThread.interrupt();
    }

    /** 编码器写入当前分段文件 */
    synchronized void writeSampleData(final MediaEncoder encoder, final byte[] data) {
        // Samples after the final close, or after a failed open, are dropped because mOutput is
        // null then.
        if (mOutput == null || data == null) return;
        try {
            mOutput.write(data);
        } catch (IOException e) {
            // A write error loses only that sample; recording continues.
            Log.e(TAG, "writeSampleData:", e);
        }
    }

    private void segmentLoop() {
        // Deadlines are stepped from the segment start rather than from when the loop wakes, so
        // rotations do not drift.
        long next = mCurrentStart + mSegmentMillis;
        while (mIsStarted) {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt loops back to test mIsStarted; stopRecording clears it before
                    // interrupting, so the loop then ends.
                    continue;
                }
            }
            // Rechecked after waking so a stop during the sleep leaves the open segment for the
            // final handover instead of rotating it.
            if (!mIsStarted) break;
            File done;
            long doneStart;
            // Swapped under the lock so no encoder write lands between closing the old file and
            // opening the new one.
            synchronized (this) {
                done = mCurrentFile;
                doneStart = mCurrentStart;
                closeSegment();
                try {
                    openSegment(System.currentTimeMillis());
                } catch (IOException e) {
                    // If opening fails, mOutput stays null and samples are dropped until a later
                    // rotation opens a file.
                    Log.e(TAG, "openSegment:", e);
                }
            }
            // Example with 5000 ms segments: a loop woken at t=16000 while next was 10000 steps
            // next to 15000, which is already past, so it resets to 21000 instead of cutting again
            // at once.
            next += mSegmentMillis;
            if (next <= System.currentTimeMillis()) next = System.currentTimeMillis() + mSegmentMillis;
            // The deadline ends 200 ms before the next cut, so waiting for the upload never delays
            // rotation.
            publish(done, doneStart, next - 200);
        }
        // 停止：交出最后一段，然后停止上传
        File last;
        long lastStart;
        synchronized (this) {
            last = mCurrentFile;
            lastStart = mCurrentStart;
            closeSegment();
        }
        // The last segment gets up to 4 seconds to reach the playlist before SyncClient is
        // stopped.
        publish(last, lastStart, System.currentTimeMillis() + 4000);
        mSyncClient.stop();
        // Files still queued after the stop are deleted from disk and the queue emptied under its
        // own lock.
        synchronized (mSyncClient.pendingFiles) {
            for (File f : mSyncClient.pendingFiles) {
                f.delete();
            }
            mSyncClient.pendingFiles.clear();
        }
    }

    /**
     * 交给 SyncClient，等它传完（进入播放列表）后发送 m3u8；在 deadline 前没传完就留到下一段再发索引。
     */
    private void publish(File file, long startTime, long deadline) {
        // A null file comes from a missing current segment, such as after a failed open; an empty
        // file had no samples and is deleted instead of uploaded.
        if (file == null) return;
        if (file.length() == 0) {
            file.delete();
            return;
        }
        mSyncClient.addFile(file, startTime);
        String name = file.getName();
        while (System.currentTimeMillis() < deadline) {
            // Polls every 100 ms for the file name in SyncClient's playlist and sends the index
            // once it appears.
            if (mSyncClient.playlistFiles.contains(name)) {
                mSyncClient.sendM3U8();
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // stopRecording 打断的是等待，继续等这一段传完
            }
        }
    }

    private void openSegment(long startTime) throws IOException {
        mCurrentStart = startTime;
        // Named by start time in epoch milliseconds plus the extension, so names sort in recording
        // order and two segments clash only if opened in the same millisecond.
        mCurrentFile = new File(mDir, startTime + mExt);
        // Buffered so the many small encoder writes reach the file in larger blocks; closeSegment
        // flushes the remainder.
        mOutput = new BufferedOutputStream(new FileOutputStream(mCurrentFile));
    }

    private void closeSegment() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                Log.e(TAG, "closeSegment:", e);
            }
        }
        // Cleared even when close failed so later writes are dropped instead of reaching a closed
        // stream.
        mOutput = null;
        mCurrentFile = null;
    }
}
