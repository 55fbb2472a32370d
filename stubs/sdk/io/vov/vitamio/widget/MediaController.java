/*
 * Stand-in for the third-party video player library (io.vov.vitamio), widget.MediaController:
 * the player's control bar, a FrameLayout that subclasses fill through makeControllerView().
 * It puts itself into the given container view (a ViewGroup over the video area), at the given
 * height (0 = fill the container), hidden until show(). In the controller view it looks for an
 * optional play/pause button (R.id.mediacontroller_play_pause) and title
 * (R.id.mediacontroller_file_name). Written from the app's callers only.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public class MediaController extends FrameLayout {

    /** What the controller drives; widget.VideoView implements it. */
    public interface MediaPlayerControl {
        void start();

        void pause();

        boolean isPlaying();
    }

    private static final int DEFAULT_TIMEOUT = 3000;

    /** Height of the bar in pixels; 0 means it fills the container (full screen). */
    protected int height;
    private MediaPlayerControl player;
    private boolean showing;
    private boolean userPause;
    private ImageButton pauseButton;
    private TextView fileNameView;
    private String fileName;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MediaController(Context context, boolean useFastForward, View container, int height) {
        super(context);
        this.height = height;
        View v = makeControllerView();
        if (v != null && v != this && v.getParent() == null) {
            addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        initControllerView();
        setVisibility(GONE);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height));
        }
    }

    /** Builds the controls; subclasses inflate their own layout (into this view or not). */
    protected View makeControllerView() {
        return null;
    }

    private void initControllerView() {
        View b = findViewById(cn.evnerex.com.midan.R.id.mediacontroller_play_pause);
        if (b instanceof ImageButton) {
            pauseButton = (ImageButton) b;
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPauseResume();
                    show();
                }
            });
        }
        View t = findViewById(cn.evnerex.com.midan.R.id.mediacontroller_file_name);
        if (t instanceof TextView) {
            fileNameView = (TextView) t;
            if (fileName != null) {
                fileNameView.setText(fileName);
            }
        }
        updatePausePlay();
    }

    /** Called by VideoView.setMediaController. */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    public void setFileName(String name) {
        fileName = name;
        if (fileNameView != null) {
            fileNameView.setText(name);
        }
    }

    /** True after the user paused with the controller (or the caller said so). */
    public boolean isUserPause() {
        return userPause;
    }

    public void setUserPause(boolean userPause) {
        this.userPause = userPause;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Shows the controls; they hide again after 3 seconds. */
    public void show() {
        showing = true;
        setVisibility(VISIBLE);
        bringToFront();
        updatePausePlay();
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, DEFAULT_TIMEOUT);
    }

    public void hide() {
        showing = false;
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }

    private void doPauseResume() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            userPause = true;
        } else {
            player.start();
            userPause = false;
        }
        updatePausePlay();
    }

    /** Called by VideoView when playback starts or stops. */
    void updatePausePlay() {
        if (pauseButton == null) {
            return;
        }
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }
}
