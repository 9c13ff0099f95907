/*
 * Shows a voice-call screen for one peer, either ringing for an incoming call or in progress for a
 * running one. AndroidAnnotations fills in the system services, the application bean, the intent
 * extras and the views before afterViews runs. afterViews then picks the name and head image to
 * show, closes the screen when there is no connected network or the phone is on a normal call, and
 * sets the buttons from inCall. Answer switches to the in-call buttons; reject and end both reset
 * the microphone and speaker, then close.
 */
package com.branoro.yzx;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

/**
 * Voice call screen of the UCPaaS account: the peer's name and head image, answer and reject for
 * an incoming call (inCall), end for a running one, microphone mute and loudspeaker.
 */
@EActivity(R.layout.activity_audio_converse)
public class AudioConverseActivity extends Activity {

    @SystemService
    TelephonyManager telephonyManager;

    @SystemService
    PowerManager powerManager;

    @SystemService
    ConnectivityManager mConnectivity;

    @SystemService
    KeyguardManager keyguardManager;

    @Bean
    ConnectApplicationBean applicationBean;

    @Extra("call_type")
    int calltype;

    @Extra("phoneNumber")
    String phoneNumber;

    @Extra("call_client")
    String calledUid;

    @Extra("inCall")
    boolean inCall;

    @Extra("otherjid")
    String otherjid;

    @Extra("call_jid")
    String jid;

    @Extra("call_myjid")
    String userdata;

    @Extra("call_phone")
    String calledPhone;

    @Extra("nickName")
    String nickName;

    @ViewById
    ImageButton converse_call_mute;

    @ViewById
    ImageButton audio_call_endcall;

    @ViewById
    ImageButton converse_call_speaker;

    @ViewById
    ImageButton audio_call_hangup;

    @ViewById
    TextView converse_client;

    @ViewById
    ImageButton audio_call_answer;

    @ViewById
    TextView converse_information;

    @ViewById
    ImageView head_image;

    private AudioManager audioManager;

    @AfterViews
    void afterViews() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This is true while the lock screen is up; without these flags a locked phone would hide
        // the window and leave the display off.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            // An incoming call shows over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Shows the first non-empty of nickName and phoneNumber; when both are empty, calledPhone
        // is shown even if it is empty or null.
        converse_client.setText(!TextUtils.isEmpty(nickName) ? nickName
                : !TextUtils.isEmpty(phoneNumber) ? phoneNumber : calledPhone);
        // The head image is loaded only when the peer's jid is known; otherwise the image from the
        // layout stays.
        if (!TextUtils.isEmpty(otherjid)) {
            applicationBean.loadHeadImage(head_image, otherjid);
        }
        NetworkInfo network = mConnectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case is tested
        // before isConnected is called.
        if (network == null || !network.isConnected()
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            // No data connection, or the phone is busy with a normal call.
            finish();
            return;
        }
        showCallButtons(inCall);
    }

    /**
     * True shows answer and reject; false shows end, mute and speaker. Exactly one of the two sets
     * is visible.
     */
    private void showCallButtons(boolean ringing) {
        audio_call_answer.setVisibility(ringing ? View.VISIBLE : View.GONE);
        audio_call_hangup.setVisibility(ringing ? View.VISIBLE : View.GONE);
        audio_call_endcall.setVisibility(ringing ? View.GONE : View.VISIBLE);
        converse_call_mute.setVisibility(ringing ? View.GONE : View.VISIBLE);
        converse_call_speaker.setVisibility(ringing ? View.GONE : View.VISIBLE);
    }

    @Click(R.id.audio_call_answer)
    void clickCallAnswer() {
        // inCall is cleared so the field matches the buttons now shown.
        inCall = false;
        showCallButtons(false);
    }

    @Click(R.id.audio_call_hangup)
    void clickCallHangup() {
        endCall();
    }

    @Click(R.id.audio_call_endcall)
    void clickCallEndcall() {
        endCall();
    }

    @Click(R.id.converse_call_mute)
    void clickCallMute() {
        // Toggles from the system's current state rather than a stored flag, and marks the button
        // selected while muted.
        boolean mute = !audioManager.isMicrophoneMute();
        audioManager.setMicrophoneMute(mute);
        converse_call_mute.setSelected(mute);
    }

    @Click(R.id.converse_call_speaker)
    void clickCallSpeaker() {
        // Same toggle for the loudspeaker; the button is selected while the speaker is on.
        boolean on = !audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(on);
        converse_call_speaker.setSelected(on);
    }

    /**
     * Microphone mute and speakerphone are device-wide AudioManager settings, so they are reset
     * before closing or they would stay on for other apps.
     */
    private void endCall() {
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        finish();
    }
}
