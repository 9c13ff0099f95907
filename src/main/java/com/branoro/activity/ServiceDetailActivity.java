/*
 * Shows one service, picked by the `sid` extra, and lets the user subscribe, open its chat or
 * history, clear its messages, unsubscribe, or toggle push delivery. `handleData` runs in the
 * background: it looks for a local subscription record and, if there is none, fetches the service
 * over REST. It then posts `refreshView`, which fills the views and builds `jid`. The push
 * checkbox listener and the unsubscribe dialog both use that `jid`, so they only reach settings
 * and the server once `refreshView` has run. `curSubscribeInfo` and `isSubcribe` are written on
 * the background thread and read by the UI-thread handlers.
 */
package com.branoro.activity;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ServiceBean;
import com.branoro.bean.SessionManager;
import com.branoro.bean.SettingBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ServiceMessageDao;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.ServiceResult;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_service_detail)
@OptionsMenu(R.menu.service_detail)
public class ServiceDetailActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @ViewById
    ImageView icon_iv;
    @ViewById
    TextView name_tv;
    @ViewById
    TextView summary_tv;
    @ViewById
    Button subscribe_btn;
    @ViewById
    LinearLayout msg_layout;
    @ViewById
    CheckBox switch_updata_data;

    @SystemService
    LayoutInflater inflater;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @Bean
    ServiceMessageDao serviceMessageDao;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    ServiceBean serviceBean;
    @Bean
    SessionManager sessionManager;
    @Bean
    SettingBean settingBean;
    @Bean
    ApplicationBean applicationBean;

    @Extra
    String sid;
    @StringRes
    String message_unsubscribe;
    @StringRes
    String service_clear;
    @StringRes
    String service_detail;
    @StringRes
    String base_appkey;


    /**
     * Holds the local subscription record if one exists, otherwise the REST result, and stays null
     * if neither is found; `isSubcribe` is true only for the local case, and `jid` stays null
     * until `refreshView` builds it.
     */
    ServiceSubscribeInfo curSubscribeInfo;
    boolean isSubcribe;
    String jid;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(service_detail);
        getCustomActionBar().showBottomLine(true);
        // With no `sid` nothing can be looked up, so the screen closes before any listener or
        // loading starts.
        if(TextUtils.isEmpty(sid)) {
            finish();
            return;
        }
        // The stored key does not contain the `sid`, so the checkbox shows one flag rather than a
        // value for this service.
        switch_updata_data.setChecked(configuration.getBoolean("user_service_receive"));
        // The listener is attached after `setChecked`, so restoring the saved state does not write
        // the preference or call the server.
        switch_updata_data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RyConfiguration.Editor editor = configuration.edit();
                editor.putBoolean("user_service_receive", isChecked);
                editor.apply();
                // Before `refreshView` has set `jid`, a toggle only saves the preference; the
                // per-session setting and the server call are skipped.
                if (!TextUtils.isEmpty(jid)) {
                    // Checked means messages are wanted, so the `jid` is removed from the distuib
                    // set; unchecked adds it.
                    if (isChecked)
                        settingBean.removeDistuibSet(jid);
                    else
                        settingBean.addDistuibSet(jid);
                    handlePushStatus(isChecked);
                }
            }
        });
        handleData();
    }

    @Click(R.id.subscribe_btn)
    void clickSubscribe() {
        // Taps do nothing until a service has been resolved; in that case `refreshView` also hides
        // the button.
        if(curSubscribeInfo!=null) {
            if (!isSubcribe)
                handleAdd();
            else {
                // An existing subscriber goes straight to the service chat, and this screen
                // closes.
                startActivity(ConnectIntentBuilder.buildServiceChat(curSubscribeInfo.getServiceId()));
                finish();
            }
        }
    }

    @Background
    void handleAdd() {
        // Runs off the UI thread, and this method itself updates no view.
        serviceBean.addSubscribe(curSubscribeInfo);
    }

    @Click(R.id.msg_layout)
    void clickHistoryMsg() {
        if(!TextUtils.isEmpty(sid)) {
            startActivity(ConnectIntentBuilder.buildServiceHistory(sid));
            finish();
        }
    }

    @Background
    void handleData() {
        // Without a user jid nothing is loaded and `refreshView` is never posted, so the views
        // keep their layout defaults.
        if(!TextUtils.isEmpty(configuration.getUserJid())) {
            showLoading();
            try {
                curSubscribeInfo = serviceSubscribeDao.queryForSid(sid);
                // Subscription status comes only from the local table, so a service found only
                // through REST counts as not subscribed.
                isSubcribe = curSubscribeInfo!=null;
                if(curSubscribeInfo == null) {
                    String sessionKey = configuration.getString("user_sessionkey");
                    ServiceResult result = application.getServiceRestClient().getServiceById(sessionKey, sid, base_appkey);
                    // If the check fails or the content is null, `curSubscribeInfo` stays null,
                    // and `refreshView` then hides the subscribe button.
                    if(mdRestErrorHandler.checkResult(result)) {
                        if(result.getContent() != null)
                            curSubscribeInfo = result.getContent();
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                // Called in `finally`, so the view is refreshed even after an exception; the
                // method posts itself to the UI thread.
                refreshView();
            }
            hideLoading();
        }
    }

    @Background
    void handlePushStatus(boolean status) {
        if(!TextUtils.isEmpty(configuration.getUserJid())) {
            try {
                if(curSubscribeInfo != null) {
                    String sessionKey = configuration.getString("user_sessionkey");
                    // The switch state is sent as "1" for on and "0" for off, together with the
                    // session key, app key, uid and `sid`.
                    BaseResult result = application.getServiceRestClient().getPushSwitch(sessionKey, base_appkey, application.getUid() ,sid, status?"1":"0");
                    if(mdRestErrorHandler.checkResult(result)) {

                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    @UiThread
    void refreshView() {
        // The history row is shown only to subscribers.
        msg_layout.setVisibility(isSubcribe?View.VISIBLE:View.GONE);
        if(curSubscribeInfo != null) {
            getCustomActionBar().setTitle(curSubscribeInfo.getServiceName());
            // For example, service id 12 and a `sys_domain` of "d" give "ser_no_12@d"; the same
            // string is used for the distuib set and for removing the session.
            jid = "ser_no_" + curSubscribeInfo.getServiceId() + "@" + configuration.getString("sys_domain");
            // Stamps the current uid on the record before any of the `serviceBean` calls receive
            // it.
            curSubscribeInfo.setUser(application.getUid());
            name_tv.setText(curSubscribeInfo.getServiceName());
            summary_tv.setText(curSubscribeInfo.getSummary());
            // The label follows `isSubcribe`, matching the two paths in `clickSubscribe`.
            subscribe_btn.setText(isSubcribe?getString(R.string.service_entry):getString(com.branoro.core.R.string.message_subscribe));
            subscribe_btn.setVisibility(View.VISIBLE);
            applicationBean.loadUrlImageRound(icon_iv, curSubscribeInfo.getIcon(), com.branoro.style.R.drawable.appicon);
        } else {
            subscribe_btn.setVisibility(View.GONE);
        }
    }


    @OptionsItem(R.id.action_more)
    void clickMore() {
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Indexes follow the order passed to `setOtherButtonTitles`: 0 is clear, 1 is
                // subscribe or unsubscribe.
                switch (index) {
                    case 0:
                        if(curSubscribeInfo != null) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(ServiceDetailActivity.this);
                            // The dialog title is the service name followed directly by the
                            // `service_clear` text.
                            builder.title(curSubscribeInfo.getServiceName()+ service_clear)
                                    .positiveText(com.branoro.style.R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            serviceBean.clearMessage(curSubscribeInfo);
                                        }
                                    })
                                    .negativeText(com.branoro.style.R.string.cancel)
                                    .show();
                        }
                        break;
                    case 1:
                        if(curSubscribeInfo != null) {
                            if(isSubcribe) {
                                MaterialDialog.Builder builder = new MaterialDialog.Builder(ServiceDetailActivity.this);
                                builder.title(curSubscribeInfo.getServiceName()+ message_unsubscribe)
                                        .positiveText(com.branoro.style.R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                serviceBean.delSubscribe(curSubscribeInfo);
                                                // Also drops the chat session stored under this
                                                // service's `jid`; `false` is passed through as
                                                // given.
                                                sessionManager.remove(jid, false);
                                            }
                                        })
                                        .negativeText(com.branoro.style.R.string.cancel)
                                        .show();
                            } else {
                                handleAdd();
                            }
                        }
                        break;
                }
            }
        };
        // The second title is chosen from `isSubcribe` at the moment the sheet opens, the same
        // flag `case 1` tests.
        ActionSheet sheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(
                        getString(R.string.service_clear),
                        isSubcribe?getString(com.branoro.core.R.string.message_unsubscribe):getString(com.branoro.core.R.string.message_subscribe)
                )
                .setCancelableOnTouchOutside(true)
                .setListener(listener).build();
        sheet.show();
    }

    /**
     * `DELETE` closes the screen, `ADD` opens the service chat and closes this screen, and
     * `REFRESH` reloads the data.
     */
    public void onEventMainThread(ConnectEvent.SerivceSubscribeChangeEvent event) {
        switch (event.getAction()) {
            case DELETE:
                finish();
                break;
            case ADD:
                ServiceChatActivity_.intent(this).sid(curSubscribeInfo.getServiceId()).start();
                finish();
                break;
            case REFRESH:
                handleData();
                break;
        }
    }
}
