/*
 * Enrols a voiceprint in rounds. afterViews asks the SDK to start enrolment, and its onResult
 * stores the first digits in registerPwd. Only then does it attach the touch listener, so the pad
 * cannot start a reading before there are digits. A press beeps, starts the recording animation,
 * disables the pad and passes registerPwd with mRegisterListener to registerSpeak. Every outcome
 * except onError enables the pad again, stops the animation and vibrates, then either shows fresh
 * digits from getNumber for another round or ends the screen. onDestroy releases the beep player
 * and the SDK's voice state.
 */
package com.branoro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierResult;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.telbevo.sdk.OnVerifierListener;
import com.telbevo.sdk.OnVoiceListener;
import com.telbevo.sdk.TelbevoSDK;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.ui.util.VibratorUtil;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Voiceprint enrolment, the counterpart of VoiceVertifyActivity on the same layout: the user
 * presses the pad and reads the digits shown, several times as the SDK asks. When the SDK has
 * all the readings it needs, a successful VoiceTrainEvent goes out (the voice settings screen
 * then turns voice lock on) and the screen closes; an SDK error sends a failed one.
 */
@EActivity(R.layout.activity_voice_train)
public class VoiceTrainActivity extends Activity implements View.OnTouchListener {

    private static final String TAG = "VoiceTrainActivity";

    @ViewById
    TextView tv_title;

    @ViewById
    TextView tv_voice_tips;

    @ViewById
    TextView tv_cancel;

    @ViewById(R.id.tv_voice)
    ImageView img_voice;

    @ViewById(R.id.checkvoice_number)
    TextView voice_number;

    @ViewById
    TextView tv_click_talk;

    @ViewById
    TextView other_login;

    /**
     * Holds at most one player; each press releases the previous one before creating the next.
     */
    private MediaPlayer music = null;

    /**
     * Digits for the current round, sent unspaced to registerSpeak and replaced after each round.
     */
    private String registerPwd;

    @AfterViews
    void afterViews() {
        tv_title.setText(com.telbevo.sdk.R.string.voice_train_title);
        tv_cancel.setVisibility(View.VISIBLE);
        other_login.setVisibility(View.INVISIBLE);
        tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_tip);
        TelbevoSDK.initRegisterVoice(this, new OnVoiceListener() {
            @Override
            public void onResult(String str) {
                showNumber(str);
                // The pad listens only once there are digits to read.
                img_voice.setOnTouchListener(VoiceTrainActivity.this);
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    FxLog.d(TAG, "init voice register fail message:" + errorInfo.errorMsg);
                }
                tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_regist_fail);
            }
        });
    }

    /**
     * Only the displayed text is spaced. The lookahead skips a group that ends the string, so
     * "12345678" becomes "1234 5678", not "1234 5678 ", and "123456789012" becomes "1234 5678
     * 9012".
     */
    private void showNumber(String number) {
        registerPwd = number;
        // A space after each group of 4 digits, as on the check screen.
        voice_number.setText(number.replaceAll("\\d{4}(?!$)", "$0 "));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press starts a reading. Returning false leaves every event to the view's own
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            playMusic(com.telbevo.sdk.R.raw.telbevo_beep);
            tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_speeching);
            tv_click_talk.setVisibility(View.INVISIBLE);
            // The background is set before the cast below, which takes it to be an
            // AnimationDrawable.
            img_voice.setBackgroundResource(com.telbevo.sdk.R.drawable.voice_record_anim);
            ((AnimationDrawable) img_voice.getBackground()).start();
            // Android skips a touch listener on a disabled view, so further presses are ignored
            // until onResult or onSpeechError enables the pad again.
            img_voice.setEnabled(false);
            TelbevoSDK.registerSpeak(this, registerPwd, mRegisterListener);
        }
        return false;
    }

    /**
     * Each reading enables the pad again and, unless the enrolment is complete, shows new digits:
     * "again" while more than one reading is missing, "last" before the final one.
     */
    OnVerifierListener mRegisterListener = new OnVerifierListener() {

        @Override
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onResult(VerifierResult result) {
            img_voice.setEnabled(true);
            stopAnim();
            VibratorUtil.Vibrate(VoiceTrainActivity.this, 400);
            // A non-zero ret is a failed reading: new digits are shown and the round is read
            // again.
            if (result.ret != 0) {
                tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_regist_fail);
                showNumber(TelbevoSDK.getNumber());
            } else if (result.suc < result.rgn) {
                tv_voice_tips.setText(result.rgn - result.suc == 1
                        ? com.telbevo.sdk.R.string.voice_last : com.telbevo.sdk.R.string.voice_again);
                showNumber(TelbevoSDK.getNumber());
            } else {
                tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_regist);
                EventBus.getDefault().post(new MdEvent.VoiceTrainEvent(MdEvent.Status.Success));
                finish();
            }
        }

        @Override
        public void onSpeechError(SpeechError error) {
            // A speech error only lets the user retry with new digits; the screen stays open.
            img_voice.setEnabled(true);
            stopAnim();
            VibratorUtil.Vibrate(VoiceTrainActivity.this, 400);
            tv_voice_tips.setText(com.telbevo.sdk.R.string.check_fail);
            showNumber(TelbevoSDK.getNumber());
        }

        @Override
        public void onEndOfSpeech() {
            tv_voice_tips.setText(com.telbevo.sdk.R.string.voice_uploading);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            // An SDK error, unlike a failed reading, ends the enrolment: a failed event goes out
            // and the screen closes.
            EventBus.getDefault().post(new MdEvent.VoiceTrainEvent(MdEvent.Status.Fail));
            finish();
        }
    };

    private void playMusic(int musicId) {
        // Releases the previous beep before creating the next; create can return null, and then
        // the press is silent.
        if (music != null) {
            music.release();
        }
        music = MediaPlayer.create(this, musicId);
        if (music != null) {
            music.start();
        }
    }

    private void stopAnim() {
        if (img_voice.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) img_voice.getBackground()).stop();
        }
        // Sets a fresh copy of the animation that has not been started, so the next press starts
        // it from the beginning.
        img_voice.setBackgroundResource(com.telbevo.sdk.R.drawable.voice_record_anim);
        tv_click_talk.setVisibility(View.VISIBLE);
    }

    @Click(R.id.tv_cancel)
    void clickCancel() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (music != null) {
            music.release();
            music = null;
        }
        // Ends the SDK's voice session even when the screen closes in the middle of a reading.
        TelbevoSDK.cleanVoice();
        super.onDestroy();
    }
}
