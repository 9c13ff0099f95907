/*
 * Acts as the singleton controller for service accounts. It uses the stored session key to fetch
 * the service-account list and a widget mute list from the REST client. The list is written to
 * ServiceNoDao inside one transaction. The mute identifiers are mapped through ModuleDao to JIDs
 * and added to SettingBean's disturb set. It also classifies JIDs by lowercase prefix, matches
 * module identifiers exactly and picks display names. The connection and invite manager come from
 * xmppBean in afterInject, so the mute save and the group-invite check need injection to have
 * finished.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.ServiceNoDao;
import com.branoro.model.ModuleInfo;
import com.branoro.model.ServiceNoInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.WidgetPostSettingRequest;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.ServiceNoResult;
import com.branoro.rest.result.WidgetMuteResult;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

/**
 * Project：connect<br>
 * Package：com.branoro.bean<br>
 * Describle：处理服务号的Bean,总控制器
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class ServiceNoBean extends BaseBean {
    @Bean
    ServiceNoDao mServiceNoDao;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    RyXMPPBean xmppBean;
    /**
     * Filled in afterInject and used only to get the service name that builds JIDs in
     * saveWidgetMuteList.
     */
    RyConnection mRyConnection;

    @Bean
    RyConfigBean configBean;

    @Bean
    ModuleDao mModuleDao;

    @StringRes
    String base_appkey;

    @Bean
    SettingBean mSettingBean;
    @StringRes(R.string.messages_service)
    String mMessageServictTip;

    /**
     * Filled in afterInject; isGroupInviteByJid reads its last invite.
     */
    RyInviteManager mRyInviteManager;

    @Override
    @AfterInject
    protected void afterInject() {
        // xmppBean must already be injected before these two lookups can run.
        super.afterInject();
        mRyInviteManager = xmppBean.provideInviteManager();
        mRyConnection = xmppBean.provideConnection();
    }

    public void fetchRemoteData(){
        // With no user JID in the configuration, nothing is requested and nothing is stored.
        if(TextUtils.isEmpty(configBean.getConfiguration().getUserJid())){
            return;
        }
        String accessToken = configBean.getConfiguration().getString("user_sessionkey");
            // The REST call is outside the try, so only the SQLException from saving is caught
            // here.
            ServiceNoResult serviceNoResult = getApplication().getRestClient().getServiceNo(accessToken);
            try {
                if (mdRestErrorHandler.checkResult(serviceNoResult))
                {
                    FxLog.d(serviceNoResult.toString());
                    // This replaces the whole stored list rather than merging into it.
                    saveServiceNoList(serviceNoResult.getContent());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
    }

    public void fetchWidgetMute(){
        if(TextUtils.isEmpty(configBean.getConfiguration().getUserJid())){
            return;
        }
        String accessToken = configBean.getConfiguration().getString("user_sessionkey");
        WidgetMuteResult widgetMuteResult = getApplication().getRestClient().getWidgetMute(getApplication().getUid(),base_appkey,accessToken);
        String[] identifiers;
            // Only a non-empty array is saved, so a null or empty reply leaves the disturb set as
            // it was.
            if(mdRestErrorHandler.checkResult(widgetMuteResult)){
                if(widgetMuteResult.getContent()!=null&&widgetMuteResult.getContent().length>0) {
                    FxLog.d(widgetMuteResult.toString());
                    identifiers = widgetMuteResult.getContent();
                    try {
                        saveWidgetMuteList(identifiers);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    /**
     * Returns null when there is no user JID. Otherwise it returns the raw result even when
     * checkResult rejects it, so callers must handle both cases.
     */
    public BaseResult upateWidgetPostSetting(String[] on, String[] off){
        if(TextUtils.isEmpty(configBean.getConfiguration().getUserJid())){
            return null;
        }
        WidgetPostSettingRequest widgetPostSettingRequest = new WidgetPostSettingRequest();
        String accessToken = configBean.getConfiguration().getString("user_sessionkey");

        widgetPostSettingRequest.setUsername(getApplication().getUid());
        widgetPostSettingRequest.setAppKey(base_appkey);
        widgetPostSettingRequest.setOn(on);
        widgetPostSettingRequest.setOff(off);

        BaseResult baseResult = getApplication().getRestClient().updateWidgetMuteList(widgetPostSettingRequest,accessToken);
            // checkResult only gates the log line here. The result is returned either way.
            if(mdRestErrorHandler.checkResult(baseResult)){
                FxLog.d(baseResult.toString());
            }
        return baseResult;
    }

    
    public void saveServiceNoList(final List<ServiceNoInfo> serviceNoInfos) throws SQLException {
        // A null or empty list returns before the transaction, so an empty reply keeps the old
        // rows instead of clearing the table.
        if (serviceNoInfos == null || serviceNoInfos.isEmpty()) {
            return;
        }
        ConnectionSource connectionSource = mServiceNoDao.getDao().getConnectionSource();
        // Delete, id reset and save run in one transaction, so if save throws, ORMLite rolls back
        // the delete and the old rows survive.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                mServiceNoDao.deleteAll();
                mServiceNoDao.resetId();
                mServiceNoDao.save(serviceNoInfos);
                return null;
            }
        });
    }


    private void saveWidgetMuteList(String[] identifiers) throws SQLException{
        for(String identifier:identifiers){
            if(!TextUtils.isEmpty(identifier)){
                // Identifiers that are blank or have no matching module are skipped without error.
                ModuleInfo moduleInfo = mModuleDao.queryForIdentifier(identifier);
                if(moduleInfo!=null){
                    // For example, service number "ABC" on service name "Host" gives "abc@host",
                    // lower-cased like the prefix checks.
                    String jid = (moduleInfo.getServiceNo()+"@"+mRyConnection.getServiceName()).toLowerCase();
                    mSettingBean.addDistuibSet(jid);
                }
            }
        }
    }

    public boolean isServiceNoByJid(String jid){
        return TextUtils.isEmpty(jid)?false:startWithServiceNoPrefix(jid);
    }

    public boolean isSerNoByJid(String jid){
        return TextUtils.isEmpty(jid)?false:startWithSerNoPrefix(jid);
    }

    public boolean isNoticeByJid(String jid){
        return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("notice==");
    }

    /**
     * 判断是否是系统管理员的消息
     */
    public boolean isSystemNoticeByJid(String jid){
        // The whole JID is lower-cased first, so any JID starting with "admin" in any case
        // matches, for example "Admin01@host".
        return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("admin")||
                jid.toLowerCase().startsWith("admin==");
    }

    /**
     * 判断是否是群邀请的消息
     */
    public boolean isGroupInviteByJid(String jid){
        // The JID is checked only for emptiness. The answer depends on whether the invite
        // manager's last invite is a group-chat invite.
        return !TextUtils.isEmpty(jid)&&mRyInviteManager.getLastInvite()!=null&&mRyInviteManager.getLastInvite().getType()== RyInvite.Type.groupChat;
    }



    public boolean startWithServiceNoPrefix(String jid){
       return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("service_no==");
    }

    public boolean startWithSerNoPrefix(String jid){
        return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("ser_no_");
    }

    public boolean startWithNoticePrefix(String jid){
        return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("notice==");
    }
    public boolean startWithAdminPrefix(String jid){
        return TextUtils.isEmpty(jid)?false:jid.toLowerCase().startsWith("admin");
    }

    /**
     * 判断是否是To Do
     */
    public boolean isToDoByIdentifier(String identifier){
        // The match is exact and case-sensitive, as in the two checks below.
        return !TextUtils.isEmpty(identifier) && identifier.equals("com.branoro.mip.todo");
    }
    /**
     * 判断是否是邮箱
     */
    public boolean isMailByIdentifier(String identifier){
        return !TextUtils.isEmpty(identifier)&&identifier.equals("com.branoro.mideaemail");
    }
    /**
     * 判断是否是日历
     */
    public boolean isScheduleByIdentifier(String identifier){
        return !TextUtils.isEmpty(identifier)&&identifier.equals("com.branoro.mip.schedule");
    }
    
    /**
     * Picks the CN name when the locale language is "zh", the EN name otherwise. A null info or an
     * empty picked name falls back to the messages_service string.
     */
    public String getServiceNoName(ServiceNoInfo serviceNoInfo) {
        String language = SystemUtil.getCurrentLocale(context).getLanguage();
        // Locale.CHINA has the language code "zh", so any Chinese locale picks the CN name.
        boolean isSimplifiedChinese = language.equals(Locale.CHINA.getLanguage());
        String groupName = serviceNoInfo != null ? (isSimplifiedChinese ? serviceNoInfo.getGroupNameCN()
                : serviceNoInfo.getGroupNameEN()) : "";
        return serviceNoInfo == null || TextUtils.isEmpty(groupName)?
                mMessageServictTip : groupName;
    }
    
    public ServiceNoInfo getServiceNoInfoByJid(String jid) throws SQLException {
        ServiceNoInfo serviceNo = null;
        if(!TextUtils.isEmpty(jid)) {
            // The lookup key is the name part parsed from the JID, upper-cased. A module without a
            // group id yields null.
            ModuleInfo moduleInfo = mModuleDao.queryByServiceNo(XMPPUtils.parseName(jid).toUpperCase());
            if(moduleInfo != null && !TextUtils.isEmpty(moduleInfo.getGroupId())) {
            serviceNo = mServiceNoDao.queryByGroupId(moduleInfo.getGroupId());
            }
          }
       return serviceNo;
    }


    /**
     * A null or empty JID counts as a contact, because each prefix check returns false for it.
     */
    public boolean isContact(String jid){
        return !isNoticeByJid(jid)&&!isSystemNoticeByJid(jid)&&!isServiceNoByJid(jid)&&!isSerNoByJid(jid);
    }
}
