/*
 * Stand-in for the third-party video player library (io.vov.vitamio), MediaPlayer: the player
 * object handed to the listeners of widget.VideoView, with the listener interfaces and info
 * codes the app uses. This stand-in decodes nothing; VideoView decides prepared/error by whether
 * the source answers. Written from the app's callers only.
 */
package io.vov.vitamio;

public class MediaPlayer {

    /** onInfo: the player stops to fill its buffer. */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    /** onInfo: the buffer is filled again. */
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /** onInfo: a new download rate, extra = kb/s. */
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
    /** onError: the source could not be opened. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    private final int videoWidth;
    private final int videoHeight;
    private float playbackSpeed = 1.0f;

    /** Made by widget.VideoView for each opened source. */
    public MediaPlayer(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setPlaybackSpeed(float speed) {
        if (speed > 0) {
            playbackSpeed = speed;
        }
    }

    /** Current playback speed, 1.0 = normal. */
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
