/*
 * Does the AndroidAnnotations wiring for MeetingInitActivity: it fills resources and beans, finds
 * the views, attaches click listeners, routes activity results by request code and runs handleData
 * on a background executor. onCreate registers this class as the view-change listener before
 * super.onCreate. Then setContentView leads to onViewChanged, which binds views and listeners and
 * afterwards calls afterViews. Intents must name this class, as IntentBuilder_ does, because the
 * parent class alone leaves these fields null.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ApplicationBean_;
import com.branoro.bean.MeetingBean_;
import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.request.InitMeetingRequest;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeetingInitActivity_
    extends MeetingInitActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and notifies them each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate. Registrations made then
        // land on this activity's notifier, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so the views exist when the notifier fires onViewChanged.
        setContentView(R.layout.activity_meetting_init);
    }

    /**
     * Gives the parent its string resource, application and beans before any view code runs. Each
     * bean comes from its own getInstance_ with this activity as context.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        ahead_of_time = getResources().getString(R.string.ahead_of_time);
        application = ConnectApplication_.getInstance();
        mMeetingBean = MeetingBean_.getInstance_(this);
        applicationBean = ApplicationBean_.getInstance_(this);
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(this);
    }

    /**
     * All three setContentView forms notify the listeners, so views are rebound whichever form is
     * used.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    public static MeetingInitActivity_.IntentBuilder_ intent(Context context) {
        return new MeetingInitActivity_.IntentBuilder_(context);
    }

    public static MeetingInitActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MeetingInitActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK 5 is the first back press routed to onBackPressed here; the event still
        // goes on to super.
        if ((SdkVersionHelper.getSdkInt()<5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up each view; a missing id leaves its field null and skips its listener. afterViews is
     * called last, so it can rely on the bound views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        setting_notice = ((TextView) hasViews.findViewById(R.id.setting_notice));
        tv_required_choice = ((TextView) hasViews.findViewById(R.id.tv_required_choice));
        et_meeting_content = ((EditText) hasViews.findViewById(R.id.et_meeting_content));
        bt_init_metting = ((Button) hasViews.findViewById(R.id.bt_init_metting));
        tv_meeting_end_time = ((TextView) hasViews.findViewById(R.id.tv_meeting_end_time));
        tv_unrequired_choice = ((TextView) hasViews.findViewById(R.id.tv_unrequired_choice));
        tv_meeting_start_time = ((TextView) hasViews.findViewById(R.id.tv_meeting_start_time));
        tv_compere = ((TextView) hasViews.findViewById(R.id.tv_compere));
        mNumberwords = ((TextView) hasViews.findViewById(R.id.mNumberwords));
        et_meeting_name = ((EditText) hasViews.findViewById(R.id.et_meeting_name));
        if (bt_init_metting!= null) {
            bt_init_metting.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickInitMeeting();
                }

            });
        }
        if (tv_required_choice!= null) {
            tv_required_choice.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickRequiredChoice();
                }

            });
        }
        if (tv_compere!= null) {
            tv_compere.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickCompere();
                }

            });
        }
        if (setting_notice!= null) {
            setting_notice.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickSeetingNotice();
                }

            });
        }
        if (tv_meeting_end_time!= null) {
            tv_meeting_end_time.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickMeetingEndTime();
                }

            });
        }
        if (tv_meeting_start_time!= null) {
            tv_meeting_start_time.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickMeetingStartTime();
                }

            });
        }
        if (tv_unrequired_choice!= null) {
            tv_unrequired_choice.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeetingInitActivity_.this.clickUnbrequiredChoice();
                }

            });
        }
        afterViews();
    }

    /**
     * Request code 2 goes to the contact handler. Code 11 goes to the outside chooser handler and
     * then to the settings handler, and each filters by its own result code and extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  2 :
                onResultContactChooser(resultCode, data);
                break;
            case  11 :
                OnResultOutmanChooser(resultCode, data);
                OnResultMeetingSetting(resultCode, data);
                break;
        }
    }

    /**
     * Queues the parent's handleData with no delay. Any Throwable is passed to the default
     * uncaught exception handler rather than lost on the worker thread.
     */
    @Override
    public void handleData(final InitMeetingRequest initMeetingRequest) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MeetingInitActivity_.super.handleData(initMeetingRequest);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds intents aimed at this subclass, so that the wiring above takes place.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MeetingInitActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MeetingInitActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MeetingInitActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * From a fragment, the result returns to that fragment. From an Activity, it goes through
         * ActivityCompat with any options set earlier. From any other Context the activity is
         * started plainly and the request code is dropped, so no result arrives.
         */
        @Override
        public void startForResult(int requestCode) {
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

    }

}
