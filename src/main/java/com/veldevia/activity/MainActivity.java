/*
 * Main screen with six tabs, each a fragment in its own container. afterViews builds the fragments
 * once and places them, and home_rg's checked-change listener makes exactly one container visible.
 * Event-bus handlers on the main thread rebuild the activity on theme or language change, start an
 * upgrade check after login, and keep the unread and task badges current. The upgrade path runs a
 * background version request, then a dialog on the UI thread, then an APK download with a radial
 * progress dialog that installs when done. The back key is handled per tab, and a chooser result
 * (request code 2) creates a discussion room.
 */
package com.veldevia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.bean.NotificationCenter;
import com.branoro.bean.SessionBean;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.download.DownloadTask;
import com.branoro.common.download.DownloadTaskListener;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DialogUtil;
import com.branoro.common.util.FragmentUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.ContactGroupFragment;
import com.branoro.fragment.ContactGroupFragment_;
import com.branoro.fragment.SessionFragment;
import com.branoro.fragment.SessionFragment_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.SessionInfo;
import com.branoro.model.VersionInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.rest.result.VersionResult;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.NestRadioGroup;
import com.branoro.widget.RadialProgressWidget;
import com.veldevia.fragment.AppFragment;
import com.veldevia.fragment.AppFragment_;
import com.veldevia.fragment.FoundFragment;
import com.veldevia.fragment.FoundFragment_;
import com.veldevia.fragment.MeFragment;
import com.veldevia.fragment.MeFragment_;
import com.veldevia.fragment.ModuleWebFragment;
import com.veldevia.fragment.ModuleWebFragment_;
import com.veldevia.tools.OutEvent;

import java.net.MalformedURLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringRes;

/**
 * 出站版（导购、业务员）主页：消息、通讯录、应用、工作（H5 模块页）、发现、我 六个页签
 */
@EActivity(R.layout.activity_out_main)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class MainActivity extends MdBaseActivity {

    /** the H5 module of the work tab */
    private static final String WORK_IDENTIFIER = "com.branoro.msd.shoppingGuideCoNew";

    /**
     * Tab bar; its listener is the single place where pages are switched.
     */
    @ViewById
    NestRadioGroup home_rg;

    /**
     * The six containers below are shown one at a time by showContainer.
     */
    @ViewById
    View container_message;

    @ViewById
    View container_contact;

    @ViewById
    View container_app;

    @ViewById
    View container_work;

    @ViewById
    View container_found;

    @ViewById
    View container_me;

    /**
     * The tab buttons; their ids are the checkedId values that showContainer compares against.
     */
    @ViewById
    RadioButton message_rbtn;

    @ViewById
    RadioButton contact_rbtn;

    @ViewById
    RadioButton app_rbtn;

    @ViewById
    RadioButton work_rbtn;

    @ViewById
    RadioButton found_rbtn;

    @ViewById
    RadioButton me_rbtn;

    /**
     * Unread message badge, hidden at zero and capped at "99+".
     */
    @ViewById
    TextView message_count_tv;

    /**
     * Task badge; it only toggles visibility and never gets a number.
     */
    @ViewById
    TextView app_count_tv;

    /**
     * "splash" enables the pattern-unlock check in onResume; restarts through goToMainActivity
     * pass "main", which skips it.
     */
    @Extra
    String from;

    /**
     * App key sent with the version-update request.
     */
    @StringRes
    String base_appkey;

    /**
     * Holds the check-lock and lock flags shared across activities.
     */
    @App
    ConnectApplication application;

    @Bean
    DiscussionBean discussionBean;

    /**
     * Supplies the total unread count shown on the message badge.
     */
    @Bean
    SessionBean mSessionBean;

    @Bean
    NotificationCenter notificationCenter;

    /**
     * Decides whether the unlock screen has to be started.
     */
    @Bean
    TelbevoPatternBean patternBean;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Created once in afterViews. Handlers such as onKeyUp and the refresh events dereference
     * these fragments, so they rely on afterViews having run.
     */
    private SessionFragment sessionFragment;

    private ContactGroupFragment contactFragment;

    private AppFragment appFragment;

    private ModuleWebFragment workFragment;

    private FoundFragment foundFragment;

    private MeFragment meFragment;

    /**
     * The running upgrade download, kept so the progress dialog's cancel can stop it.
     */
    private DownloadTask mDownloadTask;

    /**
     * Shared by the upgrade dialog callback, which creates it, and the download listener, which
     * updates and dismisses it.
     */
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the flag is already in place for whatever the base
        // class does there.
        noActionBar = true;
        super.onCreate(savedInstanceState);
        registerStickyEvent();
    }

    @AfterViews
    void afterViews() {
        sessionFragment = SessionFragment_.builder().build();
        contactFragment = ContactGroupFragment_.builder().build();
        appFragment = AppFragment_.builder().build();
        // The work tab loads the H5 module named by WORK_IDENTIFIER.
        workFragment = ModuleWebFragment_.builder().identifier(WORK_IDENTIFIER).from("main").build();
        foundFragment = FoundFragment_.builder().build();
        meFragment = MeFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), sessionFragment, R.id.container_message);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), contactFragment, R.id.container_contact);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), appFragment, R.id.container_app);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), workFragment, R.id.container_work);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), foundFragment, R.id.container_found);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), meFragment, R.id.container_me);
        // Any tab change also closes the message tab's new-chat menu.
        home_rg.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                showContainer(checkedId);
                sessionFragment.hideFunctionLayout();
            }
        });
        // Only the containers are switched here; this call does not touch the message button's
        // checked state.
        showContainer(R.id.message_rbtn);
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so the unread-notification count resets each time this
        // screen comes to the front.
        notificationCenter.setUnreadNotification(0);
        super.onResume();
        // Runs only for a launch from the splash screen and only until a check has been recorded.
        // Storing the result in application keeps later resumes from asking again.
        if (!application.isCheckLock() && TextUtils.equals(from, "splash")) {
            boolean flag = patternBean.checkAndStartUnlockActivity(this);
            application.setCheckLock(flag);
        }
    }

    /**
     * These click handlers only check their button; home_rg's listener then switches the page.
     */
    @Click(R.id.message_rbtn)
    void clickMessage() {
        message_rbtn.setChecked(true);
    }

    @Click(R.id.contact_rbtn)
    void clickContact() {
        contact_rbtn.setChecked(true);
    }

    @Click(R.id.app_rbtn)
    void clickApp() {
        app_rbtn.setChecked(true);
    }

    @Click(R.id.work_rbtn)
    void clickWork() {
        work_rbtn.setChecked(true);
    }

    @Click(R.id.found_rbtn)
    void clickFound() {
        found_rbtn.setChecked(true);
    }

    @Click(R.id.me_rbtn)
    void clickMe() {
        me_rbtn.setChecked(true);
    }

    /** Shows the page of the checked tab and hides the others. */
    private void showContainer(int checkedId) {
        // An id that matches no button hides every container.
        container_message.setVisibility(checkedId == R.id.message_rbtn ? View.VISIBLE : View.GONE);
        container_contact.setVisibility(checkedId == R.id.contact_rbtn ? View.VISIBLE : View.GONE);
        container_app.setVisibility(checkedId == R.id.app_rbtn ? View.VISIBLE : View.GONE);
        container_work.setVisibility(checkedId == R.id.work_rbtn ? View.VISIBLE : View.GONE);
        container_found.setVisibility(checkedId == R.id.found_rbtn ? View.VISIBLE : View.GONE);
        container_me.setVisibility(checkedId == R.id.me_rbtn ? View.VISIBLE : View.GONE);
    }

    /**
     * Back steps back in the work tab's page (which sends the app home when it has no history),
     * closes the new-chat menu of the message tab, and otherwise sends the app home.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key up. The back key is always consumed here, so super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (work_rbtn.isChecked()) {
                // In the work tab, back always goes to the web page, even when another branch
                // would apply.
                workFragment.goBack();
            } else if (message_rbtn.isChecked() && sessionFragment.isFunctionLayoutShow()) {
                sessionFragment.hideFunctionLayout();
            } else {
                // Goes to the home screen without finishing this activity, and marks the app
                // locked for the next return.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                application.setLock(true);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goToMainActivity() {
        // Clearing the task and passing "main" rebuilds the screen with the new theme or language
        // without repeating the unlock check.
        MainActivity_.intent(this).from("main").flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
        finish();
    }

    public void onEventMainThread(MdEvent.RefreshThemeEvent event) {
        goToMainActivity();
    }

    public void onEventMainThread(MdEvent.RefreshLanguageEvent event) {
        goToMainActivity();
    }

    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
            case Success:
                // The upgrade check needs a signed-in user; it sends the stored session key.
                if (!TextUtils.isEmpty(configuration.getUserJid())) {
                    checkForUpgrade(configuration.getString("user_sessionkey"));
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(OutEvent.FinishMainEvent event) {
        finish();
    }

    /** The new-discussion chooser of the message tab reports here (request code 2). */
    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent data) {
        // Any other result, or a result without a jids array, is ignored.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("jids")) {
            String[] jids = (String[]) data.getSerializableExtra("jids");
            createDiscussionRoom(jids);
        }
    }

    @Background
    void createDiscussionRoom(String[] jids) {
        // Runs in the background, because naming and creating the room may touch the connection.
        String discussionName = ConnectUtil.getDiscussName(jids, property, connection);
        String roomJid = discussionBean.createDiscussionChat(jids, discussionName);
        // An empty room jid counts as failure, so no toast is shown and no chat opens.
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            // startChat hops back to the UI thread to start the activity.
            startChat(roomJid);
        }
    }

    @UiThread
    void startChat(String chatJid) {
        startActivity(ConnectIntentBuilder.buildChat(chatJid));
    }

    //应用升级检查
    @Background
    public void checkForUpgrade(String sessionKey) {
        // Sent with the user id, the platform "android", the session key and the app key.
        VersionResult newVersionResult = application.getRestClient().getVersionUpdate(application.getUid(), "android", sessionKey, base_appkey);
        if (mdRestErrorHandler.checkResult(newVersionResult)) {
            // The dialog step re-checks for a null or no-newer version itself.
            showDownloadDialog(newVersionResult.getContent());
        }
    }

    @UiThread
    void showDownloadDialog(final VersionInfo mNewVersionInfo) {
        // No dialog when there is no newer version.
        if (mNewVersionInfo == null || !mNewVersionInfo.hasNewVerion()) {
            return;
        }
        final String tips = String.format(getString(com.branoro.core.R.string.tips_version_update), mNewVersionInfo.getVersion());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(com.branoro.style.R.string.dialog_tips)
                .content(tips + "\n" + mNewVersionInfo.getReleaseNote())
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // The progress dialog can be cancelled by back only for an optional
                        // update; outside touches never cancel it.
                        mProgressDialog = DialogUtil.showRadialProgressDialog(activity, mNewVersionInfo.getVersion());
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setCancelable(!mNewVersionInfo.isForceUpdate());
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mDownloadTask != null) {
                                    // Cancelling the dialog also cancels the running download.
                                    mDownloadTask.cancel(true);
                                }
                            }
                        });
                        mProgressDialog.show();
                        // The file name carries the version, e.g. version 3.2 gives
                        // "MideaConnect3.2.apk".
                        String fileName = "MideaConnect" + mNewVersionInfo.getVersion() + ".apk";
                        downloadApk(URL.getDownloadUrl(mNewVersionInfo.getBundle()), fileName);
                    }
                });
        // For a forced update there is no cancel button, and the dialog cannot be dismissed.
        if (!mNewVersionInfo.isForceUpdate()) {
            builder.negativeText(com.branoro.style.R.string.cancel);
        } else {
            builder.cancelable(false);
        }
        builder.show();
    }

    private void downloadApk(String downloadUrl, String fileName) {
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void updateProcess(DownloadTask downloadTask) {
                // Progress is drawn only while the dialog is on screen; the percent is truncated
                // to an int.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    RadialProgressWidget radialProgressWidget = (RadialProgressWidget) mProgressDialog.findViewById(R.id.radial_view);
                    radialProgressWidget.setCurrentValue((int) downloadTask.getDownloadPercent());
                    radialProgressWidget.postInvalidate();
                }
            }

            @Override
            public void preDownload(DownloadTask downloadTask) {
                // Shows the dialog again in case it was closed before the download began.
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }

            @Override
            public void finishDownload(DownloadTask downloadTask) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The install starts from the saved file path once the dialog is closed.
                SystemUtil.installApk(activity, downloadTask.getDownloadFilePath());
            }

            @Override
            public void errorDownload(DownloadTask downloadTask, Throwable error) {
                // A failed download only closes the dialog; no message is shown.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
        try {
            // The APK is saved under URL.PACKAGEPATH with the versioned file name.
            mDownloadTask = new DownloadTask(this, downloadUrl, URL.PACKAGEPATH, fileName, listener);
            mDownloadTask.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        try {
            // Counting goes to the background, while the list refresh below runs right away on the
            // main thread.
            handleSessionCount(event.getList());
            sessionFragment.refreshView(event.getList(), event.getMutilHeadMap());
        } catch (Exception e) {
            // Any failure during either step is logged and does not crash the screen.
            FxLog.e(e.getMessage());
        }
    }

    /**
     * 处理待办任务数
     */
    public void onEventMainThread(MdEvent.RefreshTaskCountEvent event) {
        TaskCountResult result = event.getResult();
        // A null result hides the badge.
        app_count_tv.setVisibility(result != null && result.hasTaskCount() ? View.VISIBLE : View.GONE);
    }

    @Background
    void handleSessionCount(List<SessionInfo> sessionList) {
        // Sums the unread counts off the main thread.
        refreshSessionCount(mSessionBean.getAllSessionCounts(sessionList));
    }

    /**
     * REUSE runs the method directly when it is already on the UI thread, instead of posting it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int sessionCount) {
        if (sessionCount == 0) {
            message_count_tv.setVisibility(View.GONE);
        } else {
            // For example, 150 shows "99+" and 42 shows "42".
            message_count_tv.setText(sessionCount > 99 ? "99+" : String.valueOf(sessionCount));
            message_count_tv.setVisibility(View.VISIBLE);
        }
    }
}
