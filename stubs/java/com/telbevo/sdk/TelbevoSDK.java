/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Every call that needs the service answers with
 * ErrorInfo SERVICE_UNAVAILABLE on the main thread: no token is issued, no voice or face is
 * registered here (hasVoice/hasFace are false), and no check can pass.
 */
package com.telbevo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telbevo.sdk.entity.AuthInfo;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.entity.QRAuthInfo;
import com.telbevo.sdk.entity.VoiceInfo;
import com.telbevo.sdk.toolbox.RequestListener;

import java.security.SecureRandom;

public class TelbevoSDK {

    public static final int SERVICE_UNAVAILABLE = 10000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final SecureRandom RANDOM = new SecureRandom();

    private TelbevoSDK() {
    }

    private static ErrorInfo unavailable() {
        return new ErrorInfo(SERVICE_UNAVAILABLE, "verification service not available");
    }

    private static void fail(final RequestListener listener) {
        if (listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(unavailable());
                }
            });
        }
    }

    public static void authorize(Context context, AuthInfo info, RequestListener listener) {
        fail(listener);
    }

    public static void qrConfirm(Context context, QRAuthInfo info, RequestListener listener) {
        fail(listener);
    }

    public static void voiceDelete(Context context, VoiceInfo info, RequestListener listener) {
        fail(listener);
    }

    public static void initCheckVoice(Context context, final OnVoiceListener listener) {
        if (listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(unavailable());
                }
            });
        }
    }

    public static void checkSpeak(Context context, String number, final OnVerifierListener listener) {
        if (listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(unavailable());
                }
            });
        }
    }

    public static void initRegisterVoice(Context context, OnVoiceListener listener) {
        initCheckVoice(context, listener);
    }

    public static void registerSpeak(Context context, String number, OnVerifierListener listener) {
        checkSpeak(context, number, listener);
    }

    public static void faceRegister(Context context, byte[] jpeg, RequestListener listener) {
        fail(listener);
    }

    public static void faceVerify(Context context, byte[] jpeg, RequestListener listener) {
        fail(listener);
    }

    public static boolean hasVoice(Context context) {
        return false;
    }

    public static boolean hasFace(Context context) {
        return false;
    }

    /** The token of the last passed check; none is ever issued here. */
    public static String getAuthToken() {
        return null;
    }

    /** A new eight-digit number for the user to read aloud. */
    public static String getNumber() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    public static void cleanVoice() {
    }
}
