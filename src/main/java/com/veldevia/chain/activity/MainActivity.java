package com.veldevia.chain.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.branoro.bean.PluginBean;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.download.DownloadTask;
import com.branoro.common.download.DownloadTaskListener;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DialogUtil;
import com.branoro.common.util.FragmentUtil;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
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
import com.veldevia.bean.OutWalletBean;
import com.veldevia.chain.fragment.AppFragment;
import com.veldevia.chain.fragment.AppFragment_;
import com.veldevia.chain.fragment.FoundFragment;
import com.veldevia.chain.fragment.FoundFragment_;
import com.veldevia.chain.fragment.MeFragment;
import com.veldevia.chain.fragment.MeFragment_;
import com.veldevia.chain.fragment.ModuleWebFragment;
import com.veldevia.chain.fragment.ModuleWebFragment_;
import com.veldevia.chain.fragment.WorkbenchFragment;
import com.veldevia.chain.fragment.WorkbenchFragment_;
import com.veldevia.tools.OutEvent;
import com.veldevia.widget.ResizeLayout;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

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

@EActivity(R.layout.activity_chain_main)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class MainActivity extends MdBaseActivity {

    @ViewById
    View inc_line;

    @ViewById
    NestRadioGroup home_rg;

    @ViewById
    View container_message;

    @ViewById
    View container_contact;

    @ViewById
    View container_app;

    @ViewById
    View container_work;

    @ViewById
    View container_me;

    @Extra
    String from;

    @StringRes
    String base_appkey;

    @Bean
    OutWalletBean outWalletBean;

    @App
    ConnectApplication application;

    @ViewById
    RadioButton app_rbtn;

    @ViewById
    RadioButton message_rbtn;

    @ViewById
    RadioButton contact_rbtn;

    @ViewById
    RadioButton work_rbtn;

    @ViewById
    RadioButton me_rbtn;

    @ViewById(R.id.me_count_tv)
    TextView me_count_tv;

    @ViewById
    TextView app_count_tv;

    @ViewById
    View work_count_tv;

    @ViewById
    TextView message_count_tv;


    @ViewById
    ResizeLayout rl_main;

    @ViewById
    View img_guide;

    private int guidePosition = 0;

    private SessionFragment sessionFragment;

    private WorkbenchFragment workbenchFragment;

    private FoundFragment foundFragment;

    private MeFragment meFragment;

    @Bean
    DiscussionBean discussionBean;

    @Bean
    SessionBean mSessionBean;

    @Bean
    NotificationCenter notificationCenter;

    @Bean
    TelbevoPatternBean patternBean;

    @Bean
    SettingBean settingBean;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    PluginBean mPluginBean;

    private DownloadTask mDownloadTask;

    private Dialog mProgressDialog;

    private AppFragment appFragment;

    private ModuleWebFragment workFragment;

    @AfterViews
    void afterViews() {
        showGuide();
        sessionFragment = SessionFragment_.builder().build();
        contactFragment = com.branoro.fragment.ContactGroupFragment_.builder().build();
        workbenchFragment = WorkbenchFragment_.builder().build();
        workFragment = ModuleWebFragment_.builder().identifier("com.branoro.connect.out.supplierWorkbench").from("main").build();
        foundFragment = FoundFragment_.builder().build();
        meFragment = MeFragment_.builder().build();
        appFragment = AppFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), foundFragment, R.id.container_work);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), sessionFragment, R.id.container_message);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), contactFragment, R.id.container_contact);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), appFragment, R.id.container_app);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), meFragment, R.id.container_me);
        home_rg.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                if (checkedId == R.id.work_rbtn) {
                    showWorkFragment();
                } else if (checkedId == R.id.message_rbtn) {
                    showMessageFragment();
                } else if (checkedId == R.id.contact_rbtn) {
                    showContactFragment();
                } else if (checkedId == R.id.app_rbtn) {
                    showAppFragment();
                } else if (checkedId == R.id.me_rbtn) {
                    showMeFragment();
                }
                home_rg.setVisibility(View.VISIBLE);
                sessionFragment.hideFunctionLayout();
            }
        });
        showMessageFragment();
        rl_main.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            int maxH = 0;

            @Override
            public void OnResize(int h, int oldh) {
                Log.i("OnResize", "h:" + h + ",oldh:" + oldh);
                if (maxH == 0) {
                    maxH = ScreenUtil.getDisplayHeight(MainActivity.this);
                }
                if (h == 0 || h * 1.2 >= maxH) {
                    if (inc_line.getVisibility() == View.GONE) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                inc_line.setVisibility(View.VISIBLE);
                                home_rg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    if (inc_line.getVisibility() == View.VISIBLE) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                inc_line.setVisibility(View.GONE);
                                home_rg.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    private void showGuide() {
        if (configuration.getInt("sys_version_code") < URL.APP_BUILD) {
            configuration.edit().putInt("sys_version_code", URL.APP_BUILD).apply();
            img_guide.setVisibility(View.VISIBLE);
            img_guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (guidePosition == 0) {
                        img_guide.setBackgroundResource(R.drawable.chain_guide_2);
                    } else if (guidePosition == 1) {
                        img_guide.setBackgroundResource(R.drawable.chain_guide_3);
                    } else {
                        img_guide.setVisibility(View.GONE);
                    }
                    guidePosition++;
                }
            });
        } else {
            img_guide.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        notificationCenter.setUnreadNotification(0);
        super.onResume();
        if (!application.isCheckLock() && !TextUtils.isEmpty(from) && from.equals("splash")) {
            boolean flag = patternBean.checkAndStartUnlockActivity(this);
            application.setCheckLock(flag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
        registerStickyEvent();
    }

    @Click(R.id.message_rg_rbtn)
    void clickMessage() {
        message_rbtn.setChecked(true);
    }

    @Click(R.id.contact_rg_rbtn)
    void clickContact() {
        contact_rbtn.setChecked(true);
    }

    @Click(R.id.app_rg_rbtn)
    void clickApp() {
        app_rbtn.setChecked(true);
    }

    @Click(R.id.work_rg_rbtn)
    void clickWork() {
        work_rbtn.setChecked(true);
    }

    @Click(R.id.me_rg_rbtn)
    void clickMe() {
        me_rbtn.setChecked(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // the work page steps back only while it is shown (it is built but not placed in a tab)
            if (app_rbtn.isChecked() && workFragment.isAdded()) {
                workFragment.goBack();
            } else {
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

    public void onEvent(ConnectEvent.WebviewCloseEvent event) {
        if (event != null && app_rbtn.isChecked()) {
            workFragment.refreshPage();
        }
    }

    private void checkLock() {
        if (settingBean.isLockPatternSet() == false && settingBean.isSkipLockPattern() == false) {
            startActivity(ConnectIntentBuilder.buildSetLock().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    private void goToMainActivity() {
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
                if (!TextUtils.isEmpty(configuration.getUserJid())) {
                    loadVCard();
                    String sessionKey = configuration.getString("user_sessionkey");
                    checkForUpgrade(sessionKey);
                }
                break;
        }
    }

    @Background
    void loadVCard() {
        String jid = application.getJid();
        RyVCard vCard = null;
        try {
            vCard = vCardManager.getVCard(jid);
            if (vCard != null) {
                vCard.load();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(vCard);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(RyVCard vCard) {
        if (vCard != null) {
            application.getCurrentUser().setVendorId(vCard.getAddressField(false, "CTRY"));
        }
    }

    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("jids")) {
            String[] jids = (String[]) data.getSerializableExtra("jids");
            createDiscussionRoom(jids);
        }
    }

    @Background
    void createDiscussionRoom(String[] jids) {
        String discussionName = ConnectUtil.getDiscussName(jids, property, connection);

        String roomJid = discussionBean.createDiscussionChat(jids, discussionName);

        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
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
        VersionResult newVersionResult = application.getRestClient().getVersionUpdate(application.getUid(), "android", sessionKey, base_appkey);
        if (mdRestErrorHandler.checkResult(newVersionResult)) {
            showDownloadDialog(newVersionResult.getContent());
        }
    }

    @UiThread
    void showDownloadDialog(final VersionInfo mNewVersionInfo) {
        if (mNewVersionInfo == null || !mNewVersionInfo.hasNewVerion()) {
            return;
        }
        final String tips = String.format(getString(com.branoro.core.R.string.tips_version_update), mNewVersionInfo.getVersion());
        final String releaseNote = mNewVersionInfo.getReleaseNote();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(com.branoro.style.R.string.dialog_tips)
                .content(tips + "\n" + releaseNote)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog materialDialog, final DialogAction dialogAction) {
                        mProgressDialog = DialogUtil.showRadialProgressDialog(activity, mNewVersionInfo.getVersion());
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setCancelable(!mNewVersionInfo.isForceUpdate());

                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mDownloadTask != null) {
                                    mDownloadTask.cancel(true);
                                }
                            }
                        });
                        mProgressDialog.show();
                        String fileName = "MideaConnect" + mNewVersionInfo.getVersion() + ".apk";
                        downloadApk(URL.getDownloadUrl(mNewVersionInfo.getBundle()), fileName);
                    }
                });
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
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    RadialProgressWidget radialProgressWidget = (RadialProgressWidget) mProgressDialog.findViewById(R.id.radial_view);
                    radialProgressWidget.setCurrentValue((int) downloadTask.getDownloadPercent());
                    radialProgressWidget.postInvalidate();
                }
            }

            @Override
            public void preDownload(DownloadTask downloadTask) {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }

            @Override
            public void finishDownload(DownloadTask downloadTask) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                SystemUtil.installApk(activity, downloadTask.getDownloadFilePath());

            }

            @Override
            public void errorDownload(DownloadTask downloadTask, Throwable error) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
        try {
            mDownloadTask = new DownloadTask(this, downloadUrl, URL.PACKAGEPATH, fileName, listener);
            mDownloadTask.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    void showMessageFragment() {
        container_message.setVisibility(View.VISIBLE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_work.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showContactFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.VISIBLE);
        container_app.setVisibility(View.GONE);
        container_work.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showAppFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.VISIBLE);
        container_work.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showWorkFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_work.setVisibility(View.VISIBLE);
        container_me.setVisibility(View.GONE);
    }

    void showMeFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_work.setVisibility(View.GONE);
        container_me.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        try {
            handleSessionCount(event.getList());
            sessionFragment.refreshView(event.getList(), event.getMutilHeadMap());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * 处理待办任务数
     */
    public void onEventMainThread(MdEvent.RefreshTaskCountEvent event) {
        TaskCountResult result = event.getResult();
        if (result != null && result.hasTaskCount()) {
            app_count_tv.setVisibility(View.VISIBLE);
        } else {
            app_count_tv.setVisibility(View.GONE);
        }
    }

    /**
     * 监听工作台数量，判断显示
     */
    public void onEventMainThread(MdEvent.RefreshWorkCountEvent event){
        work_count_tv.setVisibility(event.getUnRead() == 0 ? View.GONE:View.VISIBLE);
    }

    @Background
    void handleSessionCount(List<SessionInfo> sessionList) {
        refreshSessionCount(mSessionBean.getAllSessionCounts(sessionList));
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int sessionCount) {
        if (sessionCount == 0) {
            message_count_tv.setVisibility(View.GONE);
        } else {
            message_count_tv.setText(sessionCount > 99 ? "99+" : String.valueOf(sessionCount));
            message_count_tv.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(OutEvent.FinishMainEvent event) {
        finish();
    }

    private com.branoro.fragment.ContactGroupFragment contactFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppFragment.REQUST_APP_FRAGMENT) {
            appFragment.getTaskCount();
        }
    }
}
