/*
 * Plays the media at the url extra in a VideoView overlaid by a MediaController, keeping the
 * screen on and sizing the view from the file's own width and height metadata. A handler loop
 * started in initViews moves the seek bar every 250 ms until onDestroy removes it. Full screen
 * (landscape, no status bar) and the default 16:9 area are switched from three places: the
 * controller's zoom callback, the back key and an orientation listener that exists between
 * onResume and onStop. All three read and write the fullscreen field, and flag keeps the sensor
 * from undoing a manual switch.
 */
package com.veldevia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.branoro.activity.MdBaseActivity;
import com.branoro.connect.R;
import com.veldevia.widget.MediaController;
import com.veldevia.widget.VideoView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_out_media_playview)
@WindowFeature({ Window.FEATURE_NO_TITLE })
public class VideoPlayActivity extends MdBaseActivity {
    private static final String TAG = "VideoPlayActivity";
    private VideoView mVideoView;
    // Size chosen by resizeVideoView, each either a pixel count or MATCH_PARENT.
    private int videoViewHeight, videoViewWidth;

    @Extra
    String url;

    private static final int SCREEN_FULL = 0;
    private static final int SCREEN_DEFAULT = 1;

    // Height of the non-fullscreen area, set once in initViews to a 16:9 share of the screen
    // width.
    private int defaultHeight = 0;
    private boolean fullscreen = false;
    private MediaController controler = null;
    private Handler mHandler = new Handler();

    RelativeLayout.LayoutParams layoutParams;

    // Callbacks the controller invokes: zoom toggles the mode and returns the new value of
    // fullscreen, exit closes the activity and firstPlay runs playVideo on url again.
    MediaController.PlayerCallback playerCb = new MediaController.PlayerCallback() {
        @Override
        public boolean zoom() {
            if (!fullscreen) {
                switchFullScreenMode();
                // Clearing flag after a manual toggle makes the orientation listener ignore
                // readings until the device is turned to match the new mode; e.g. after going full
                // screen, portrait readings do nothing and the first landscape reading re-arms
                // flag.
                flag = false;
            } else {
                switchDefaultScreenMode();
                flag = false;
            }
            return fullscreen;
        }

        @Override
        public boolean exit() {
            VideoPlayActivity.this.finish();
            return true;
        }

        @Override
        public boolean firstPlay() {
            playVideo(url);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // Keeps the display from sleeping while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();

        fullscreen = false;// 初始为非全屏模式
        playVideo(url);

    }

    private void initViews() {

        mVideoView = (VideoView) findViewById(R.id.videoView);

        controler = (MediaController) findViewById(R.id.video_controller);
        controler.setPlayerCallback(playerCb);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Integer arithmetic: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px.
        defaultHeight = dm.widthPixels * 9 / 16;

        // layoutParams is still null here, so this creates the shared params with full width and
        // the default height.
        setVideoAreaSize(defaultHeight);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the loading indicator that playVideo shows right after start.
                VideoPlayActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        controler.hideLoading();
                    }
                });

            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds to the first frame and pauses, so the video stays ready to replay.
                resetVideo();
                mVideoView.pause();
            }
        });

        // Periodically sync the seek bar (0..1000) with the playback position
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Example: 30000 ms into a 120000 ms clip sets progress 0.25 * 1000 = 250. Skipped
                // while paused, but the runnable reposts itself either way.
                if (mVideoView.isPlaying())
                    controler.getSeekBar()
                            .setProgress(
                                    (int) (mVideoView.getCurrentPosition() * 1.0f / mVideoView.getDuration() * 1000));

                mHandler.postDelayed(this, 250);
            }
        };
        mHandler.postDelayed(r, 250);

    }

    // Does nothing for a null or empty path; otherwise probes the size, attaches the controller
    // and source, resizes, then starts playback with the loading indicator shown.
    private void playVideo(String strPath) {

        if (!TextUtils.isEmpty(strPath)) {

            // Both default to "0". If reading the metadata throws, or finds no video track (null,
            // as for an audio lesson), resizeVideoView sees a non-positive size and fills the parent.
            String height = "0", width = "0";
            try {// 获取视频的高和宽
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(strPath);
                    height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource fails.
                    mmr.release();
                }
            } catch (Exception e) {

            }

            mVideoView.setMediaController(controler);
            mVideoView.setVideoURI(Uri.parse(strPath));
            mVideoView.requestFocus();

            resizeVideoView(width, height);

            mVideoView.start();

            // Stays visible until the prepared listener set in initViews hides it.
            controler.showLoading();

            if (mVideoView.isPlaying()) {
                Log.d(TAG, strPath);
            }

        }
    }

    // Fits the video to the screen by aspect ratio, centred: a taller-than-screen video fills the
    // height, a wider one fills the width, an equal ratio or unknown size fills both. On a 1080 x
    // 1920 screen (ratio 1.78), a 1280 x 720 video (ratio 0.5625) gets height 0.5625 * 1080 = 607
    // with full width; a 1000 x 2000 video (ratio 2) gets width 0.5 * 1920 = 960 with full height.
    private void resizeVideoView(String width, String height) {
        float vWidth = TextUtils.isEmpty(width) ? 0 : Float.parseFloat(width);
        float vHeight = TextUtils.isEmpty(height) ? 0 : Float.parseFloat(height);

        if (vWidth <= 0 || vHeight <= 0) {
            videoViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            videoViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {

            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int displayHeight = getResources().getDisplayMetrics().heightPixels;

            if (vHeight / vWidth > displayHeight * 1.0f / displayWidth) { // 根据比例缩放

                videoViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                videoViewWidth = (int) (vWidth / vHeight * displayHeight);

            } else if (vHeight / vWidth == displayHeight * 1.0f / displayWidth) {
                // Reached only when the two float ratios come out exactly equal.
                videoViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                videoViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {

                videoViewHeight = (int) (vHeight / vWidth * displayWidth);
                videoViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            }

        }

        // Replaces the shared params object, so later setVideoAreaSize calls change only the
        // height of these params and keep the width computed here.
        layoutParams = new RelativeLayout.LayoutParams(videoViewWidth, videoViewHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mVideoView.setLayoutParams(layoutParams);
        // The controller gets the same params so its overlay covers exactly the video area.
        controler.setLayoutParams(layoutParams);
    }

    private void resetVideo() {
        if (mVideoView != null)
            mVideoView.seekTo(0);
    }

    // Values other than SCREEN_FULL and SCREEN_DEFAULT leave the size unchanged.
    private void setVideoScaleType(int screenType) {
        switch (screenType) {
            case SCREEN_FULL:
                setVideoAreaSize(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case SCREEN_DEFAULT:
                setVideoAreaSize(defaultHeight);
                break;
        }
    }

    // Only the height changes, and the one params object is applied to both views so they stay the
    // same size.
    private void setVideoAreaSize(int tempHeight) {
        if (layoutParams == null)
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tempHeight);
        layoutParams.height = tempHeight;

        mVideoView.setLayoutParams(layoutParams);

        controler.setLayoutParams(layoutParams);

    }

    private void switchFullScreenMode() {
        setVideoScaleType(SCREEN_FULL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉状态栏

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Set after the window changes so zoom() returns the new mode.
        fullscreen = true;
    }

    private void switchDefaultScreenMode() {
        setVideoScaleType(SCREEN_DEFAULT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fullscreen = false;
    }

    @Override
    public void onDestroy() {
        // Removes the seek bar runnable first; left posted, it would read controler after it is
        // set to null below.
        mHandler.removeCallbacksAndMessages(null);
        if (controler != null) {
            controler.onDestroy();
            controler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is rebuilt here and dropped in onStop, so sensor readings are not handled
        // while the activity is stopped.
        startOrientationListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, back only returns to the default mode and syncs the controller's scale
        // button; the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen) {
            try {
                switchDefaultScreenMode();
            } catch (Exception e) {
            }

            controler.updateScaleButton(fullscreen);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !fullscreen) {
            // In the default mode, back asks for confirmation and finishes only on the positive
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("要退出播放？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoPlayActivity.this.finish();
                }
            });
            builder.show();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private OrientationEventListener mOrientationListener;
    // Arms the orientation listener; while false, a reading only re-arms it once it matches the
    // current mode, without switching.
    private boolean flag = false;

    protected void startOrientationListener() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mOrientationListener = new OrientationEventListener(VideoPlayActivity.this, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int rotation) {
                // No usable angle, so the mode is left as it is.
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Angles 0 to 80 and 320 up count as upright, 81 to 319 as landscape; e.g. 90 or
                // 270 switches an armed listener to full screen, 10 or 350 back to default.
                if (((rotation >= 0) && (rotation <= 80)) || (rotation >= 320)) {// portrait
                    if (flag) {
                        if (fullscreen == true) {
                            try {
                                switchDefaultScreenMode();
                                controler.updateScaleButton(fullscreen);
                            } catch (Exception e) {
                            }
                        }
                    } else if (!fullscreen) {
                        flag = true;
                    }
                } else {// landscape

                    if (flag) {
                        if (!fullscreen) {
                            try {
                                switchFullScreenMode();
                                controler.updateScaleButton(fullscreen);
                            } catch (Exception e) {
                            }
                        }
                    } else if (fullscreen) {
                        flag = true;
                    }
                }
            }

        };
        // Starts armed, so the first reading that differs from the current mode switches it.
        flag = true;
        mOrientationListener.enable();
    }

}
