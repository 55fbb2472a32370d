/*
 * Plays the url extra full screen in a Vitamio VideoView, and finishes at once if the url is
 * missing or empty. The spinner stays visible until the player is prepared or reports an error.
 * onPause records the position only while playing, and onResume seeks back to it and restarts.
 * Back hides the controller first and closes on the next press, and onDestroy stops playback.
 */
package cn.evnerex.com.midan.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.videos.MyMediaController;

import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.string.StringUtils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

/**
 * 全屏播放广场/话题的视频，extra：url
 */
public class VideoPlayActivity extends Activity {

	VideoView video_vv;
	ProgressBar video_pb;
	MyMediaController mediaController;

	String url;
	long progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Vitamio.isInitialized(this);
		setContentView(R.layout.activity_video_play);

		video_vv = (VideoView) findViewById(R.id.video_vv);
		video_pb = (ProgressBar) findViewById(R.id.video_pb);

		url = getIntent().getStringExtra("url");
		if (StringUtils.isEmpty(url)) {
			finish();
			// The return skips player setup, so mediaController stays null and onBackPressed
			// simply finishes.
			return;
		}

		mediaController = new MyMediaController(this, true, findViewById(R.id.ll_ancho), 0, null);
		video_vv.setMediaController(mediaController);
		video_vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				video_pb.setVisibility(View.GONE);
				// If the screen is already finishing, for example after back during loading,
				// playback is not started.
				if (!isFinishing()) {
					mediaPlayer.setPlaybackSpeed(1.0f);
					video_vv.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
					video_vv.start();
				}
			}
		});
		video_vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				video_pb.setVisibility(View.GONE);
				MessageUtils.showToast(VideoPlayActivity.this, R.string.video_play_fail, false);
				// Returning true marks the error as handled after the toast is shown.
				return true;
			}
		});
		video_pb.setVisibility(View.VISIBLE);
		video_vv.setVideoURI(Uri.parse(url));
		video_vv.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (video_vv != null && video_vv.isPlaying()) {
			// Only a playing video is recorded; a video paused by the user, or one at position 0,
			// is not restarted by onResume.
			progress = video_vv.getCurrentPosition();
			video_vv.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (video_vv != null && progress > 0) {
			video_vv.seekTo(progress);
			video_vv.start();
			// Reset so that a later resume without a new pause does not seek again.
			progress = 0;
		}
	}

	@Override
	public void onBackPressed() {
		if (mediaController != null && mediaController.isShowing()) {
			mediaController.hide();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (video_vv != null) {
			// Playback is stopped before the activity itself is torn down.
			video_vv.stopPlayback();
		}
		super.onDestroy();
	}
}
