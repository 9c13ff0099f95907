/*
 * Drives the signed-in user's profile screen. afterViews fills in the name and head image and
 * shows or hides rows based on the current user, app settings and roles, and the same refresh runs
 * again when presence, property or login events for that user arrive. Most click handlers put an
 * "action" key into a plugin bean's extras and then open a module web page. Two background flows
 * lead to wallet features: getToken fetches a token over REST and posts a URL built by getUrl to
 * the main thread, and getOutWalletUserInfo loads the wallet user and sends them to the
 * pay-password dialog or the chosen wallet page.
 */
package com.veldevia.fragment;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.AppBean;
import com.branoro.bean.ApplicationBean_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RoleBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.UserInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.sns.activity.CoworkersActivity_;
import com.veldevia.activity.BankCardActivity_;
import com.veldevia.activity.PayPwdInitActivity_;
import com.veldevia.activity.SettingActivity_;
import com.veldevia.activity.VCardActivity_;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.WalletUserInfo;
import com.veldevia.rest.ShenZhouWalletRestClient;
import com.veldevia.rest.ShenZhouWalletRestErrorHandler;
import com.veldevia.rest.result.ShenzhouWalletTokenResult;
import com.veldevia.type.WalletFuncType;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.rest.RestService;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.client.HttpSslClientHttpRequestFactory;

/**
 * The generated subclass inflates this layout, binds the views and injects the beans, so the view
 * fields stay null until afterViews runs.
 */
@EFragment(R.layout.fragment_out_me)
public class MeFragment extends MdBaseFragment {

    /**
     * View fields are matched to layout ids by field name, so renaming a field changes which view
     * gets bound to it.
     */
    @ViewById
    View ll_sale_man;

    @ViewById
    View ll_dao_gou;
    @ViewById
    View help_layout;
    @ViewById
    View line;
    @ViewById
    View line2;
    @ViewById
    RelativeLayout salary_layout;
    @ViewById
    RelativeLayout sns_layout;
    @ViewById
    ScrollView scroll_view;
    @StringRes
    String base_appkey;


    // bean
    @Bean
    AppBean appBean;
    /**
     * The report, order and visit handlers set their extras on this bean, while the other handlers
     * use mPluginBean. In each case the extras are set just before the page is started.
     */
    @Bean
    PluginBean pluginBean;
    @Bean
    RoleBean roleBean;

    @App
    ConnectApplication application;

    @Bean
    ShenZhouWalletRestErrorHandler errorHandler;

    @Bean
    OutWalletBean walletBean;

    @RestService
    ShenZhouWalletRestClient shenZhouWalletRestClient;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    String jid;

    /**
     * Runs once the views are bound, and again from the presence and property event handlers, so
     * that the whole header is rebuilt.
     */
    @AfterViews
    void afterViews() {
        refreshUserNameAndSexUI();
    }

    /**
     * REUSE runs the body at once when called on the main thread and posts it there otherwise, so
     * the call from afterViews takes effect right away.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUserNameAndSexUI() {
        // Any failure in this block is logged by its message only. Steps after the failing one are
        // skipped, but the salesman check below still runs.
        try {
            UserInfo user = application.getCurrentUser();
            // With no current user, the name and head image keep whatever they showed before.
            if (user != null) {
                nav_name.setText(user.getCn());
                // These three views are only ever hidden in this class and never shown again.
                nav_sex.setVisibility(View.GONE);
                sns_layout.setVisibility(View.GONE);
                salary_layout.setVisibility(View.GONE);
                applicationBean.loadHeadImage(nav_head_img, application.getJid());
            }

            if (application.showSettingOption()) {
                ll_dao_gou.setVisibility(View.VISIBLE);
            } else {
                ll_dao_gou.setVisibility(View.GONE);
            }
            // Shows the wallet test entry when the role is present. Nothing here hides it again,
            // so it stays visible across refreshes.
            if (roleBean.hasRole("MideaLink_wallet")) {
                mmm_test.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        // Salesmen lose the help row and both divider lines. As above, no code here makes them
        // visible again.
        if (roleBean.hasMtSalesmanRole()) {
            help_layout.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
    }

    @Bean
    ConnectApplicationBean applicationBean;

    @ViewById
    ImageView nav_sex;

    @ViewById
    TextView nav_name;

    @ViewById
    ImageView nav_head_img;

    @Bean
    public PluginBean mPluginBean;

    /**
     * The report, order and visit handlers all open the same module identifier and differ only in
     * the action value.
     */
    @Click(R.id.report_layout)
    void clickReport() {
        JSONObject json = new JSONObject();
        try {
            // put declares JSONException. If it were thrown, the page would open with empty
            // extras, because the exception is only logged.
            json.put("action", "report");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        pluginBean.setExtras(json);
        ModuleWebActivity_.intent(getActivity()).from("main")
                .identifier("com.branoro.msd.salesReport")
                .start();
    }

    @Click(R.id.order_layout)
    void clickOrder() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "order");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        pluginBean.setExtras(json);
        ModuleWebActivity_.intent(getActivity()).from("main")
                .identifier("com.branoro.msd.salesReport")
                .start();
    }

    @Click(R.id.vistor_layout)
    void clickVistor() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "shopVisit");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        pluginBean.setExtras(json);
        ModuleWebActivity_.intent(getActivity()).from("main")
                .identifier("com.branoro.msd.salesReport")
                .start();
    }

    @ViewById
    View mmm_test;

    @Click(R.id.mmm_test)
    void clickMMMTest() {
        getToken();
    }

    /**
     * Runs on a background executor, so the REST call stays off the main thread. Starting the
     * activity is posted back through mainHandler.
     */
    @Background
    public void getToken() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        try {
            // A new SSL request factory with a 30-second read timeout is set on the client's
            // template before each request.
            HttpSslClientHttpRequestFactory httpRequestFactory = new HttpSslClientHttpRequestFactory(getActivity());
            httpRequestFactory.setReadTimeout(30 * 1000);
            shenZhouWalletRestClient.getRestTemplate().setRequestFactory(httpRequestFactory);

            // Stored in loginName, but the URL's loginName parameter is filled with employeeId
            // instead.
            loginName = configuration.getString("sys_last_login_uid");

            version = "2.0.0.0";
            platId = "3";
            if (getActivity().getPackageName().contains("test")) {
            } else {
                platId = "3";
            }

            mac = wifiInfo.getMacAddress();
            int ipAddress = wifiInfo.getIpAddress();
            ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
                    + "." + ((ipAddress >> 24) & 0xFF);
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();


            // Takes the first employee in the list. A null or empty list throws, which reaches the
            // outer catch and shows the failure toast.
            String employeeId = walletBean.getMktEmployeeCode().getEmployeeList().get(0).getEmployeeId();
            final ShenzhouWalletTokenResult result;
            // The package name picks both the root URL resource and the endpoint. The production
            // package calls getToken, and every other package calls getTokenTest.
            if (TextUtils.equals(application.getPackageName(), "com.branoro.connect.out")){
                shenZhouWalletRestClient.setRootUrl(getString(R.string.base_shenzhou_token));
                result = shenZhouWalletRestClient.getToken(version,platId,employeeId, ip,imei,mac);
            }else {
                shenZhouWalletRestClient.setRootUrl(getString(R.string.base_shenzhou_token_test));
                result = shenZhouWalletRestClient.getTokenTest(version,platId,employeeId, ip,imei,mac);
            }
            // If checkResult rejects the result, this method does nothing more.
            if (errorHandler.checkResult(result)) {
                // The runnable reads version, platId, ip, mac and imei from the fields when it
                // runs, not when it is posted. result and employeeId are captured locals.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        // The argument order matches getUrl's parameters, with employeeId passed
                        // as loginName and token_time passed as tokenTime.
                        String url  = getUrl(version,platId,employeeId,result.getData().getToken(),ip,mac,imei,
                                result.getData().getToken_time());
                        FxLog.i("open wallet auth page");
                        ModuleWebActivity_.intent(getActivity()).from("web").url(url).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        } catch (Exception e) {
            // Any exception in the whole sequence (service lookup, identifiers, employee lookup or
            // REST call) ends here with a generic failure toast.
            ApplicationBean_.getInstance_(getActivity()).showToast("获取信息失败");
            e.printStackTrace();
        }

    }


    public String getUrl(String version,String platId,String loginName,String token,String ip,
                         String mac,String imei,String tokenTime) {

        String baseUrl = "https://wallet-test.example/";
        if (TextUtils.equals(application.getPackageName(), "com.branoro.connect.out")){
            baseUrl = "https://wallet.example/";
        }
        String url = String.format(baseUrl +
                "widget/wallet/pay1pay/%s/auth/req?platId=%s&loginName=%s&token=%s&ip=%s&mac=%s&imei=%s&returnScript=&language=ZH&tokenTime=%s",version,platId,loginName,
                token,ip,mac,imei,tokenTime);
        return url;
    }

    /**
     * Written by getToken on the background thread and read later by its posted runnable.
     */
    String version;
    String platId;
    String loginName;
    String ip;
    String mac;
    String imei;

    @Click(R.id.ll_setting)
    void clickSetting() {
        SettingActivity_.intent(this).start();
    }

    @Click(R.id.nav_head_img)
    void clickHeadImg() {
        // Opens the profile card of the signed-in user's own jid.
        String jid = application.getJid();
        VCardActivity_.intent(this).jid(jid).start();
    }

    @Click(R.id.salary_layout)
    void clickSalary() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "MyWage");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        mPluginBean.setExtras(json);
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
    }

    @Click(R.id.ll_attendance)
    void clickAttendance() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "MyAttendance");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        mPluginBean.setExtras(json);
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
    }

    @Click(R.id.ll_point)
    void clickPoints() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "MyIntegral");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        mPluginBean.setExtras(json);
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
    }

    @Click(R.id.ll_mall)
    void clickMall() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "IntegralMall");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        mPluginBean.setExtras(json);
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
    }

    /**
     * Both wallet entries go through getOutWalletUserInfo, which decides between the pay-password
     * setup and the requested page.
     */
    @Click(R.id.ll_take_card)
    void clickCard() {
        getOutWalletUserInfo(WalletFuncType.BANK_CARD);
    }

    @Click(R.id.ll_take)
    void clickTake() {
        getOutWalletUserInfo(WalletFuncType.WITHRAW);
    }

    @Click(R.id.sns_layout)
    void clickSns() {
        CoworkersActivity_.intent(getActivity()).start();
    }

    @Click(R.id.help_layout)
    void clickHelp() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "Feedback");
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        mPluginBean.setExtras(json);
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
    }

    @Override
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // Presence events for other jids are ignored, and a match rebuilds the whole header
        // through afterViews.
        if (XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            afterViews();
        }
    }


    @Override
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Refreshes only when the head image, nickname or position changed for the current jid.
        // Other property changes are skipped.
        if (event != null && XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isPositionChanged()) {
                afterViews();
            }
        }
    }

    public void onEventMainThread(MdEvent.LoginEvent event) {
        // Only a successful login refreshes the header, and every other state is ignored.
        switch (event.getState()) {
            case Success:
                refreshUserNameAndSexUI();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Reloads the head image on every connection state change, with no jid check.
        applicationBean.loadHeadImage(nav_head_img, application.getJid());
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MeFragment() {
        super();
    }


    /**
     * Runs in the background. A missing cached wallet user is queried and shows the loading
     * indicator while it does so. A null result shows a generic server error toast, a failed
     * result shows its own message, and success goes to the password dialog or the wallet page.
     */
    @Background
    void getOutWalletUserInfo(WalletFuncType type) {
        try {
            // When no guide account info is cached, getMktEmployeeCode is called first and its
            // return value is dropped.
            if (walletBean.getGuideAccountInfo() == null) {
                walletBean.getMktEmployeeCode();
            }
            WalletUserInfo walletUserInfo = walletBean.getUserInfo();
            if (walletUserInfo == null) {
                showLoading(true);
                walletUserInfo = walletBean.queryUser(false);
            }
            if (walletUserInfo != null) {
                if (walletUserInfo.isSuccess()) {
                    if (!walletUserInfo.hasPayPwd()) {
                        //设置支付密码
                        goToSetPayPwdInitPage();
                    } else {
                        //已经设置支付密码，直接进入钱包
                        goToWalletPage(type);
                    }
                } else {
                    applicationBean.showToast(walletUserInfo.getResult_msg());
                }
            } else {
                applicationBean.showToast(com.branoro.core.R.string.mc_exception_server);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(com.branoro.core.R.string.mc_exception_server);
        } finally {
            // hideLoading runs on every path, including when showLoading was never called.
            hideLoading();
        }
    }

    /**
     * Runs on the main thread because it starts activities. A type not listed in the switch starts
     * nothing.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToWalletPage(WalletFuncType type) {
        switch (type) {
            case BANK_CARD:
                BankCardActivity_.intent(mActivity).start();
                break;
            case WITHRAW:
                // A withdrawal opens the same module page as the wage and points rows, and only
                // the action value differs.
                JSONObject json = new JSONObject();
                try {
                    json.put("action", "Withdrawdeposit");
                } catch (JSONException e) {
                    FxLog.e(e.getMessage());
                }
                mPluginBean.setExtras(json);
                startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.shoppingGuideCoNew"));
                break;
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToSetPayPwdInitPage() {
        try {
            // The dialog cannot be cancelled, so the user has to press a button. Both buttons
            // finish the host activity, and the positive one first starts the pay-password setup.
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.mc_wlt_init_pwd)
                    .content(R.string.mc_wlt_init_pwd_msg)
                    .positiveText(com.branoro.style.R.string.ok)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            PayPwdInitActivity_.intent(mActivity).start();
                            mActivity.finish();
                        }
                    }).negativeText(com.branoro.style.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            mActivity.finish();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Failures while building or showing the dialog are printed and the user stays on the
            // current screen.
            e.printStackTrace();
        }
    }
}
