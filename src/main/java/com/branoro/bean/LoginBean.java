/*
 * Manages the signed-in session as one shared singleton: it signs in by password, by password plus
 * a code, or by a stored secret key, signs out, signs in again from saved credentials, and keeps
 * the session token fresh on a timer. Each login method sends a request through the application's
 * REST client and copies the returned session key, cookie, SSO token and role tag into the shared
 * configuration store. It then saves the user in the local database, restarts the refresh timer,
 * reports device tags and posts a sticky LoginEvent. The package type, derived from the app
 * package name, decides whether the secret-key flavour is used, which changes the request fields,
 * the stored keys and the token refresh method. doRestart and the token refresh read back what a
 * successful login wrote, so they depend on an earlier login having filled the configuration.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branoro.common.config.PackageType;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DESUtils;
import com.branoro.common.util.DeviceInfoUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.common.util.TagEntryVo;
import com.branoro.database.UserDao;
import com.branoro.model.UserInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.CheckinsTagsRequest;
import com.branoro.rest.request.LoginRequest;
import com.branoro.rest.request.SecretLoginRequest;
import com.branoro.rest.request.UpdateTokenRequest;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.LoginResult;
import com.branoro.rest.result.UpdateTokenResult;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.AlgorithmUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

/**
 * Description: 登录，验证等功能可以放这里
 */
@EBean(scope = EBean.Scope.Singleton)
public class LoginBean extends BaseBean {

    /**
     * Cached result of getPackType; null until the first call, then reused for the life of the
     * singleton.
     */
    private PackageType mPackageType;

    /**
     * Key-value configuration where session data, the saved password and the last login uid are
     * written and later read back by the other methods here.
     */
    @Bean
    protected RyConfigBean configBean;
    /**
     * Decides whether a REST result counts as success; every login, logout and refresh branches on
     * its answer.
     */
    @Bean
    protected MdRestErrorHandler mdRestErrorHandler;
    @Bean
    protected UserDao userDao;
    /**
     * Shut down on every logout, before the signed-in check.
     */
    @Bean
    protected ModuleBean moduleBean;

    /**
     * Receives the user as a string map after password and secret-key logins.
     */
    @Bean
    protected PluginBean mPluginBean;

    /**
     * Injected from the string resource of the same name; sent as the app key and used as the DES
     * key for outgoing passwords.
     */
    @StringRes
    String base_appkey;

    //flag,token刷新时间间隔
    protected int DELAY = 1000 * 60 * 60;
    /**
     * Refresh timer of the current session; each successful login cancels the previous one through
     * stopTimmer before creating its own.
     */
    protected Timer timer;

    /**
     * True only for the CONNECT package type. That flavour sends keygen, device id and OS version
     * at login, stores the secret and access tokens, and refreshes with updateToken2 instead of
     * updateToken.
     */
    private boolean needSecretLogin() {
        if (getPackType() != null && (getPackType() == PackageType.CONNECT)) {
            return true;
        }
        return false;
    }

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
    }

    /**
     * Same flow as doLogin, but it calls getLoginNew with an extra verification code and does not
     * pass the user map to the plugin bean. It also stores jid as given, while the request carries
     * its trimmed lowercase form.
     */
    @Background
    public void doLoginCode(String jid, final String password, String code) {
        LoginRequest request = new LoginRequest();
        request.setAppKey(base_appkey);
        // The server receives the password DES-encrypted with the app key, together with the
        // encrypt flag.
        request.setPassword(DESUtils.encryptString(base_appkey, password));
        request.setEncrypt(true);
        request.setUsername(jid.trim().toLowerCase());
        request.setCode(code);
        if (needSecretLogin()) {
            request.setKeygen(true);
            request.setDeviceId(DeviceInfoUtil.getDeviceId(context));
            request.setOsVersion(android.os.Build.VERSION.RELEASE);
        }
        // The call blocks this background thread until the server answers.
        final LoginResult loginResult = getApplication().getRestClient().getLoginNew(request);
        FxLog.i("doLogin: username=" + jid);
        String secretKey = null;
        String accessToken = null;
        // A failed check or null content both fall through to the Fail event at the end of the
        // method.
        if (mdRestErrorHandler.checkResult(loginResult)) {
            FxLog.i("getLogin:" + loginResult.toString());
            LoginResult.BaseContent baseContent = loginResult.getContent();
            if (baseContent != null) {
                final String sessonKey = baseContent.getSessionKey();
                String cookie = baseContent.getCookie();
                String sssoToken = baseContent.getSsoToken();
                String roleTag = baseContent.getRolesTag();
                if (needSecretLogin()) {
                    accessToken = baseContent.getAccessToken();
                    secretKey = baseContent.getSecretKey();
                }
                // The cast expects the content to be the Content subtype, which is the one
                // carrying the user info.
                UserInfo userInfo = ((LoginResult.Content) baseContent).getUserInfo();
                getApplication().setCurrentUser(userInfo);
                //保存或更新用户信息至本地数据库
                try {
                    // A database failure is only logged; the login still goes on to report
                    // success.
                    userDao.createOrUpdate(userInfo);
                } catch (SQLException e) {
                    FxLog.e(e.getMessage());
                }
                configBean.getConfiguration().setUserJid(jid);
                // Preferences are written only when the jid just set reads back non-empty; with an
                // empty jid the earlier stored session values stay, yet Success is still posted.
                if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
                    RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                    eidtor.putString("user_sessionkey", sessonKey);
                    eidtor.putString("user_cookie", cookie);
                    eidtor.putString("user_ssotoken", sssoToken);
                    eidtor.putString("user_rolestag", roleTag);
                    if (needSecretLogin()) {
                        eidtor.putString("user_secretkey", secretKey);
                        eidtor.putString("user_accesstoken", accessToken);
                        // Stored with AlgorithmUtils encryption so that doRestart and updateToken
                        // can decrypt it later to build new requests.
                        eidtor.putString("user_password", AlgorithmUtils.encryptString(password));
                    } else {
                        eidtor.putString("user_password", AlgorithmUtils.encryptString(password));
                    }
                    eidtor.putString("sys_last_login_uid", jid);
                    eidtor.apply();
                }
                try {
                    // Cancelling first keeps repeated logins from leaving earlier timers running
                    // alongside the new one.
                    stopTimmer();
                    // A daemon timer thread does not keep the process alive on its own.
                    timer = new Timer(true);
                    // With DELAY at 1000 * 60 * 60 = 3,600,000 ms, the first refresh fires after
                    // 1,800,000 ms (30 minutes) and then every hour.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Forced, so the elapsed-time check inside the refresh methods never
                            // skips a timer run.
                            if (needSecretLogin()) {
                                updateToken2(true);
                            } else {
                                updateToken(true);
                            }
                        }

                    }, DELAY / 2, DELAY);

                } catch (Exception e) {

                    FxLog.e(e.getMessage());
                }
                //上报用户角色标签
                if (userInfo != null) {
                    // Tags are reported only when the server returned user info.
                    checkinsTags(userInfo.getUid(), roleTag);
                }
                //下载App
                getApplication().getAppBean().loadApp();

                // Sticky, so a subscriber that registers after the login finished still receives
                // the latest result.
                EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Success));
                return;
            }
        }
        FxLog.e("Map登录失败");
        EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Fail));
    }

    @Background
    public void doLogin(String jid, final String password) {
        // Trimmed and lowercased once; this single form is used for the request, the stored jid
        // and the last login uid.
        final String userName = jid.trim().toLowerCase();
        LoginRequest request = new LoginRequest();
        request.setAppKey(base_appkey);
        request.setPassword(DESUtils.encryptString(base_appkey, password));
        request.setEncrypt(true);
        request.setUsername(userName);
        if (needSecretLogin()) {
            request.setKeygen(true);
            request.setDeviceId(DeviceInfoUtil.getDeviceId(context));
            request.setOsVersion(android.os.Build.VERSION.RELEASE);
        }
        final LoginResult loginResult = getApplication().getRestClient().getLogin(request);
        FxLog.i("doLogin: username=" + userName);
        String secretKey = null;
        String accessToken = null;
        if (mdRestErrorHandler.checkResult(loginResult)) {
            FxLog.i("getLogin:" + loginResult.toString());
            LoginResult.BaseContent baseContent = loginResult.getContent();
            if (baseContent != null) {
                final String sessonKey = baseContent.getSessionKey();
                String cookie = baseContent.getCookie();
                String sssoToken = baseContent.getSsoToken();
                String roleTag = baseContent.getRolesTag();
                if (needSecretLogin()) {
                    accessToken = baseContent.getAccessToken();
                    secretKey = baseContent.getSecretKey();
                }
                UserInfo userInfo = ((LoginResult.Content) baseContent).getUserInfo();
                getApplication().setCurrentUser(userInfo);
                //保存或更新用户信息至本地数据库
                try {
                    userDao.createOrUpdate(userInfo);
                } catch (SQLException e) {
                    FxLog.e(e.getMessage());
                }
                if (userInfo != null) {
                    // UserInfo goes through JSON so setUserMap can rebuild it as a flat string
                    // map.
                    setUserMap(new Gson().toJson(userInfo));
                }
                configBean.getConfiguration().setUserJid(userName);
                if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
                    RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                    eidtor.putString("user_sessionkey", sessonKey);
                    eidtor.putString("user_cookie", cookie);
                    eidtor.putString("user_ssotoken", sssoToken);
                    eidtor.putString("user_rolestag", roleTag);
                    eidtor.putString("user_password", AlgorithmUtils.encryptString(password));
                    eidtor.putString("sys_last_login_uid", userName);
                    // Only the CONNECT flavour read the secret and access tokens from the
                    // response; otherwise they stay null and are not written.
                    if (needSecretLogin()) {
                        eidtor.putString("user_secretkey", secretKey);
                        eidtor.putString("user_accesstoken", accessToken);
                    }
                    eidtor.apply();
                }
                try {
                    stopTimmer();
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (needSecretLogin()) {
                                updateToken2(true);
                            } else {
                                updateToken(true);
                            }
                        }

                    }, DELAY / 2, DELAY);

                } catch (Exception e) {

                    FxLog.e(e.getMessage());
                }
                //上报用户角色标签
                if (userInfo != null) {
                    checkinsTags(userInfo.getUid(), roleTag);
                }
                //下载App
                getApplication().getAppBean().loadApp();

                EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Success));
                return;
            }
        }
        FxLog.e("Map登录失败");
        EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Fail));
    }

    /**
     * Logs in with a stored secret key instead of a password, always sending device id and OS
     * version. The secret and access tokens in the response overwrite the stored ones, and no
     * password is written.
     */
    @Background
    public void doSecretLogin(String jid, String secretkey) {
        final String jibUserName = jid.trim().toLowerCase();
        SecretLoginRequest request = new SecretLoginRequest();
        request.setAppKey(base_appkey);
        request.setSecretKey(secretkey);
        request.setDeviceId(DeviceInfoUtil.getDeviceId(context));
        request.setOsVersion(android.os.Build.VERSION.RELEASE);
        final LoginResult<LoginResult.Content> loginResult = getApplication().getRestClient().getSecretLogin(request);
        if (mdRestErrorHandler.checkResult(loginResult)) {
            LoginResult.BaseContent baseContent = loginResult.getContent();
            if (baseContent != null) {
                final String sessonKey = baseContent.getSessionKey();
                String cookie = baseContent.getCookie();
                String sssoToken = baseContent.getSsoToken();
                String roleTag = baseContent.getRolesTag();
                String accessToken = baseContent.getAccessToken();
                String secretKey = baseContent.getSecretKey();
                UserInfo userInfo = ((LoginResult.Content) baseContent).getUserInfo();
                getApplication().setCurrentUser(userInfo);
                //保存或更新用户信息至本地数据库
                try {
                    userDao.createOrUpdate(userInfo);
                } catch (SQLException e) {
                    FxLog.e(e.getMessage());
                }
                if (userInfo != null) {
                    setUserMap(new Gson().toJson(userInfo));
                }
                configBean.getConfiguration().setUserJid(jibUserName);
                if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
                    RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                    eidtor.putString("user_sessionkey", sessonKey);
                    eidtor.putString("user_cookie", cookie);
                    eidtor.putString("user_ssotoken", sssoToken);
                    eidtor.putString("user_rolestag", roleTag);
                    eidtor.putString("sys_last_login_uid", jibUserName);
                    eidtor.putString("user_secretkey", secretKey);
                    eidtor.putString("user_accesstoken", accessToken);
                    eidtor.apply();
                }

                try {
                    stopTimmer();
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Secret-key sessions always refresh through updateToken2, which needs
                            // no password.
                            updateToken2(true);
                        }

                    }, DELAY / 2, DELAY);

                } catch (Exception e) {

                    FxLog.e(e.getMessage());
                }
                //上报用户角色标签
                if (userInfo != null) {
                    checkinsTags(userInfo.getUid(), roleTag);
                }
                //下载App
                getApplication().getAppBean().loadApp();

                EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Success));
                return;
            }
        }
        FxLog.e("Map登录失败");
        EventBus.getDefault().postSticky(new MdEvent.LoginEvent(MdEvent.Status.Fail));
    }

    /**
     * Turns the user JSON back into a Map<String,String> for the plugin bean. Gson reads numbers
     * and booleans as strings, but a nested object or array fails to parse; the exception is only
     * logged and the plugin map is not updated.
     */
    private void setUserMap(String userInfoJson) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> userMap = gson.fromJson(userInfoJson, type);
            mPluginBean.setUserMap(userMap);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * 执行退出操作
     */
    @Background
    public void doLogout() {
        // The timer is stopped and modules shut down before the user check, so both happen even
        // with nobody signed in; in that case the method returns without posting any event.
        stopTimmer();
        moduleBean.shutDown();
        if (TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            return;
        }
        String sessionkey = configBean.getConfiguration().getString("user_sessionkey");
        String cookie = configBean.getConfiguration().getString("user_cookie");
        String ssotoken = configBean.getConfiguration().getString("user_ssotoken");

        try {
            // The logout request carries the session key, cookie and SSO token saved by the last
            // login or refresh.
            BaseResult baseResult = getApplication().getRestClient().getLogout(sessionkey, cookie, ssotoken);
            if (mdRestErrorHandler.checkResult(baseResult)) {
                // Read before clearing so that the Success event can tell subscribers which
                // account signed out.
                String oldJid = configBean.getConfiguration().getString("sys_last_login_uid");
                getApplication().setCurrentUser(null);
                RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                // An empty last login uid makes doRestart do nothing until the next login; the
                // session key, cookie and SSO token entries are not cleared here.
                eidtor.putString("sys_last_login_uid", "");
                if (needSecretLogin()) {
                    eidtor.putString("user_secretkey", "");
                    eidtor.putString("user_accesstoken", "");
                    eidtor.putString("user_password", "");
                } else {
                    eidtor.putString("user_password", "");
                }
                eidtor.apply();
                EventBus.getDefault().postSticky(new MdEvent.LogoutEvent(MdEvent.Status.Success, oldJid));
            } else {
                EventBus.getDefault().postSticky(new MdEvent.LogoutEvent(MdEvent.Status.Fail));
            }
        } catch (Exception e) {
            // Any exception from the request or the writes is reported as a failed logout.
            FxLog.e(e.getMessage());
            EventBus.getDefault().postSticky(new MdEvent.LogoutEvent(MdEvent.Status.Fail));
        }
    }

    public void doRestart() {
        String oldJid = configBean.getConfiguration().getString("sys_last_login_uid");
        if (!TextUtils.isEmpty(oldJid)) {
            configBean.getConfiguration().setUserJid(oldJid);
            if (needSecretLogin()) {
                String scretkey = configBean.getConfiguration().getString("user_secretkey");
                doSecretLogin(oldJid, scretkey);
            } else {
                String password = AlgorithmUtils.decryptString(configBean.getConfiguration().getString("user_password"));
                doLogin(oldJid, password);
            }
        }
    }

    /**
     * Refreshes the cookie and SSO token by resending username and password, for sessions outside
     * CONNECT. It does nothing without a stored jid or a current uid. Unless forced, it runs only
     * once DELAY has passed since the stored refresh time: a refresh 40 minutes ago gives
     * 2,400,000 ms, below 3,600,000, so the call is skipped.
     */
    @Background
    public void updateToken(boolean isForce) {
        String username = getApplication().getUid();
        if (TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            return;
        }
        if (TextUtils.isEmpty(username)) {
            return;
        }
        String appKey = base_appkey;
        // The password saved at login is decrypted and then DES-encrypted with the app key again,
        // in the same form as the login request.
        String originalPwd = AlgorithmUtils.decryptString(configBean.getConfiguration().getString("user_password"));
        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        long lastUpdateTokenTime = configBean.getConfiguration().getLong("user_last_update_token");
        if (System.currentTimeMillis() - lastUpdateTokenTime >= DELAY || isForce) {
            // update token
            UpdateTokenRequest updateTokenRequest = new UpdateTokenRequest();
            updateTokenRequest.setAppKey(appKey);
            updateTokenRequest.setUsername(username);
            updateTokenRequest.setPassword(DESUtils.encryptString(base_appkey, originalPwd));
            FxLog.d("updateToken: username=" + username);
            UpdateTokenResult updateTokenResult = getApplication().getRestClient().updateToken(updateTokenRequest, sessionKey);
            try {
                // On success the new cookie, SSO token and refresh time are stored, so a later
                // unforced call measures its hour from now.
                if (mdRestErrorHandler != null && mdRestErrorHandler.checkResult(updateTokenResult)) {
                    RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                    eidtor.putString("user_cookie", updateTokenResult.getContent().getCookie());
                    eidtor.putString("user_ssotoken", updateTokenResult.getContent().getSsoToken());
                    eidtor.putLong("user_last_update_token", System.currentTimeMillis());
                    eidtor.apply();
                    // Posted without stickiness, so only subscribers registered at this moment
                    // receive the new token.
                    EventBus.getDefault().post(new MdEvent.UpdateSsotokenEvent(username, updateTokenResult.getContent().getSsoToken()));
                } else {
                    FxLog.e("updateToken fail");
                }
            } catch (Exception e) {
                // Errors while reading the result, such as null content, are only logged and leave
                // the stored values unchanged.
                FxLog.e(e.getMessage());
            }
        }
    }

    /**
     * Secret-key variant of updateToken with the same guards and one-hour rule, but the request
     * sends only the stored session key, so no saved password is needed.
     */
    @Background
    public void updateToken2(boolean isForce) {
        String username = getApplication().getUid();
        if (TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            return;
        }
        if (TextUtils.isEmpty(username)) {
            return;
        }
        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        long lastUpdateTokenTime = configBean.getConfiguration().getLong("user_last_update_token");
        if (System.currentTimeMillis() - lastUpdateTokenTime >= DELAY || isForce) {
            // update token
            UpdateTokenResult updateTokenResult = getApplication().getRestClient().updateToken(sessionKey);
            try {
                if (mdRestErrorHandler != null && mdRestErrorHandler.checkResult(updateTokenResult)) {
                    RyConfiguration.Editor eidtor = configBean.getConfiguration().edit();
                    eidtor.putString("user_cookie", updateTokenResult.getContent().getCookie());
                    eidtor.putString("user_ssotoken", updateTokenResult.getContent().getSsoToken());
                    eidtor.putLong("user_last_update_token", System.currentTimeMillis());
                    eidtor.apply();
                    EventBus.getDefault().post(new MdEvent.UpdateSsotokenEvent(username, updateTokenResult.getContent().getSsoToken()));
                } else {
                    FxLog.e("updateToken fail");
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    /**
     * 上报设备信息及用户标签（平台、角色）
     */
    public void checkinsTags(String alias, String role) {
        // Runs on the caller's thread with a blocking REST call; the login methods call it from
        // their background thread. The device id and the push token come from two different
        // utilities, and the tags are platform=Android plus the role exactly as the server
        // returned it.
        CheckinsTagsRequest request = new CheckinsTagsRequest();
        request.setDeviceId(DeviceInfoUtil.getDeviceId(context));
        request.setAppId(base_appkey);
        request.setPushToken(SystemUtil.getDeviceId(context));
        request.setChannelId("openfire");
        request.setDeviceName(android.os.Build.MODEL);
        request.setAppVersion(URL.APP_VERSION);
        request.setOsName("Android");
        request.setOsVersion(android.os.Build.VERSION.RELEASE);
        request.setGis("");
        request.setAlias(alias);
        request.setTags(new TagEntryVo[]{new TagEntryVo("platform", "Android"), new TagEntryVo("role", role)});
        // The server reply is only logged, not checked.
        String result = getApplication().getRestClient().checkinsTags(request);
        FxLog.d(result);
    }

    /**
     * Cancels and drops the timer; a cancelled Timer cannot schedule again, so callers create a
     * new one afterwards.
     */
    protected void stopTimmer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the lowercased app package name to a package type by substring match and caches the
     * result. Longer names are tested before their prefixes: a package containing
     * com.branoro.connect.out matches the first test and gives CONNECT_OUT, where testing
     * com.branoro.connect first would have given CONNECT. The same order holds for map.en before
     * map and annto.shipper before annto. Names that match none of the tests fall back to MAP.
     */
    public PackageType getPackType() {
        if (mPackageType == null) {
            if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.connect.out") != -1) {
                mPackageType = PackageType.CONNECT_OUT;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.connect") != -1) {
                mPackageType = PackageType.CONNECT;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.map.en") != -1) {
                mPackageType = PackageType.MAP_OUT;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.map") != -1) {
                mPackageType = PackageType.MAP;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.mmp") != -1) {
                mPackageType = PackageType.MMP;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.annto.shipper") != -1) {
                mPackageType = PackageType.ANNTO_SHIPPER;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.annto") != -1) {
                mPackageType = PackageType.ANNTO;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.home") != -1) {
                mPackageType = PackageType.HOME;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.finance") != -1) {
                mPackageType = PackageType.FINANCE;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.open") != -1) {
                mPackageType = PackageType.OPEN;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.health") != -1) {
                mPackageType = PackageType.HEALTH;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.cook") != -1) {
                mPackageType = PackageType.COOK;
            } else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.kitchen") != -1) {
                mPackageType = PackageType.KITCHEN;
            } else {
                mPackageType = PackageType.MAP;
            }
        }
        return mPackageType;
    }
}
