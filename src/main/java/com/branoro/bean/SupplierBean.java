/*
 * Keeps a local database copy of the supplier organization tree in step with the server. When a
 * login succeeds for a user with the supplier role under the CONNECT pack type,
 * fetchSupplierOrgData compares the server's org version with the one saved in configuration; if
 * they differ, it downloads the full tree, flattens it into orgList, then in one batch clears both
 * tables, writes the orgs with their users, saves the new version and posts an event. The
 * orgVersion field is filled by getOrgVersion during the version check and read later in the
 * batch, so that check must run first.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.dao.ForeignCollection;
import com.branoro.ConnectApplication;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.database.SupplierOrgDao;
import com.branoro.database.SupplierUserDao;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.SupplierRestClient;
import com.branoro.rest.result.SupplierOrgResult;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.rest.RestService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 供应商业务
 */
@EBean(scope = EBean.Scope.Singleton)
public class SupplierBean extends BaseBean {

    @Bean
    MdRestErrorHandler restErrorHandler;
    @Bean
    SupplierUserDao supplierUserDao;
    @Bean
    SupplierOrgDao supplierOrgDao;
    @Bean
    RoleBean roleBean;
    @Bean
    RyConfigBean configBean;
    @App
    ConnectApplication application;
    @RestService
    SupplierRestClient supplierRestClient;

    @StringRes
    String base_ws;

    /**
     * Flat list of the parsed tree, filled depth-first by parserOrg so each org comes before its
     * children; it is shared across fetches and cleared at the start of each one.
     */
    private List<SupplierOrgInfo> orgList = new ArrayList<SupplierOrgInfo>();
    /**
     * Set to true by getOrgVersion once a version response's content has parsed and its nested
     * org_version object was found.
     */
    private AtomicBoolean versionAtomic = new AtomicBoolean(false);
    /**
     * Set to true inside the batch only after the tables are refilled, the version saved and the
     * event posted.
     */
    private AtomicBoolean insertDBAtomic = new AtomicBoolean(false);

    @Override
    @AfterInject
    protected void afterInject() {
        // EventBus registration is what lets onEventMainThread receive login events; the rest
        // client must be configured here before any request goes out.
        super.afterInject();
        EventBus.getDefault().register(this);
        initSupplierRestClient();
    }

    private void initSupplierRestClient() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Read timeout in milliseconds, so 5000 means a response must start arriving within 5
        // seconds.
        requestFactory.setReadTimeout(5000);
        supplierRestClient.setRootUrl(base_ws);
        // Requests resolve against the base_ws string resource, and HTTP errors are routed to the
        // shared error handler.
        supplierRestClient.setRestErrorHandler(restErrorHandler);
        supplierRestClient.getRestTemplate().setRequestFactory(requestFactory);
    }


    /**
     * EventBus calls this on the main thread for each LoginEvent; it starts a fetch only when the
     * user has the supplier role, the pack type is CONNECT and the state is Success, and does
     * nothing otherwise.
     */
    public void onEventMainThread(MdEvent.LoginEvent loginEvent) {
        if (roleBean.hasSupplierRole()) {
            switch (application.getPackType()) {
                case CONNECT:
                    switch (loginEvent.getState()) {
                        case Success:
                            fetchSupplierOrgData();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Makes a network call for the server version, which also stores it in orgVersion. Example:
     * saved "3" and server "4" gives true, saved "4" and server "4" gives false, nothing saved and
     * server "1" gives true, and a null or empty server version gives false.
     */
    public boolean isOrgUpdatable() throws JSONException {
        String localVersion = getSaveOrgVersion();
        String serverVersion = getOrgVersion();
        return !TextUtils.isEmpty(serverVersion)
                && !TextUtils.equals(localVersion, serverVersion);
    }

    @Background
    public void fetchSupplierOrgData() {
        // Any exception, from the network, JSON parsing or the database, is logged and dropped; if
        // it is thrown before saveOrgVersion runs, the saved version stays unchanged and the next
        // successful login tries again.
        try {
            if (isOrgUpdatable()) {
                // Cleared so entries from an earlier fetch are not written a second time.
                orgList.clear();
                // Called for its side effect of filling orgList; its return value is null.
                getFullOrg();
                // If the server sent no tree or the request failed, the existing tables and the
                // saved version are left as they were.
                if (!orgList.isEmpty()) {
                    final SupplierOrgDao soDao = supplierOrgDao;
                    soDao.getDao().callBatchTasks(new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            // Old rows are removed and ids reset before inserting, so the tables
                            // hold only the newly downloaded tree.
                            soDao.clear();
                            soDao.resetId();
                            supplierUserDao.clear();
                            supplierUserDao.resetId();

                            ForeignCollection<SupplierUserInfo> userCollection;

                            for (SupplierOrgInfo orgInfo : orgList) {
                                if (orgInfo != null) {
                                    // The org is written before its users are linked, so they have
                                    // a saved parent to refer to.
                                    soDao.getDao().createOrUpdate(orgInfo);
                                    List<SupplierUserInfo> userList = orgInfo.getUsers();
                                    if (userList != null && !userList.isEmpty()) {
                                        // Users are added through an empty foreign collection
                                        // bound to the org's supplierUserInfos field rather than
                                        // through supplierUserDao, and each user gets its parent
                                        // org set before being added.
                                        userCollection = soDao.getDao().getEmptyForeignCollection("supplierUserInfos");
                                        orgInfo.setSupplierUserInfos(userCollection);
                                        for (SupplierUserInfo user : userList) {
                                            if (user != null) {
                                                user.setSupplierOrgInfo(orgInfo);
                                                userCollection.add(user);
                                            }
                                        }
                                    }
                                }
                            }

                            // orgVersion holds the value fetched by isOrgUpdatable earlier in this
                            // same call, so the saved version matches the tree just written.
                            saveOrgVersion(orgVersion);

                            EventBus eb = EventBus.getDefault();
                            // Posted from the background thread after the writes, so listeners
                            // read the refreshed tables.
                            eb.post(new MdEvent.SupplierOrgEvent());
                            insertDBAtomic.set(true);
                            return null;
                        }
                    });
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * The response content arrives as a generic Object, so it is turned back into JSON text with
     * Gson and then parsed with org.json; the result is delivered through orgList.
     */
    public String getFullOrg() throws JSONException {
        SupplierOrgResult result = supplierRestClient.getFullOrg(getSsoToken());
        if (result != null && result.isResult()) {
            Object content = result.getContent();
            if (content != null) {
                Gson gson = new Gson();
                String json = gson.toJson(content);
                parserFullOrgData(json);
            }
        }
        return null;
    }

    private void parserFullOrgData(String json) throws JSONException {
        JSONObject orgObj = new JSONObject(json);
        // The root org is given the parent id "0".
        parserOrg(orgObj, "0");
    }

    /**
     * Recursive walk that adds this org, then each child in array order with this org's id as
     * parent. Example: root A with children B and C, where B has child D, yields A("0"), B(A),
     * D(B), C(A). A missing "users" or "children" key makes getJSONArray throw JSONException,
     * which ends the whole fetch.
     */
    private void parserOrg(JSONObject orgObj, String parent) throws JSONException {
        if (orgObj != null) {
            SupplierOrgInfo orgInfo = new SupplierOrgInfo();
            // optString returns an empty string for a missing field, so absent values are stored
            // as "" rather than null.
            String org_id = orgObj.optString("org_id");
            orgInfo.setOrg_id(org_id);
            orgInfo.setOrg_title(orgObj.optString("org_title"));
            orgInfo.setSort_weight(orgObj.optString("sort_weight"));
            orgInfo.setParent(parent);

            JSONArray rootUsersArray = orgObj.getJSONArray("users");
            if (rootUsersArray != null) {
                int userLength = rootUsersArray.length();
                if (userLength > 0) {
                    List<SupplierUserInfo> userList = new ArrayList<SupplierUserInfo>(userLength);
                    for (int i = 0; i < userLength; i++) {
                        SupplierUserInfo user = new SupplierUserInfo();
                        JSONObject userObj = rootUsersArray.optJSONObject(i);
                        user.setJid(userObj.optString("jid"));
                        user.setName(userObj.optString("name"));
                        user.setPosition(userObj.optString("position"));
                        user.setNumber(userObj.optString("number"));
                        user.setPy(userObj.optString("py"));
                        user.setPyinitials(userObj.optString("pyinitials"));
                        user.setPhone(userObj.optString("phone"));
                        user.setMobile(userObj.optString("mobile"));
                        user.setEmail(userObj.optString("email"));
                        userList.add(user);
                    }
                    // Users are set only when the array has at least one entry.
                    orgInfo.setUsers(userList);
                }
            }
            // Added before recursing so every parent precedes its descendants in orgList.
            orgList.add(orgInfo);

            JSONArray childrens = orgObj.getJSONArray("children");
            if (childrens != null) {
                int childLength = childrens.length();
                if (childLength > 0) {
                    for (int i = 0; i < childLength; i++) {
                        parserOrg(childrens.getJSONObject(i), org_id);
                    }
                }
            }
        }
    }

    /**
     * Latest server version, shared between getOrgVersion and the batch callable in
     * fetchSupplierOrgData.
     */
    private String orgVersion;

    /**
     * Expects content shaped like {"org_version":{"org_version":"12"}}, which returns "12". A
     * failed or empty result returns null, and a missing outer key throws JSONException.
     */
    public String getOrgVersion() throws JSONException {
        SupplierOrgResult result = supplierRestClient.getOrgVersion(getSsoToken());
        if (result != null && result.isResult()) {
            Object content = result.getContent();
            if (content != null) {
                Gson gson = new Gson();
                String json = gson.toJson(content);
                JSONObject orgVersionObj = new JSONObject(json)
                        .getJSONObject("org_version");
                versionAtomic.set(true);
                if (orgVersionObj != null) {
                    orgVersion = orgVersionObj.optString("org_version");
                    return orgVersion;
                }
            }
        }
        return null;
    }

    private String getSsoToken() {
        // The token sent with every supplier request is read fresh from the shared configuration
        // on each call.
        return configBean.getConfiguration().getString("user_ssotoken");
    }

    private String getSaveOrgVersion() {
        return configBean.getConfiguration().getString("sys_supplier_org_version");
    }

    /**
     * Called only inside the batch, after both tables have been refilled.
     */
    private void saveOrgVersion(String version) {
        RyConfiguration.Editor edit = configBean.getConfiguration().edit();
        edit.putString("sys_supplier_org_version", version);
        edit.apply();
    }
}
