package com.branoro.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.model.ModuleInfo;
import com.branoro.plugin.aidl.IMideaConnect;
import com.branoro.plugin.aidl.MessageInfo;
import com.branoro.tool.RemindHandler;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class IMideaConnectImpl extends IMideaConnect.Stub {

    @RootContext
    Context context;

    @App
    ConnectApplication application;

    @Bean
    ModuleDao moduleDao;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    AppBean appBean;

    @Bean
    RyXMPPBean xmppBean;

    @Bean
    RyConfigBean configBean;

    @Bean
    DiscussionBean discussionBean;

    RyConnection connection;
    RyMessageManager messageManager;
    RyChat chat;
    RyJidProperty property;

    @AfterInject
    protected void afterInject() {
        connection = xmppBean.provideConnection();
        messageManager = xmppBean.provideMessageManager();
        chat = xmppBean.provideChat();
        property = xmppBean.provideJidProperty();
    }

    @Override
    public MessageInfo[] getUnreadMessage(String jid)
            throws RemoteException {
        List<RyMessage> unreadLists = messageManager.getUnreadMessage(jid.toLowerCase());
        List<MessageInfo> lists = new ArrayList<>();
        Gson gson = new Gson();
        for (RyMessage message : unreadLists) {
            String json = gson.toJson(message.getExtra(), Map.class);
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setId(message.getId());
            messageInfo.setBody(message.getBody());
            messageInfo.setUid(XMPPUtils.parseName(message.getJid()));
            messageInfo.setRead(message.isRead());
            messageInfo.setExtra(json);
            lists.add(messageInfo);
        }
        return lists.toArray(new MessageInfo[] {});
    }

    @Override
    public MessageInfo[] getUnreadMessageForIdentifier(String identifier) throws RemoteException {
        List<MessageInfo> lists = new ArrayList<>();
        ModuleInfo info = appBean.getModuleByIdentifier(identifier);
        if ((info != null) && !TextUtils.isEmpty(info.getServiceNo())) {
            String domain = configBean.getConfiguration().getString("sys_domain");
            String jid = info.getServiceNo() + "@" + domain;
            List<RyMessage> unreadLists = messageManager.getUnreadMessage(jid.toLowerCase());
            Gson gson = new Gson();
            for (RyMessage message : unreadLists) {
                String json = gson.toJson(message.getExtra(), Map.class);
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setId(message.getId());
                messageInfo.setBody(message.getBody());
                messageInfo.setUid(XMPPUtils.parseName(message.getJid()));
                messageInfo.setRead(message.isRead());
                messageInfo.setExtra(json);
                lists.add(messageInfo);
            }
        }
        return lists.toArray(new MessageInfo[] {});
    }

    @Override
    public void readMessage(String jid) {
        messageManager.read(jid, true);
    }

    @Override
    public void readMessageForIdentifier(String identifier) throws RemoteException {
        ModuleInfo info = appBean.getModuleByIdentifier(identifier);
        if ((info != null) && !TextUtils.isEmpty(info.getServiceNo())) {
            String domain = configBean.getConfiguration().getString("sys_domain");
            String jid = info.getServiceNo() + "@" + domain;
            messageManager.read(jid.toLowerCase(), true);

            Intent intent = new Intent(info.getIdentifier());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void readMessageForMsgId(long id) throws RemoteException {
        messageManager.read(id, true);
    }

    @Override
    public void chat(String jid, String content, String extra) {
        Gson gson = new Gson();
        Map<String, String> ext = gson.fromJson(extra, Map.class);

        try {
            RyJidProperty.Type objectType = property.getType(jid);
            if (objectType == RyJidProperty.Type.contact) {
                chat.chat(jid, getInputBody(content), false, ext);
            } else if (objectType == RyJidProperty.Type.groupchat || objectType == RyJidProperty.Type.discuss) {
                chat.groupChat(jid, getInputBody(content), ext);
            }
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getJid() {
        return connection.getJid();
    }

    private Collection<RyChat.RichObject> getInputBody(String content) {
        List<RyChat.RichObject> bodies = new ArrayList<>();
        RemindHandler.RemindDynamicDrawableSpan[] spans;
        int start;
        int end;

        int startIndex = 0;
        Editable body = new Editable.Factory().newEditable(content);
        if (body != null) {
            spans = body.getSpans(0, body.length(), RemindHandler.RemindDynamicDrawableSpan.class);
            if (spans.length == 0) {
                bodies.add(new RyChat.RichText(body.toString()));
            } else {
                for (RemindHandler.RemindDynamicDrawableSpan span : spans) {
                    start = body.getSpanStart(span);
                    end = body.getSpanEnd(span);

                    bodies.add(new RyChat.RichText(body.subSequence(startIndex, start).toString()));
                    bodies.add(new RyChat.RichRemind(span.getNickname(), span.getJid()));

                    startIndex = end;
                }

                bodies.add(new RyChat.RichText(body.subSequence(startIndex, body.length()).toString()));
            }
        } else {
            bodies.add(new RyChat.RichText(""));
        }
        return bodies;
    }

    @Override
    public void getCallState(String state) throws RemoteException {
        if(state.equals("1")) {
            application.setCallState(1);
        } else {
            application.setCallState(0);
        }
    }

    @Override
    public String getNickName(String jid) throws RemoteException {
        return property.getNickName(jid);
    }

    @Override
    public String createDiscussion(String jidList, String params) throws RemoteException {
        String[] jids = jidList.split(",");
        return createDeptDiscussionRoom(jids, params);
    }

    public String createDeptDiscussionRoom(String[] jids, String subject) {
        String ret = discussionBean.createDiscussionChat(jids, subject);
        if (TextUtils.isEmpty(ret)) {
            ret = null;
        } else {
            applicationBean.showToast(String.format(context.getString(R.string.discuss_create_success), subject));
        }

        return ret;
    }

}
