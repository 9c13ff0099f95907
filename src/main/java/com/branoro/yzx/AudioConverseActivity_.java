/*
 * Launches and sets up the audio call screen on top of AudioConverseActivity by filling the
 * parent's fields with system services, the shared application bean, intent extras and view
 * references. onCreate installs this instance's OnViewChangedNotifier, and init_ registers the
 * activity with it and reads services and extras before the parent's onCreate runs. The
 * setContentView overrides then fire onViewChanged, which looks up the views, attaches the button
 * click handlers and finally calls afterViews. setIntent re-reads the extras, and IntentBuilder_
 * builds the launching intent under the same key constants that injectExtras_ reads.
 */
package com.branoro.yzx;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.connect.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioConverseActivity_
    extends com.branoro.yzx.AudioConverseActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each key is written by the matching IntentBuilder_ setter and read back by injectExtras_, so
     * one constant serves both sides.
     */
    public static final String CALLED_UID_EXTRA = "call_client";
    public static final String OTHERJID_EXTRA = "otherjid";
    public static final String JID_EXTRA = "call_jid";
    public static final String USERDATA_EXTRA = "call_myjid";
    public static final String CALLED_PHONE_EXTRA = "call_phone";
    public static final String IN_CALL_EXTRA = "inCall";
    public static final String NICK_NAME_EXTRA = "nickName";
    public static final String PHONE_NUMBER_EXTRA = "phoneNumber";
    public static final String CALLTYPE_EXTRA = "call_type";
    /**
     * Owned by this activity, so only listeners registered while it is installed in onCreate
     * receive its notifyViewChanged calls.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that services, the bean and extras are already set when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored; the override below triggers
        // onViewChanged, so views are bound and afterViews runs during this call.
        setContentView(R.layout.activity_audio_converse);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        mConnectivity = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        keyguardManager = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
        // Same bean instance that other code gets through ConnectApplicationBean_.getInstance_.
        applicationBean = ConnectApplicationBean_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Views exist only after the superclass call, so the notification must come after it for
        // findViewById to succeed.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points that return a builder which starts this subclass rather than the parent
     * activity.
     */
    public static AudioConverseActivity_.IntentBuilder_ intent(Context context) {
        return new AudioConverseActivity_.IntentBuilder_(context);
    }

    public static AudioConverseActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AudioConverseActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK levels below 5 the back key is turned into onBackPressed here, but only for the
        // first event (repeat count 0), so holding the key does not call it again.
        if (SdkVersionHelper.getSdkInt()< 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    onBackPressed();
                }
            }
        }
        // The key event is still passed to the superclass in every case, including after
        // onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null when the layout has no such id, which is why each listener
        // below is attached only to a non-null view.
        converse_call_mute = ((ImageButton) hasViews.findViewById(R.id.converse_call_mute));
        audio_call_endcall = ((ImageButton) hasViews.findViewById(R.id.audio_call_endcall));
        converse_call_speaker = ((ImageButton) hasViews.findViewById(R.id.converse_call_speaker));
        audio_call_hangup = ((ImageButton) hasViews.findViewById(R.id.audio_call_hangup));
        converse_client = ((TextView) hasViews.findViewById(R.id.converse_client));
        audio_call_answer = ((ImageButton) hasViews.findViewById(R.id.audio_call_answer));
        converse_information = ((TextView) hasViews.findViewById(R.id.converse_information));
        head_image = ((ImageView) hasViews.findViewById(R.id.head_image));
        if (audio_call_endcall!= null) {
            audio_call_endcall.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // 结束通话
                    clickCallEndcall();
                }

            }
            );
        }
        if (audio_call_hangup!= null) {
            audio_call_hangup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Hangs up the call.
                    clickCallHangup();
                }

            }
            );
        }
        if (converse_call_mute!= null) {
            converse_call_mute.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // 静音
                    clickCallMute();
                }

            }
            );
        }
        if (converse_call_speaker!= null) {
            converse_call_speaker.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // 免提
                    clickCallSpeaker();
                }

            }
            );
        }
        if (audio_call_answer!= null) {
            audio_call_answer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // 接受通话
                    clickCallAnswer();
                }

            }
            );
        }
        // Called last, so every view found above is already assigned and its click handler
        // attached.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null for an intent without extras; in that case every field keeps its
        // current value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // The containsKey checks mean that a missing key leaves the field unchanged instead of
            // resetting it to 0, false or null.
            if (extras_.containsKey(CALLTYPE_EXTRA)) {
                calltype = ((int) extras_.getInt(CALLTYPE_EXTRA));
            }
            if (extras_.containsKey(PHONE_NUMBER_EXTRA)) {
                phoneNumber = extras_.getString(PHONE_NUMBER_EXTRA);
            }
            if (extras_.containsKey(CALLED_UID_EXTRA)) {
                calledUid = extras_.getString(CALLED_UID_EXTRA);
            }
            if (extras_.containsKey(IN_CALL_EXTRA)) {
                inCall = extras_.getBoolean(IN_CALL_EXTRA);
            }
            if (extras_.containsKey(OTHERJID_EXTRA)) {
                otherjid = extras_.getString(OTHERJID_EXTRA);
            }
            if (extras_.containsKey(JID_EXTRA)) {
                jid = extras_.getString(JID_EXTRA);
            }
            if (extras_.containsKey(USERDATA_EXTRA)) {
                userdata = extras_.getString(USERDATA_EXTRA);
            }
            if (extras_.containsKey(CALLED_PHONE_EXTRA)) {
                calledPhone = extras_.getString(CALLED_PHONE_EXTRA);
            }
            if (extras_.containsKey(NICK_NAME_EXTRA)) {
                nickName = extras_.getString(NICK_NAME_EXTRA);
            }
        }
    }

    /**
     * Extras from the new intent overwrite the fields; keys it lacks keep the values from the
     * earlier intent.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Fluent builder whose setters put extras under the constants above; starting it launches this
     * activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AudioConverseActivity_.IntentBuilder_>
    {

        /**
         * Set only by the fragment constructor; when present, results are routed to the fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AudioConverseActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // The fragment's activity serves as the context for building the intent.
            super(fragment.getActivity(), AudioConverseActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Three cases: with a fragment the result goes to the fragment, with an Activity
            // context ActivityCompat starts it with lastOptions, and any other context starts it
            // plainly, ignoring requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Each setter stores one extra and casts the inherited extra() result back to this type so
         * calls can be chained, e.g. intent(ctx).calltype(1).inCall(true).
         */
        public AudioConverseActivity_.IntentBuilder_ calltype(int calltype) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(CALLTYPE_EXTRA, calltype));
        }

        public AudioConverseActivity_.IntentBuilder_ phoneNumber(String phoneNumber) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(PHONE_NUMBER_EXTRA, phoneNumber));
        }

        public AudioConverseActivity_.IntentBuilder_ calledUid(String calledUid) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(CALLED_UID_EXTRA, calledUid));
        }

        public AudioConverseActivity_.IntentBuilder_ inCall(boolean inCall) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(IN_CALL_EXTRA, inCall));
        }

        public AudioConverseActivity_.IntentBuilder_ otherjid(String otherjid) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(OTHERJID_EXTRA, otherjid));
        }

        public AudioConverseActivity_.IntentBuilder_ jid(String jid) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(JID_EXTRA, jid));
        }

        public AudioConverseActivity_.IntentBuilder_ userdata(String userdata) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(USERDATA_EXTRA, userdata));
        }

        public AudioConverseActivity_.IntentBuilder_ calledPhone(String calledPhone) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(CALLED_PHONE_EXTRA, calledPhone));
        }

        public AudioConverseActivity_.IntentBuilder_ nickName(String nickName) {
            return ((AudioConverseActivity_.IntentBuilder_) super.extra(NICK_NAME_EXTRA, nickName));
        }

    }

}
