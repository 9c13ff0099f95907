/*
 * Application class that points the REST clients at root URLs from string resources, with a shared
 * error handler and 60-second read timeouts. It also starts the wallet, the cloud-disk helper and
 * the social-share keys, starts speech and Countly for the CONNECT_OUT package type only, then
 * subscribes itself to EventBus. Login, logout and SSO-token events act only for the CONNECT
 * package type. A login loads services and service numbers, logs in to the cloud disk and requests
 * a two-factor token; logout and token updates go to the cloud account manager. Every cloud
 * account callback ends in dealRequestResult, which refreshes the cached main group id in the
 * background.
 */
package com.branoro;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.drasalio.android.utils.Preferences;

import com.iflytek.cloud.SpeechUtility;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.bean.SupplierBean;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.CloudBean;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.config.CloudConfig;
import com.branoro.cloud.android.utils.StringUtil;
import com.branoro.common.config.PackageType;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.UserDao;
import com.branoro.mideacountlysdk.Countly;
import com.branoro.model.UserInfo;
import com.branoro.rest.CloudImGroupClient;
import com.branoro.rest.CloudRestClient;
import com.branoro.rest.GroupAssistantRestClient;
import com.branoro.rest.GroupRestClient;
import com.branoro.rest.MdRestClient;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.ServiceRestClient;
import com.branoro.rest.result.GetPanGroupResult;
import com.branoro.tool.http.HttpUtil;
import com.branoro.wallet.bean.WalletBean;
import com.morgoo.droidplugin.PluginHelper;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.telbevo.sdk.TelbevoSDK;
import com.telbevo.sdk.entity.AuthInfo;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.toolbox.RequestListener;
import com.telbevo.sdk.ui.TelbevoUISDK;
import com.umeng.socialize.PlatformConfig;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;

@EApplication
public class ConnectApplication extends CoreInjectApplication {

  @Bean ServiceBean serviceBean;
  @RestService MdRestClient restClient;
  @RestService ServiceRestClient serviceRestClient;
  @RestService GroupRestClient groupRestClient;
  @RestService GroupAssistantRestClient assistantRestClient;
  @Bean MdRestErrorHandler restErrorHandler;
  @Bean RyXMPPBean xmppBean;
  @Bean SessionBean mSessionBean;
  @Bean SupplierBean supplierBean;
  @Bean ConnectApplicationBean applicationBean;
  @Bean RyConfigBean configBean;
  @Bean RoleBean roleBean;
  @Bean AppBean appBean;
  @Bean SessionManager mSessionManager;
  @Bean ServiceNoBean mServiceNoBean;
  @Bean WalletBean walletBean;
  @Bean UserDao userDao;

  @StringRes(R.string.qq_appid) String qq_appid;
  @StringRes(R.string.qq_appsecret) String qq_appsecret;
  @StringRes(R.string.weixin_appid) String weixin_appid;
  @StringRes(R.string.weixin_appsecret) String weixin_appsecret;
  @StringRes(R.string.telbevo_appid) String telbevo_appid;
  @StringRes(R.string.telbevo_appkey) String telbevo_appkey;
  @StringRes(R.string.base_mxp) String base_mxp;
  @StringRes(R.string.base_group_assistant) String base_group_assistant;
  @StringRes(R.string.xf_appid) String xf_appid;
  @Bean CloudBean cloudBean;
  @StringRes(R.string.out_xf_appid) String out_xf_appid;
  @StringRes(R.string.base_ws) String base_ws;
  @StringRes(R.string.quanshi_url) String quanshi_url;

  @RestService CloudRestClient cloudRestClient;

  /**
   * Holds a TelephonyManager call state that callers set through setCallState; it starts at 0, the
   * same value as CALL_STATE_IDLE, and onTerminate resets it to that.
   */
  int callState;

  public int getCallState() {
    return callState;
  }

  public void setCallState(int callState) {
    this.callState = callState;
  }

  /**
   * In ConnectApplication_ the fields are injected and afterInject has already run before this
   * body is reached.
   */
  @Override public void onCreate() {
    super.onCreate();
    // 支持双开，需要在Application的OnCreate方法中调用PluginHelper的对应方法
    PluginHelper.getInstance().applicationOnCreate(getBaseContext());
  }

  /**
   * Must run only after every injected bean, client and resource string is set, because each step
   * below uses them.
   */
  @AfterInject void afterInject() {
    //根据包的编译类型，初始化服务器地址
    URL.initUrl(this);
    appBean.unzipApp();
    // One request factory with a 60000 ms (60 s) read timeout is shared by all four clients below,
    // so changing it changes them all.
    SimpleClientHttpRequestFactory clientHttpRequestFactory =
        new SimpleClientHttpRequestFactory();
    clientHttpRequestFactory.setReadTimeout(60000);
    // restClient and groupRestClient both use base_ws as root, serviceRestClient uses base_mxp and
    // assistantRestClient uses base_group_assistant.
    restClient.setRootUrl(base_ws);
    restClient.setRestErrorHandler(restErrorHandler);
    restClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);
    serviceRestClient.setRootUrl(base_mxp);
    serviceRestClient.setRestErrorHandler(restErrorHandler);
    serviceRestClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);

    groupRestClient.setRootUrl(base_ws);
    groupRestClient.setRestErrorHandler(restErrorHandler);
    groupRestClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);

    assistantRestClient.setRootUrl(base_group_assistant);
    assistantRestClient.setRestErrorHandler(restErrorHandler);
    assistantRestClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);
    // Only the group assistant client sends this form-encoded content type as a default header.
    assistantRestClient.setHeader("Content-Type",
        "application/x-www-form-urlencoded");

    //初始化钱包
    walletBean.init();

    // Only CONNECT_OUT starts speech and Countly; every other package type matches no case and
    // skips both.
    switch (getPackType()) {
      case CONNECT_OUT:
        // out_xf_appid serves as the format pattern, filled with the literal key "appid" and then
        // xf_appid.
        SpeechUtility.createUtility(this,
            String.format(out_xf_appid, "appid", xf_appid));
        Countly.sharedInstance().init(this, getString(R.string.countly_server));
        break;
    }
    // attachBaseContext already handed the base context to CloudBasicHelper; this is the matching
    // create step, and onTerminate calls its teardown.
    CloudBasicHelper.getInstance().onCreate();
    initCloudNetworkUrl();
    initCloudIMNetworkUrl();
    PlatformConfig.setWeixin(weixin_appid, weixin_appsecret);
    PlatformConfig.setQQZone(qq_appid, qq_appsecret);

    // Registration is what lets the three onEventMainThread handlers receive login, logout and
    // SSO-token events; onTerminate unregisters.
    EventBus.getDefault().register(this);
  }

  public AppBean getAppBean() {

    return appBean;
  }

  public MdRestClient getRestClient() {
    return restClient;
  }

  public ServiceRestClient getServiceRestClient() {
    return serviceRestClient;
  }

  public GroupRestClient getGroupRestClient() {
    return groupRestClient;
  }

  public GroupAssistantRestClient getAssistantRestClient() {
    return assistantRestClient;
  }

  @Override public String getVisitorUid() {

    return "-1";
  }

  /**
   * Reads the same "sys_last_login_uid" key that hasLoginUsers and telbevoAuth read.
   */
  @Override public String getLastUid() {
    return configBean.getConfiguration().getString("sys_last_login_uid");
  }

  public String getJid() {

    return xmppBean.provideConnection().getJid();
  }

  /**
   * PluginHelper sees the base context before super.attachBaseContext, and CloudBasicHelper only
   * after it.
   */
  @Override protected void attachBaseContext(Context base) {
    // 插件管理类在所有的代码加载之前执行初始化的工作
    PluginHelper.getInstance().applicationAttachBaseContext(base);
    super.attachBaseContext(base);
    CloudBasicHelper.getInstance().attachBaseContext(base);
  }

  @Override public UserInfo getCurrentUser() {
    return mCurrentUser;
  }

  /**
   * Undoes the setup done in afterInject: releases applicationBean, stops EventBus delivery, tears
   * down the cloud helper and sets callState back to idle.
   */
  @Override public void onTerminate() {
    super.onTerminate();
    applicationBean.release();
    EventBus.getDefault().unregister(this);
    // 销毁网盘服务
    CloudBasicHelper.getInstance().onTerminate();
    callState = TelephonyManager.CALL_STATE_IDLE;
  }

  /**
   * True only when a last-login uid is stored and either the package type is CONNECT and
   * user_secretkey is non-empty, or another type and user_password decrypts to non-empty text.
   * Example: uid "u1", type CONNECT, empty secret key gives false. Whenever a uid exists it is
   * also written as the configuration's user jid, even if the result is false.
   */
  public boolean hasLoginUsers() {

    boolean hasUser = true;
    String userName = configBean.getConfiguration().getString("sys_last_login_uid");
    if (TextUtils.isEmpty(userName)) {
      hasUser = false;
    } else {
      configBean.getConfiguration().setUserJid(userName);

      String pass = configBean.getConfiguration().getString("user_password");
      pass = AlgorithmUtils.decryptString(pass);
      String secretkey = configBean.getConfiguration().getString("user_secretkey");
      if (getPackType() ==  PackageType.CONNECT) {
        if (TextUtils.isEmpty(secretkey)) {
          hasUser = false;
        }
      } else {
        if (TextUtils.isEmpty(pass)) {
          hasUser = false;
        }
      }
    }

    return hasUser;
  }

  //登陆成功通知
  public void onEventMainThread(MdEvent.LoginEvent event) {
    switch (event.getState()) {
      case Success:
        if (getPackType() == PackageType.CONNECT) {
          serviceBean.loadService();
          loadServiceNo();
          doCloudLogin();
          telbevoAuth();
        }
        break;
    }
  }

  /**
   * The service-number groups and their mute settings, after the modules that name them (loadApp's
   * queue); the notices stored before them then take their group and show.
   */
  @Background(serial = "loadApp") public void loadServiceNo() {
    // The three steps run in order and any exception stops the rest, so regroup is skipped when a
    // fetch fails; the error is only logged.
    try {
      mServiceNoBean.fetchRemoteData();
      mServiceNoBean.fetchWidgetMute();
      mSessionManager.regroup();
    } catch (Exception e) {
      FxLog.e(e.getMessage());
    }
  }

  // 重新登陆网盘
  private void doCloudLogin() {
    // Any exception here, including from the account manager call, is reported as a null result,
    // so dealRequestResult still logs the failure and refreshes the gid.
    try {
      String token = configBean.getConfiguration().getString("user_ssotoken");
      Preferences config = Preferences.getCommon(this);
      String http = config.getString("server_https",
              "http");
      String ip = config.getString("server_ip", "");
      config.getString("server_port",
              "");
      // The URI is built from server_https (default "http") and server_ip (default empty) in the
      // common preferences.
      String serverUri = StringUtil.getServerHttpsUri(http, ip);
      CloudBasicHelper.getInstance()
              .getAccountManager()
              .initLoginInfo(getUid(), token, serverUri, new ICallback.Stub() {
                @Override
                public void done(Result r) throws RemoteException {

                  dealRequestResult(r);
                }
              },CloudConfig.isTest());
    } catch (Exception e) {
      dealRequestResult(null);
      e.printStackTrace();
    }
  }

  /**
   * Refreshes the gid first on every outcome; success means a non-null result with no error, and
   * failure only writes a log line.
   */
  private void dealRequestResult(Result result) {
    rememberCloudGid();
    boolean isSuccess = true;

    if (result == null) {
      isSuccess = false;
    } else if (result.getError() != null) {
      isSuccess = false;
    }
    if (!isSuccess) {
      FxLog.e("网盘token失效");
    }
  }

  /**
   * Stays 0 until the first successful fetch and keeps its previous value when a later fetch
   * throws.
   */
  long cloudMainGid;

  /**
   * A null group result or null group info ends in a caught exception, which leaves cloudMainGid
   * unchanged.
   */
  @Background public void rememberCloudGid() {
    try {
      GetPanGroupResult getPanGroupResult = cloudBean.getPanGroup();
      cloudMainGid = getPanGroupResult.getGroupInfo().getGid();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public long getCloudMainGid() {
    return cloudMainGid;
  }

  //登出通知
  public void onEventMainThread(MdEvent.LogoutEvent event) {
    // Only a successful logout on the CONNECT package type logs the event's user out of the cloud
    // account.
    switch (event.getState()) {
      case Success:
        if (getPackType() == PackageType.CONNECT) {
          doCloudLogout(event.getUserName());
        }
        break;
    }
  }

  /**
   * Its callback also ends in dealRequestResult, so the gid is refreshed even after logout; only
   * RemoteException is caught, unlike doCloudLogin.
   */
  private void doCloudLogout(String userName) {
    try {
      CloudBasicHelper.getInstance()
          .getAccountManager()
          .logout(userName, new ICallback.Stub() {
            @Override public void done(Result result) throws RemoteException {
              dealRequestResult(result);
            }
          });
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  //双因子登陆
  private void telbevoAuth() {
    String username = configBean.getConfiguration().getString("sys_last_login_uid");
    // App key and id are set on TelbevoUISDK before authorize, which uses the trimmed last-login
    // uid.
    TelbevoUISDK.setAppInfo(this, telbevo_appkey, telbevo_appid);
    AuthInfo info = new AuthInfo(this, username.trim());
    TelbevoSDK.authorize(this, info, new RequestListener() {
      @Override public void onSuccess(Bundle values) {
        // On success with a non-null Bundle its "token" is stored as telbevo_sdk_token, then a
        // sticky TelbevoTokenEvent is posted so subscribers that register later still receive it.
        if (values != null) {
          String token = values.getString("token");
          configBean.getConfiguration().edit().putString("telbevo_sdk_token", token).apply();
          FxLog.d("face", "hasFace="+TelbevoSDK.hasFace(getApplicationContext()));
          EventBus.getDefault().postSticky(new MdEvent.TelbevoTokenEvent(MdEvent.Status.Success));
        }
      }

      @Override public void onFailed(ErrorInfo errorInfo) {
      }
    });
  }

  //更新网盘TOKEN
  public void onEventMainThread(MdEvent.UpdateSsotokenEvent event) {
    // Forwards only for the CONNECT package type, passing the user name and SSO token carried by
    // the event.
    if (getPackType() == PackageType.CONNECT) {
      updateCloudToken(event.getUserName(), event.getSsotoken());
    }
  }

  private void updateCloudToken(String userName, String ssotoken) {
    try {
      CloudBasicHelper.getInstance()
          .getAccountManager()
          .updateSsoToken(userName, ssotoken, new ICallback.Stub() {
            @Override public void done(Result r) throws RemoteException {
              dealRequestResult(r);
            }
          });
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public CloudRestClient getCloudRestClient() {
    return cloudRestClient;
  }

  /**
   * The cloud client gets the test or live preview URL from CloudConfig.isTest(), its own logging
   * error handler and its own 60 s request factory, separate from the one built in afterInject.
   */
  private void initCloudNetworkUrl() {
    if (CloudConfig.isTest()) {
      cloudRestClient.setRootUrl(CloudConfig.getPreviewUrl(true));
    } else {
      cloudRestClient.setRootUrl(CloudConfig.getPreviewUrl(false));
    }
    // Errors are only logged; for server (5xx) errors the response body is logged as well.
    cloudRestClient.setRestErrorHandler(new RestErrorHandler() {
      @Override public void onRestClientExceptionThrown(NestedRuntimeException e) {
        if (e != null) {
          FxLog.e("RestClientException:" + e.getMessage());
          if (e instanceof HttpServerErrorException) {
            HttpServerErrorException serverErrorException = (HttpServerErrorException) e;
            String responseString = serverErrorException.getResponseBodyAsString();
            FxLog.e("RestClientException:" + responseString);
          }
        }
      }
    });
    SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
    clientHttpRequestFactory.setReadTimeout(60000);
    cloudRestClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);
  }

  public CloudImGroupClient getCloudImGroupClient() {
    return cloudImGroupClient;
  }

  @RestService CloudImGroupClient cloudImGroupClient;

  /**
   * Root URL comes from CloudConfig's type and IP; unlike the other clients it uses an
   * HttpComponents factory on HttpUtil's HTTPS client, with the same 60 s read timeout.
   */
  private void initCloudIMNetworkUrl() {
    cloudImGroupClient.setRootUrl(StringUtil.getServerHttpsUri(CloudConfig.getType(),
        CloudConfig.getIP()));

    cloudImGroupClient.setRestErrorHandler(new RestErrorHandler() {
      @Override public void onRestClientExceptionThrown(NestedRuntimeException e) {
        if (e != null) {
          FxLog.e("RestClientException:" + e.getMessage());
          if (e instanceof HttpServerErrorException) {
            HttpServerErrorException serverErrorException = (HttpServerErrorException) e;
            String responseString = serverErrorException.getResponseBodyAsString();
            FxLog.e("RestClientException:" + responseString);
          }
        }
      }
    });
    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
        new HttpComponentsClientHttpRequestFactory();
    clientHttpRequestFactory.setHttpClient(HttpUtil.getHttpsClient());
    clientHttpRequestFactory.setReadTimeout(60000);
    cloudImGroupClient.getRestTemplate().setRequestFactory(clientHttpRequestFactory);
  }

  public boolean isSaleMan() {
    return roleBean.hasRole("mt_salesman");
  }

  public boolean showSettingOption() {
    // True if any listed role is held; the checks run in order and stop at the first match.
    return roleBean.hasSupplierRole()
        || roleBean.hasChainRole()
        || roleBean.hasRole("CCS_DG")
        || roleBean.hasRole("shopping_guide")
        || roleBean.hasRole("sale_en")
        || roleBean.hasRole("shoppers")
        || roleBean.hasRole("super_DG");
  }
}
