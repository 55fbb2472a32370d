/*
 * Stand-in for the third-party video player library (io.vov.vitamio), widget.VideoView.
 * A plain player: it decodes and shows nothing, but goes through a player's states as a real one
 * would. On setVideoURI it checks on a worker thread whether the source answers (http/https:
 * HTTP 2xx; file or plain path: the file exists), then reports onPrepared or onError on the main
 * thread. After onPrepared it reports a short buffering (onInfo BUFFERING_START, the measured
 * download rate, onBufferingUpdate, BUFFERING_END). start/pause/seekTo/getCurrentPosition keep a
 * playback clock. Written from the app's callers only.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.vov.vitamio.MediaPlayer;

/**
 * Unlike the library's VideoView, which decodes the video into this surface, this one never draws
 * a frame, and each player it passes to the prepared or error listener is a new plain object.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    /** Keep the size the caller gave in the layout params. */
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    /** Fill the parent as far as the video's aspect ratio allows. */
    public static final int VIDEO_LAYOUT_SCALE = 1;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    /** Size reported for any source that answers (nothing is decoded). */
    private static final int PLAIN_VIDEO_WIDTH = 640;
    private static final int PLAIN_VIDEO_HEIGHT = 360;
    private static final int TIMEOUT_MS = 10000;
    private static final int PROBE_BYTES = 64 * 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private MediaPlayer player;
    private int state = STATE_IDLE;
    private boolean targetPlaying;
    /** 已播放的毫秒数（到 startedAt 为止） */
    private long position;
    private long startedAt;
    private long seekWhenPrepared;
    private int openGeneration;
    private int layoutMode = VIDEO_LAYOUT_ORIGIN;
    private float layoutAspectRatio;
    private MediaController controller;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    /** Decoder quality; nothing is decoded here, so it changes nothing. */
    public void setVideoQuality(int quality) {
    }

    /** Buffer size in bytes; nothing is buffered here, so it changes nothing. */
    public void setBufferSize(int bufSize) {
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(MediaController controller) {
        if (this.controller != null && this.controller != controller) {
            this.controller.hide();
        }
        this.controller = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void toggleMediaControlsVisiblity() {
        if (controller == null) {
            return;
        }
        if (controller.isShowing()) {
            controller.hide();
        } else {
            controller.show();
        }
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            if (state != STATE_PLAYING) {
                state = STATE_PLAYING;
                startedAt = SystemClock.uptimeMillis();
            }
        } else if (state == STATE_IDLE && uri != null) {
            // Stopped (stopPlayback): open the source again and play once prepared.
            openVideo();
        }
        targetPlaying = true;
        updateController();
    }

    @Override
    public void pause() {
        if (state == STATE_PLAYING) {
            position = getCurrentPosition();
            state = STATE_PAUSED;
        }
        targetPlaying = false;
        updateController();
    }

    /** Opens the source again after stopPlayback(). */
    public void resume() {
        if (state == STATE_IDLE && uri != null) {
            openVideo();
        }
    }

    public void stopPlayback() {
        release();
        updateController();
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            position = Math.max(0, msec);
            startedAt = SystemClock.uptimeMillis();
        } else {
            seekWhenPrepared = msec;
        }
    }

    public long getCurrentPosition() {
        if (state == STATE_PLAYING) {
            float speed = player == null ? 1f : player.getPlaybackSpeed();
            return position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        }
        if (state == STATE_PREPARED || state == STATE_PAUSED) {
            return position;
        }
        return 0;
    }

    public int getVideoWidth() {
        return player == null ? 0 : player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player == null ? 0 : player.getVideoHeight();
    }

    /**
     * @param layout      VIDEO_LAYOUT_ORIGIN (keep the layout params the caller set) or
     *                    VIDEO_LAYOUT_SCALE (fill the parent, keeping the aspect ratio)
     * @param aspectRatio width / height to keep; 0 uses the video's own
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        layoutMode = layout;
        layoutAspectRatio = aspectRatio;
        if (layout == VIDEO_LAYOUT_SCALE) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(lp);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (layoutMode == VIDEO_LAYOUT_SCALE) {
            float ratio = layoutAspectRatio > 0.01f ? layoutAspectRatio
                    : (getVideoWidth() > 0 && getVideoHeight() > 0
                    ? getVideoWidth() / (float) getVideoHeight() : 0f);
            if (ratio > 0 && w > 0 && h > 0) {
                if (w > h * ratio) {
                    w = (int) (h * ratio);
                } else {
                    h = (int) (w / ratio);
                }
            }
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isInPlaybackState() && controller != null) {
            toggleMediaControlsVisiblity();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    private boolean isInPlaybackState() {
        return state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSED;
    }

    private void updateController() {
        if (controller != null) {
            controller.updatePausePlay();
        }
    }

    private void release() {
        handler.removeCallbacksAndMessages(null);
        openGeneration++;
        player = null;
        state = STATE_IDLE;
        targetPlaying = false;
        position = 0;
    }

    /**
     * Opens the source without waiting for the surface to be created; the library's openVideo
     * returns early until its surface holder is set, and opens again from surfaceCreated.
     */
    private void openVideo() {
        if (uri == null) {
            return;
        }
        long seek = seekWhenPrepared;
        release();
        seekWhenPrepared = seek;
        state = STATE_PREPARING;
        final int generation = openGeneration;
        final Uri source = uri;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final int rate = probe(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != openGeneration) {
                            return;
                        }
                        if (rate >= 0) {
                            onSourcePrepared(rate);
                        } else {
                            onSourceError();
                        }
                    }
                });
            }
        }, "VideoView-open");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Whether the source answers: -1 if not, else the measured download rate in kb/s (0 for a
     * local file).
     */
    private static int probe(Uri source) {
        String scheme = source.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = source.getPath();
            return path != null && new File(path).isFile() ? 0 : -1;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return -1;
        }
        HttpURLConnection conn = null;
        try {
            long begin = SystemClock.uptimeMillis();
            conn = (HttpURLConnection) new URL(source.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return -1;
            }
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while (total < PROBE_BYTES && (n = in.read(buf)) > 0) {
                total += n;
            }
            in.close();
            long ms = Math.max(1, SystemClock.uptimeMillis() - begin);
            return (int) (total * 1000L / 1024L / ms);
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void onSourcePrepared(final int rate) {
        final MediaPlayer mp = new MediaPlayer(PLAIN_VIDEO_WIDTH, PLAIN_VIDEO_HEIGHT);
        player = mp;
        state = STATE_PREPARED;
        position = 0;
        boolean playWhenPrepared = targetPlaying;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
        if (player != mp) {
            return; // stopped or reopened by the listener
        }
        if (seekWhenPrepared > 0) {
            position = seekWhenPrepared;
        }
        seekWhenPrepared = 0;
        if (playWhenPrepared) {
            start();
        }
        updateController();
        requestLayout();

        // 缓冲：开始 -> 下载速度 -> 结束
        info(mp, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        bufferingUpdate(mp, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != mp) {
                    return;
                }
                if (rate > 0) {
                    info(mp, MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED, rate);
                }
                bufferingUpdate(mp, 50);
            }
        }, 250);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != mp) {
                    return;
                }
                bufferingUpdate(mp, 100);
                info(mp, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        }, 500);
    }

    private void info(MediaPlayer mp, int what, int extra) {
        if (onInfoListener != null && player == mp) {
            onInfoListener.onInfo(mp, what, extra);
        }
    }

    private void bufferingUpdate(MediaPlayer mp, int percent) {
        if (onBufferingUpdateListener != null && player == mp) {
            onBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    private void onSourceError() {
        state = STATE_ERROR;
        targetPlaying = false;
        updateController();
        if (onErrorListener != null) {
            // The error listener gets a fresh 0 by 0 MediaPlayer, not a player held by this view;
            // the library passes its own player, so a listener that keeps or compares that object
            // sees a different one here.
            onErrorListener.onError(new MediaPlayer(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
}
