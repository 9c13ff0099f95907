/*
 * Keeps the local store of subscribed service accounts and their messages in step with the service
 * REST client. Each server call sends the session key from configuration, passes the result
 * through checkResult, and only then writes to the subscribe, message and rich-text DAOs. Replies
 * become message rows typed 0 for text, 1 for one news item and 2 for a list of items, with
 * rich-text rows linked back and numbered from 1. Changes are announced on the default EventBus,
 * and sendMessage also reports through a SendMessageListener.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.branoro.ConnectApplication;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DeviceInfoUtil;
import com.branoro.database.ServiceMessageDao;
import com.branoro.database.ServiceRichTextDao;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.event.ConnectEvent;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.SubcriptionRequest;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.KeywordResult;
import com.branoro.rest.result.ServiceContentResult;
import com.branoro.rest.result.ServiceListResult;
import com.branoro.rest.result.ServicePushNeedConfimResult;
import com.branoro.rest.result.ServicePushResult;
import com.branoro.rest.result.ServiceResult;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ServiceBean extends BaseBean {
    /**
     * Supplies the service REST client used for every server call in this class.
     */
    @App
    ConnectApplication application;

    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Sent with every server request here except matchKeyword in sendMessage.
     */
    @StringRes
    String base_appkey;

    /**
     * The four toast texts shown after subscribe and unsubscribe attempts.
     */
    @StringRes
    String service_delete_failed;

    @StringRes
    String service_add_failed;

    @StringRes
    String service_delete_success;

    @StringRes
    String service_add_success;

    /**
     * Holds one row per service account, looked up and deleted by service id.
     */
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;

    /**
     * Rich-text rows, each tied to one stored message and given a position index.
     */
    @Bean
    ServiceRichTextDao serviceRichTextDao;

    @Bean
    ServiceMessageDao serviceMessageDao;

    /**
     * Supplies the user JID, the session key under user_sessionkey and the user_service_receive
     * flag.
     */
    @Bean
    RyConfigBean configBean;

    /**
     * Every server result passes its checkResult before the local store is written.
     */
    @Bean
    MdRestErrorHandler mdRestErrorHandler;


    /**
     * sendMessage may call this twice per send: first with the stored outgoing text when isMenu is
     * false, then with the reply. Under ServiceBean_ both calls come from the background task.
     */
    public interface SendMessageListener
    {
        /**
         * 当完成一次message添加/接受完成后，更新Message列表
         * @param messageInfo 新添加的Message,或者已完成接收
         */
        void refreshMessageList(ServiceMessageInfo messageInfo);
    }


    /**
     * 从服务器端加载全部服务
     */
    @Background
    public void loadService()
    {
        // Any failure, including DAO errors, is logged and swallowed; if it happens before the
        // post below, no REFRESH event is sent.
        try{

            // The whole sync is skipped when no user JID is configured.
            if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid()))
            {
                String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
                ServiceListResult result = application.getServiceRestClient().getServiceAll(
                        sessionKey,
                        base_appkey,
                        getApplication().getUid(),
                        1,
                        -1
                );

                if (mdRestErrorHandler.checkResult(result))
                {
                    // Reconciles stored rows with the server list in three passes: update matches,
                    // delete stale rows, then insert every server item.
                    List<ServiceSubscribeInfo> oldLists = serviceSubscribeDao.queryForAll();
                    List<ServiceSubscribeInfo> newLists = result.getContent();
                    final List<String> newSidList = new ArrayList<>();

                    //更新服务号信息
                    for (ServiceSubscribeInfo oldItem : oldLists){
                        // newSidList is filled inside the loop over stored rows, so it gets one
                        // copy of every server id per stored row and stays empty when nothing is
                        // stored; the delete pass then has no rows to check either.
                        for(ServiceSubscribeInfo newItem : newLists){
                            newSidList.add(newItem.getServiceId());
                            // Matching is by service id; only name, category, type, summary and
                            // icon are copied, so other fields of the stored row stay as they
                            // were.
                            if (oldItem.getServiceId().equals(newItem.getServiceId())){
                                oldItem.setServiceName(newItem.getServiceName());
                                oldItem.setCategory(newItem.getCategory());
                                oldItem.setType(newItem.getType());
                                oldItem.setSummary(newItem.getSummary());
                                oldItem.setIcon(newItem.getIcon());
                                serviceSubscribeDao.getDao().update(oldItem);
                            }
                        }
                    }
                    //判断老的里面，是否有新的里已经删除的
                    for (ServiceSubscribeInfo item : oldLists){
                        // A stored service whose id the server no longer returns is removed
                        // locally.
                        if (!newSidList.contains(item.getServiceId())){
                            serviceSubscribeDao.deleteForId(item.getServiceId());
                        }
                    }
                    //插入服务号信息
                    for (ServiceSubscribeInfo newItem : newLists){
                        // Sort key: the name as pinyin without tones, no separator, upper-cased;
                        // for example 中国 gives zhongguo and then ZHONGGUO.
                        newItem.setLetter(PinyinHelper.convertToPinyinString(
                                newItem.getServiceName(),
                                "",
                                PinyinFormat.WITHOUT_TONE
                        ).toUpperCase());
                        // The owner uid is set only when the application reports a login.
                        if (getApplication().isLogin())
                        {
                            newItem.setUser(getApplication().getUid());
                        }
                        serviceSubscribeDao.insert(newItem);
                    }

                    // REFRESH tells listeners the whole list may have changed.
                    EventBus.getDefault().post(new ConnectEvent.
                            SerivceSubscribeChangeEvent(
                            ConnectEvent.SerivceSubscribeChangeEvent.Action.REFRESH)
                    );
                }

            }


        }catch (Exception e){
            FxLog.e(e.getMessage());
        }
    }

    /**
     * 添加订阅号
     */
    @Background
    public void addSubscribe(ServiceSubscribeInfo info)
    {
        if (info == null) {
            return;
        }
        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");

        // The request carries app key, uid and service id.
        SubcriptionRequest request = new SubcriptionRequest();
        request.setAppKey(base_appkey);
        request.setUsername(getApplication().getUid());
        request.setSid(info.getServiceId());

        KeywordResult result = application.getServiceRestClient().addSubcription(sessionKey, request);
        // On success the server's welcome reply arrives in the same result and is stored as the
        // first incoming message.
        if (mdRestErrorHandler.checkResult(result))
        {
            //订阅号信息插入数据库
            info.setLetter(PinyinHelper.convertToPinyinString(
                    info.getServiceName(),
                    "",
                    PinyinFormat.WITHOUT_TONE
            ).toUpperCase());

            // Errors while storing the subscription or its welcome are only logged; the success
            // toast and ADD event still follow.
            try{
                serviceSubscribeDao.insert(info);

                //获取订阅号欢迎信息,并插入数据库
                ServiceSubscribeInfo curItem = serviceSubscribeDao.queryForSid(info.getServiceId());
                // Links the welcome to the row read back by service id after the insert.
                ServiceMessageInfo replyInfo = new ServiceMessageInfo();
                replyInfo.setSubscribe(curItem);
                // false marks an incoming message; sendMessage stores the user's own text with
                // true.
                replyInfo.setSend(false);

                String type = result.getContent().getType();
                JsonElement resultJson = result.getContent().getResult();

                // Only a text welcome gets type and content; any other type is still created
                // without them being set here.
                if (type.equals("text")){
                    replyInfo.setType(0);
                    JsonElement textJson = ((JsonObject)resultJson).get("text");
                    // A JSON null text is replaced by a fixed fallback reply string.
                    if (textJson.isJsonNull()){
                        replyInfo.setContent("亲，不明白你的意思哦！");
                    }else{
                        replyInfo.setContent(textJson.getAsString());
                    }
                }

                // The entity is given the message DAO before create() stores it.
                replyInfo.setDao(serviceMessageDao.getDao());
                replyInfo.create();
            }catch (Exception e){
                FxLog.e(e.getMessage());
            }

            applicationBean.showToast(service_add_success);

            EventBus.getDefault().post(new ConnectEvent.
                    SerivceSubscribeChangeEvent(
                    ConnectEvent.SerivceSubscribeChangeEvent.Action.ADD)
            );
        }
        else{
            applicationBean.showToast(service_add_failed);
        }
    }

    /**
     * 取消订阅
     */
    @Background
    public void delSubscribe(ServiceSubscribeInfo info)
    {
        if (info == null) {
            return;
        }
        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        SubcriptionRequest request = new SubcriptionRequest();
        request.setAppKey(base_appkey);
        request.setSid(info.getServiceId());
        request.setUsername(getApplication().getUid());

        // On server failure the local row is kept and the failure toast is shown.
        BaseResult result = application.getServiceRestClient().delSubcription(sessionKey, request);
        if (mdRestErrorHandler.checkResult(result))
        {
            try{
                // A local delete error is only logged; the success toast and DELETE event still
                // follow, as the server already accepted the removal.
                serviceSubscribeDao.deleteForId(info.getServiceId());
            }catch (SQLException e){
                FxLog.e(e.getMessage());
            }

            applicationBean.showToast(service_delete_success);

            EventBus.getDefault().post(new ConnectEvent.
                    SerivceSubscribeChangeEvent(
                    ConnectEvent.SerivceSubscribeChangeEvent.Action.DELETE)
            );

        }else{
            applicationBean.showToast(service_delete_failed);
        }
    }


    /**
     * 清空聊天窗口内容
     */
    public void clearMessage(ServiceSubscribeInfo info)
    {
        // Runs on the caller's thread and touches only local messages for this service id; nothing
        // is sent to the server.
        if (info == null) {
            return;
        }
        try{
            serviceMessageDao.deleteForSid(info.getServiceId());
            EventBus.getDefault().post(new ConnectEvent.SerivceMessageChangeEvent());
        }catch (Exception e){
            FxLog.e(e.getMessage());
        }
    }


    /**
     * 获取信息,先找当前订阅号,再获取信息
     */
    public boolean fetchMessage(String sid)
    {
        // Returns false without any lookup when the user_service_receive setting is off or sid is
        // empty.
        if (configBean.getConfiguration().getBoolean("user_service_receive")
                && !TextUtils.isEmpty(sid)){
            // fetchSubscribe may return null, which the overload turns into false.
            ServiceSubscribeInfo info = fetchSubscribe(sid);
            return fetchMessage(info);
        }

        return false;
    }


    /**
     * Looks the service up locally first and asks the server only when it is not stored; a server
     * hit is stored with its letter key. Returns null when both fail, and a DAO error counts as
     * not found.
     */
    public ServiceSubscribeInfo fetchSubscribe(String sid){
        ServiceSubscribeInfo info = null;
        try{
            info = serviceSubscribeDao.queryForSid(sid);
        }
        catch (Exception e)
        {
            FxLog.e(e.getMessage());
        }

        if (info == null){
            String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
            ServiceResult result = application.getServiceRestClient().getServiceById(sessionKey, sid, base_appkey);
            if (mdRestErrorHandler.checkResult(result))
            {
                info = result.getContent();
                if (info != null) {
                    info.setLetter(PinyinHelper.convertToPinyinString(
                            info.getServiceName(),
                            "",
                            PinyinFormat.WITHOUT_TONE
                    ).toUpperCase());

                    try{
                        // An insert failure is logged and the server's object is still returned.
                        serviceSubscribeDao.insert(info);

                    }catch (Exception e){
                        FxLog.e(e.getMessage());
                    }
                }
            }
        }

        return info;
    }


    /**
     * Returns true when the server check passes with content and a result list, or when the cursor
     * is unchanged; false for null info, null result, failed check, missing content or missing
     * list.
     */
    public boolean fetchMessage(ServiceSubscribeInfo info)
    {
        if (info == null) {
            return false;
        }

        // Cursor sent to the server: stored 40 and a reply of 45 means new messages, a reply of 40
        // means nothing new.
        int oldLastId = info.getOldLastId();

        String  sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        ServicePushNeedConfimResult result = application.getServiceRestClient().getFetchNeedConfim(
                sessionKey,
                base_appkey,
                getApplication().getUid(),
                info.getServiceId(),
                DeviceInfoUtil.getDeviceId(context),
                oldLastId);

        // A null result returns here, before the logging call below uses toString.
        if (result == null){
            return false;
        }

        FxLog.i("fetchMessage result:" + result.toString());
        if (mdRestErrorHandler.checkResult(result))
        {
            if (result.getContent() == null) {
                return false;
            }
            // Unchanged cursor: no row update, no confirm, nothing stored, and true is returned.
            if (oldLastId == result.getContent().getOldLastId()) {
                return true;
            }

            //确认接受消息
            info.setOldLastId(result.getContent().getOldLastId());
            // The new cursor, newPhone flag and result size are saved on the row before the
            // confirm call and before any message is stored, so the next fetch starts from the new
            // cursor even if storing below fails.
            info.setNewPhone(result.getContent().isNewPhone());
            info.setResultSize(result.getContent().getResultSize());

            try{
                serviceSubscribeDao.getDao().update(info);
            }catch (SQLException e){
                e.printStackTrace();
            }

            // The confirm sends the previous cursor held in the local oldLastId and the new one
            // now on info; its result is only logged.
            BaseResult reBack = application.getServiceRestClient().confirm_has_received(
                    sessionKey,
                    base_appkey,
                    getApplication().getUid(),
                    info.getServiceId(),
                    DeviceInfoUtil.getDeviceId(context),
                    oldLastId,
                    info.getResultSize(),
                    info.isNewPhone(),
                    info.getOldLastId()
            );
            FxLog.i("fetchMessage reBack: " + reBack);

            //插入数据库
            GsonBuilder builder = new GsonBuilder();
            // Date pattern for date fields Gson maps into rich-text entries.
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
            Gson gson = builder.create();
            boolean hasNewMessage = false;
            // Reached after the cursor was saved and confirmed, so a missing list still leaves the
            // new cursor in place.
            if (result.getContent().getResult() == null){
                return false;
            }
            // Each item has its own try, so a malformed item is logged and skipped while the
            // others are kept.
            for (int i=0; i<result.getContent().getResult().size(); i++){
                try{
                    ServiceContentResult contentItem = result.getContent().getResult().get(i);
                    ServiceMessageInfo replyInfo = new ServiceMessageInfo();
                    replyInfo.setSubscribe(info);
                    replyInfo.setSend(false);
                    String type = contentItem.getType();
                    JsonElement resultJson = contentItem.getResult();
                    //解析富文本
                    List<ServiceRichTextInfo> richTextList = new ArrayList<>();
                    // text gives type 0 with the text field as content, news gives type 1 with one
                    // rich-text entry, mult gives type 2 from a JSON array; any other type string
                    // is stored without setting type or content and with no rich texts.
                    if (type.equals("text")){
                        replyInfo.setType(0);
                        replyInfo.setContent(((JsonObject)resultJson).get("text").getAsString());
                    }
                    else if (type.equals("news")){
                        replyInfo.setType(1);
                        replyInfo.setContent("");
                        ServiceRichTextInfo richTextInfo = gson.fromJson(resultJson, ServiceRichTextInfo.class);
                        richTextList.add(richTextInfo);
                    }
                    else if (type.equals("mult")){
                        replyInfo.setType(2);
                        replyInfo.setContent("");
                        richTextList = gson.fromJson(resultJson, new TypeToken<List<ServiceRichTextInfo>>() {}.getType());
                    }
                    //保存消息信息
                    replyInfo.setDao(serviceMessageDao.getDao());
                    // The message is created before its rich texts so they can reference it.
                    replyInfo.create();
                    //保存富文本信息
                    for (int k=0; k<richTextList.size(); k++){
                        ServiceRichTextInfo item = richTextList.get(k);
                        item.setMessage(replyInfo);
                        // Index is the 1-based list position: a mult reply of three entries gets
                        // 1, 2 and 3.
                        item.setIndex(k + 1);
                        item.setDao(serviceRichTextDao.getDao());
                        item.create();
                    }

                    // Set only after the message and all its rich texts were stored.
                    hasNewMessage = true;
                }catch (Exception e){
                    FxLog.e(e.getMessage());
                }
            }

            // The event needs at least one stored item, but true is returned either way.
            if (hasNewMessage){
                EventBus.getDefault().post(new ConnectEvent.SerivceMessageChangeEvent());
            }

            return true;
        }

        return false;
    }


    /**
     * Stores a message whose rich texts are already attached, in the shape fetchHistory builds,
     * marking it incoming and linking it to the given service. getRichTexts must not return null,
     * and a SQLException stops the loop, leaving rows already created in place.
     */
    public void saveMessage(ServiceMessageInfo replyInfo, ServiceSubscribeInfo info){
        replyInfo.setSubscribe(info);
        replyInfo.setSend(false);

        try {
            replyInfo.setDao(serviceMessageDao.getDao());
            replyInfo.create();

            List<ServiceRichTextInfo> richTextList = replyInfo.getRichTexts();
            for (int k=0; k<richTextList.size(); k++){
                ServiceRichTextInfo item = richTextList.get(k);
                item.setMessage(replyInfo);
                item.setIndex(k + 1);
                //保存富文本信息
                item.setDao(serviceRichTextDao.getDao());
                item.create();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取历史消息
     */
    public List<ServiceMessageInfo> fetchHistory(String sid, int page)
    {
        // Returns null for an empty sid, a failed check or null content; otherwise a list,
        // possibly missing items that failed to parse.
        if (TextUtils.isEmpty(sid))
        {return null;}

        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        ServicePushResult result = application.getServiceRestClient().getHistory(
                sessionKey,
                base_appkey,
                getApplication().getUid(),
                sid,
                page);
        List<ServiceMessageInfo> lists = new ArrayList<>();

        if (mdRestErrorHandler.checkResult(result))
        {
            if (result.getContent() == null){
                return null;
            }

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
            Gson gson = builder.create();

            // Same parsing as fetchMessage, but nothing is stored and messages are not linked to a
            // subscription.
            for (int i=0; i<result.getContent().size(); i++){
                try{
                    ServiceContentResult contentItem = result.getContent().get(i);
                    ServiceMessageInfo replyInfo = new ServiceMessageInfo();
                    replyInfo.setSend(false);
                    String type = contentItem.getType();
                    JsonElement resultJson = contentItem.getResult();
                    //解析富文本
                    List<ServiceRichTextInfo> richTextList = new ArrayList<>();
                    if (type.equals("text")){
                        replyInfo.setType(0);
                        replyInfo.setContent(((JsonObject)resultJson).get("text").getAsString());
                    }
                    else if (type.equals("news")){
                        replyInfo.setType(1);
                        replyInfo.setContent("");
                        ServiceRichTextInfo richTextInfo = gson.fromJson(resultJson, ServiceRichTextInfo.class);
                        richTextList.add(richTextInfo);
                    }
                    else if (type.equals("mult")){
                        replyInfo.setType(2);
                        replyInfo.setContent("");
                        richTextList = gson.fromJson(resultJson, new TypeToken<List<ServiceRichTextInfo>>() {}.getType());
                    }
                    // Entries get their message link and 1-based index but no DAO, so they stay in
                    // memory until saved elsewhere.
                    for (int k=0; k<richTextList.size(); k++){
                        ServiceRichTextInfo item = richTextList.get(k);
                        item.setMessage(replyInfo);
                        item.setIndex(k + 1);
                    }

                    replyInfo.setRichTexts(richTextList);
                    lists.add(replyInfo);
                }catch (Exception e){
                    FxLog.e(e.getMessage());
                }

            }
        }
        else
        {
            return null;
        }

        return lists;
    }


    /**
     * 发送消息给服务器端
     */
    @Background
    public void sendMessage(
            ServiceSubscribeInfo curSubscribeInfo,
            String keyword,
            boolean isMenu,
            SendMessageListener listener
    )
    {
        if (curSubscribeInfo == null || TextUtils.isEmpty(keyword))
        {
            return;
        }

        //如果需要在本地插入自己的发送数据
        if (!isMenu){
            // For typed input the user's text is stored as an outgoing text message and shown at
            // once through the listener before the server is asked; with isMenu true only the
            // reply appears.
            ServiceMessageInfo myInfo = new ServiceMessageInfo();
            myInfo.setSubscribe(curSubscribeInfo);
            myInfo.setContent(keyword);
            myInfo.setSend(true);
            myInfo.setType(0);
            //在数据库中插入消息信息
            try{
                myInfo.setDao(serviceMessageDao.getDao());
                myInfo.create();
                //更新会话界面中的消息(插入发送消息)
                if (listener != null){
                    listener.refreshMessageList(myInfo);
                }

            }catch (Exception e){
                FxLog.e(e.getMessage());
            }
        }

        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        // Its reply is parsed like fetched messages, with a fallback when there is no result.
        KeywordResult result = application.getServiceRestClient().matchKeyword(
                sessionKey, curSubscribeInfo.getServiceId(), keyword);

        if (mdRestErrorHandler.checkResult(result))
        {
            try{

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                Gson gson = builder.create();

                String type = result.getContent().getType();
                ServiceMessageInfo replyInfo = new ServiceMessageInfo();
                replyInfo.setSubscribe(curSubscribeInfo);
                replyInfo.setSend(false);
                //解析富文本
                ArrayList<ServiceRichTextInfo> richTextList = new ArrayList<>();
                //如果没有相应信息
                if (result.getContent().getResult() == null)
                {
                    // No result: the reply is stored as a text message holding the fixed fallback
                    // string.
                    replyInfo.setType(0);
                    replyInfo.setContent("亲，不明白你的意思哦！");
                    //在数据库中插入消息信息
                    replyInfo.setDao(serviceMessageDao.getDao());
                    replyInfo.create();
                }
                else{
                    JsonElement resultJson = result.getContent().getResult();

                    if (type.equals("text")){
                        replyInfo.setType(0);
                        replyInfo.setContent(((JsonObject)resultJson).get("text").getAsString());
                    }
                    else if (type.equals("news")){
                        replyInfo.setType(1);
                        replyInfo.setContent("");
                        ServiceRichTextInfo richTextInfo = gson.fromJson(resultJson, ServiceRichTextInfo.class);
                        richTextList.add(richTextInfo);
                    }
                    else if (type.equals("mult")){
                        replyInfo.setType(2);
                        replyInfo.setContent("");
                        richTextList = gson.fromJson(resultJson, new TypeToken<List<ServiceRichTextInfo>>() {}.getType());
                    }
                    //在数据库中插入消息信息
                    replyInfo.setDao(serviceMessageDao.getDao());
                    replyInfo.create();
                    //在数据库中插入富文本信息
                    for (int i=0; i<richTextList.size(); i++){
                        ServiceRichTextInfo item = richTextList.get(i);
                        item.setMessage(replyInfo);
                        item.setIndex(i + 1);
                        //保存富文本信息
                        item.setDao(serviceRichTextDao.getDao());
                        item.create();
                    }
                }

                //更新会话界面中的消息(插入接受消息)
                if (listener != null){
                    // The listener gets the reply only after parsing and storing succeed; a failed
                    // check stores and reports nothing.
                    listener.refreshMessageList(replyInfo);
                }

            }catch (Exception e){
                FxLog.e(e.getMessage());
            }

        }

    }

}
