/*
 * Shows a live camera preview and records or streams it, with audio, to a URL through a muxer.
 * startLive stores the URL and calls startCapture. startCapture checks runtime permissions, builds
 * a muxer with one video and one audio encoder, starts recording and holds a screen wake lock.
 * stopLive and onPause end the session through stopCapture. The encoder listener gives the GL view
 * the video encoder once it is prepared and removes it when it stops, while pausePreview and
 * resumePreview set or clear a static overlay bitmap in GLDrawer2D.
 */
package com.talsavel.live;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsavel.encoder.MediaAudioEncoder;
import com.talsavel.encoder.MediaEncoder;
import com.talsavel.encoder.MediaMuxerWrapper;
import com.talsavel.encoder.MediaVideoEncoder;
import com.talsavel.glutils.GLDrawer2D;

import java.util.ArrayList;
import java.util.List;

public class CameraFragment extends Fragment {

    private CameraGLView cameraView;
    private MediaMuxerWrapper muxer;

    private boolean previewPaused = false;
    private Drawable playDrawable, resumeDrawable;
    private String liveUrl = "66";

    public static Bitmap bitmap = null;

    private static final int REQUEST_PERMISSION = 1;


    /**
     * Returns true only when storage, camera and microphone are all granted. Otherwise it asks for
     * just the missing ones and returns false, so a later call is needed once the user answers.
     * Below API 23 it returns true without checking.
     */
    private boolean checkPermissions()
    {
        List<String> perList = new ArrayList<>();
        boolean permmitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permmitted = false;
                perList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permmitted = false;
                perList.add(Manifest.permission.CAMERA);
            }
            if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permmitted = false;
                perList.add(Manifest.permission.RECORD_AUDIO);
            }

            // The request is sent only if something is missing; with only CAMERA missing, the
            // array has one entry.
            if(perList.size()!=0) {
                String permissions[] = new String[perList.size()];
                System.arraycopy(perList.toArray(), 0, permissions, 0, perList.size());
                ActivityCompat.requestPermissions(getActivity(),permissions,REQUEST_PERMISSION);
            }
            return permmitted;
        }
        else //permission is automatically granted on sdk<23 upon installation
        {
            Log.v("CameraFragment","Permission is granted");
            return true;
        }
    }

    /**
     * Acts as a toggle: if a muxer already exists, the call stops the session instead of starting
     * a new one.
     */
    private void startCapture() {

        if (!checkPermissions())
            return;


        if (muxer != null) {
            stopCapture();
        } else {
            try {
                muxer = new MediaMuxerWrapper(".mp4",liveUrl);
                // Integer division rounds each side down to a multiple of 8, for example 1079/8*8
                // = 134*8 = 1072, while 360 stays 360.
                new MediaVideoEncoder(muxer, encoderListener, cameraView.getVideoWidth()/8*8, cameraView.getVideoHeight()/8*8);
                new MediaAudioEncoder(muxer, encoderListener);

                // The muxer must be prepared before startRecording is called.
                muxer.prepare();
                muxer.startRecording();

                // Keeps the screen bright while capturing; ON_AFTER_RELEASE keeps it on briefly
                // after the lock is released.
                wakeLock = ((PowerManager)getActivity().getSystemService(getActivity().POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "CameraFragment");
                wakeLock.acquire();
            } catch (final Exception e) {
                Log.e("CameraFragment", "startCapture:", e);
                // Any partly started muxer is stopped and the field is cleared, so the next start
                // builds a fresh one.
                if (muxer != null) muxer.stopRecording();
                muxer = null;
            }
        }
    }

    PowerManager.WakeLock wakeLock = null;
    /**
     * Does nothing if no session is running, and the wake lock is released only in that running
     * case.
     */
    private void stopCapture() {
        if (muxer != null) {
            muxer.stopRecording();
            muxer = null;
            if (wakeLock != null) wakeLock.release();
        }
    }

    boolean living = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        cameraView = (CameraGLView) rootView.findViewById(R.id.cameraView);
        // Starting size only; the layout listener below replaces it with the view's real size on
        // each layout change.
        cameraView.setVideoSize(640, 360);
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v,
                                       final int left, final int top, final int right, final int bottom,
                                       final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

                ((CameraGLView) v).setVideoSize(v.getWidth(), v.getHeight());
            }
        });

        playDrawable = rootView.getResources().getDrawable(R.drawable.zanting);
        resumeDrawable = rootView.getResources().getDrawable(R.drawable.kaishi);

        // Asks for permissions up front so that a later startCapture can get past its check.
        checkPermissions();

        return rootView;
    }

    @Override
    public void onPause() {
        // Capture is stopped before the GL view pauses, which ends encoding while the view still
        // exists.
        stopCapture();
        cameraView.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        cameraView.onResume();
    }

    public void pausePreview() {
        // The bitmap is static, so it reaches the renderer without a reference to this fragment;
        // resumePreview clears it again.
        GLDrawer2D.globalImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
        previewPaused = true;
    }

    public void resumePreview() {
        GLDrawer2D.globalImageBitmap = null;
        previewPaused = false;
    }

    public void startLive(String url) {
        liveUrl = url;
        living = true;
        startCapture();
    }

    public void stopLive() {
        living = false;
        stopCapture();
    }

    public void switchCamera() {
        cameraView.switchCamera();
    }


    /**
     * Only video encoders are handed to the view; audio encoders pass through both callbacks
     * unchanged.
     */
    private final MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraView.setVideoEncoder((MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraView.setVideoEncoder(null);
        }
    };
}
