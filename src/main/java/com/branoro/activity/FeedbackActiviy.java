/*
 * Feedback screen: once views are bound it sets the title, shows a remaining-character counter,
 * scrolls the page when the text box is tapped, and loads quick-feedback options in the
 * background, which are added as radio buttons on the UI thread. Checking a button stores that
 * option's id, and the commit button sends this id with the typed text and device and app details
 * in a background request. Both network calls run only when the configuration holds a user jid,
 * using the stored "user_sessionkey". A successful send shows a thank-you toast and closes the
 * screen.
 */
package com.branoro.activity;

import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.DeviceInfoUtil;
import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.FeedbackRequest;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.QuickFeedbackResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_feedback)
public class FeedbackActiviy extends MdBaseActivity {

    @Bean
    ApplicationBean applicationBean;
    @Bean
    CommonTitleBean commonTitleBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @SystemService
    LayoutInflater layoutInflater;
    @App
    ConnectApplication application;

    @StringRes
    String setting_about_feedback;
    @StringRes
    String base_appkey;

    @ViewById
    TextView word_count;
    @ViewById
    ScrollView scroll_view;
    @ViewById
    EditText input_feedback;
    @ViewById
    RadioGroup selected_list;
    @ViewById
    Button commit;

    /**
     * Quick-feedback id of the checked radio button; it stays null until one is chosen and is sent
     * as it is.
     */
    private String id;
    /**
     * Only displayed: the counter shows limit minus typed length, so 100 characters show 40 and
     * 150 show -10.
     */
    private int limit = 140;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(setting_about_feedback);
        getCustomActionBar().showBottomLine(true);
        // Starts at the full limit because afterTextChanged fires only after an edit.
        word_count.setText(String.valueOf(limit));
        input_feedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                word_count.setText(String.valueOf(limit - s.length()));
            }
        });

        input_feedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (v.getId() == R.id.input_feedback) {
                            changeScrollView();
                        }
                        break;
                }
                // Returning false leaves the touch unconsumed, so the EditText still handles focus
                // and cursor placement.
                return false;
            }
        });
        // Runs on a background thread, so the screen appears before the options arrive.
        updateQuickFeedbackSelected();
    }

    @Click(R.id.commit)
    void commit() {
        sendComment(id);
    }

    @Background
    void sendComment(String id) {
        // Without a user jid the method returns silently and nothing is sent.
        if(!TextUtils.isEmpty(configuration.getUserJid())) {
            FeedbackRequest request = new FeedbackRequest();
            request.setAppKey(base_appkey);
            request.setUserName(application.getUid());
            request.setOsVersion(Build.VERSION.RELEASE);
            request.setAppVersion(URL.APP_VERSION);
            request.setFacilityId(DeviceInfoUtil.getDeviceId(context));
            request.setQuickId(id);
            // Trimmed text is sent as it is, including an empty string.
            request.setContent(input_feedback.getEditableText().toString().trim());
            request.setFacilityName(Build.MANUFACTURER);
            request.setOsName("android");
            String sessionKey = configuration.getString("user_sessionkey");
            BaseResult result = application.getRestClient().sendComment(request, sessionKey);
            // The toast and finish happen only when checkResult accepts the result; otherwise the
            // screen stays open.
            if (mdRestErrorHandler.checkResult(result)) {
                applicationBean.showToast(getString(com.branoro.core.R.string.thank_feedback));
                finish();
            }
        }
    }

    @Background
    void updateQuickFeedbackSelected() {
        if(!TextUtils.isEmpty(configuration.getUserJid())) {
            // Loading is shown only inside the jid check, and hidden only after the call returns,
            // whatever its result.
            showLoading();
            QuickFeedbackResult result = application.getRestClient().getQuickFeedbackList(
                    configuration.getString("user_sessionkey")
            );
            if (mdRestErrorHandler.checkResult(result)) {
                refreshListView(result);
            }
            hideLoading();
        }
    }

    @UiThread
    void refreshListView(final QuickFeedbackResult result) {
        // An empty or null list adds no buttons and no listener, so id stays null.
        if(result.getContent() != null && !result.getContent().isEmpty()) {
            for (int i = 0; i < result.getContent().size(); i++) {
                // Inflated with a null parent, so the RadioGroup supplies the layout params when
                // the button is added.
                RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.view_radio_button, null);
                radioButton.setText(result.getContent().get(i).getContent());
                // The view id is the list index, so checkedId maps straight back into the list:
                // the third button gets id 2 and checking it reads get(2).
                radioButton.setId(i);
                selected_list.addView(radioButton);
            }
            selected_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    id = result.getContent().get(checkedId).getId();
                }
            });
        }
    }

    /**
     * Posted to the UI thread to run half a second after the tap.
     */
    @UiThread(delay = 500, propagation = UiThread.Propagation.REUSE)
    void changeScrollView() {
        // Targets y equal to the visible height; ScrollView clamps this to its maximum scroll,
        // moving toward the bottom.
        scroll_view.smoothScrollTo(0, scroll_view.getHeight());
    }
}
