/*
 * Turns incoming chat messages and group-chat invites into one status-bar notification, with
 * optional sound and vibration. EventBus delivers events to the onEvent methods, which classify
 * the sender jid and put a NoticeObject into the single slot of MyTask. A Timer empties that slot
 * every 2000 ms, so only the newest event since the last tick is shown. notifyEvent skips the jid
 * held in tokenJid, and showNotification picks the tap intent, counts unread notifications and
 * posts under one id, so a new notification replaces the previous one. afterInject starts the
 * timer, EventBus registration and sound; release stops them.
 */
package com.branoro.bean;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.ServiceNoDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.model.ServiceNoInfo;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.lannonix.unicorn.tools.VersionUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Singleton scope means one timer, one sound pool and one EventBus registration for the process.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NotificationCenter extends BaseBean {

    @Bean
    ServiceNoBean serviceNoBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ModuleDao moduleDao;

    @Bean
    ServiceNoDao serviceNoDao;

    RyJidProperty property;

    @SystemService
    Vibrator vibrator;

    /**
     * Count of notifications shown since it was last set through setUnreadNotification; every read
     * and write holds this object's monitor.
     */
    private int unreadNotification = 0;

    /**
     * Derived from the package name's hash, so every notify call uses the same id and the manager
     * replaces the old notification instead of stacking a new one.
     */
    private int notificationId;

    @Bean
    RyXMPPBean xmppBean;
    @Bean
    SettingBean mSettingBean;

    private SoundPool mSoundPool;
    private int soundID = 1;
    @Bean
    ServiceNoBean mServiceNoBean;

    /**
     * Synchronized with the increment in showNotification, so a reset and an increment cannot
     * interleave.
     */
    public synchronized void setUnreadNotification(int unreadNotification) {
        this.unreadNotification = unreadNotification;
    }

    public synchronized int getUnreadNotification() {
        return unreadNotification;
    }

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        // This needs xmppBean, which is already injected when afterInject runs.
        property = xmppBean.provideJidProperty();
        this.notificationId = context.getPackageName().hashCode();
        EventBus.getDefault().register(this);

        // Zero delay and a 2000 ms period; the task runs on the Timer's own thread, so notifyEvent
        // and showNotification run off the main thread.
        timer = new Timer();
        task = new MyTask();
        timer.schedule(task, 0L, 2000L);
        // With a limit of one stream, at most one notification sound plays at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.load(context, com.branoro.core.R.raw.ring, 1);
    }

    /**
     * Timer.cancel cannot be undone, so after release no queued event is shown again unless
     * afterInject runs once more.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        mSoundPool.release();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void vibrate() {
        // Before Honeycomb there is no way to ask for a vibrator, so vibration is always attempted
        // there.
        if (VersionUtils.hasHoneycomb() && !vibrator.hasVibrator()) {
            return;
        }
        vibrator.vibrate(500);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Bitmap getNotificationLargerIcon() {
        // The dimensions are cut to whole pixels; for example, 64.7 becomes 64.
        int height = (int) context.getResources().getDimension(com.branoro.core.R.dimen.notification_large_icon_height);
        int width = (int) context.getResources().getDimension(com.branoro.core.R.dimen.notification_large_icon_width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(com.branoro.connect.R.drawable.ic_launcher);
        } else {
            context.getResources().getDrawable(com.branoro.connect.R.drawable.ic_launcher);
        }
        // loadImageSync blocks the timer thread until the bitmap is decoded at the requested size.
        return applicationBean.getImageLoader()
                .loadImageSync("drawable://2130839021", new ImageSize(width, height));
    }

    public void showNotification(NoticeObject obj) {
        Intent notifyIntent = null;
        String title = null;
        // The message type picks the screen the notification opens; only SERVICE also sets a title
        // of its own.
        switch (obj.getType()) {
            case INVITE:
                notifyIntent = ConnectIntentBuilder.buildInviteList();
                break;
            case CHAT:
                notifyIntent = ConnectIntentBuilder.buildChat(obj.getEventJid());
                break;
            case NOTICE:
                notifyIntent = ConnectIntentBuilder.buildNoticeActivity(obj.getEventJid());
                break;
            case SER_NO:
                notifyIntent = ConnectIntentBuilder.buildServiceChat(obj.getEventJid());
                break;
            case SERVICE:
                try {
                    // The jid's local part is upper-cased before the lookup; if a SQLException is
                    // thrown, the notification is dropped with no sound and the unread count is
                    // not raised.
                    ModuleInfo module = moduleDao.queryByServiceNo(XMPPUtils.parseName(obj.getEventJid()).toUpperCase());
                    ServiceNoInfo info = serviceNoDao.queryByGroupId(module.getGroupId());
                    title = mServiceNoBean.getServiceNoName(info);
                    // The assistant group module opens its native module screen, and that
                    // conversation is marked read in the background.
                    if (TextUtils.equals(module.getIdentifier(), "com.branoro.group.assistant")) {
                        String identifier = "com.branoro.assistant";
                        notifyIntent = ModuleNativeActivity_.intent(context).identifier(identifier).get();
                        readNativeMessage(obj.getEventJid());
                    } else {
                        notifyIntent = ConnectIntentBuilder.buildMessageList(obj.getEventJid(), title);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            default:
                notifyIntent = ConnectIntentBuilder.buildMain(null);
                break;
        }
        // Sound and vibration are decided before the counter changes, once for each notification
        // that reaches this point.
        showVoiceOrVibrate(obj.getEventJid());
        final int unread;
        synchronized (this) {
            // The increment and its read share one lock, and the local copy keeps the title
            // consistent even if another thread changes the counter.
            unread = ++unreadNotification;
        }
        // From the second unread notification on, the count replaces any service title; for
        // example, unread 3 is formatted into you_got_unread_message. At 1, a service title is
        // kept, and the sender's nickname is used only when no title is set.
        if (unread > 1) {
            title = String.format(context.getString(com.branoro.core.R.string.you_got_unread_message), unread);
        } else if (TextUtils.isEmpty(title)) {
            title = property.getNickName(obj.getEventJid());
        }
        String content;
        // A contact shows only the body; any other jid type gets the sender nickname from the
        // resource as a prefix, so nickname N and body hi give N:hi. When showing content is
        // turned off, a fixed string hides the text.
        if (mSettingBean.isMessageShowContentEnable()) {
            if (property.getType(obj.getEventJid()) == RyJidProperty.Type.contact) {
                content = obj.getEventBody();
            } else {
                content = String.format("%s:%s", property.getNickName(obj.getEventResource()), obj.getEventBody());
            }
        } else {
            content = context.getString(com.branoro.core.R.string.you_has_map_new_msg);
        }
        // These extras tell the opened activity which jid to show and that it was started from a
        // notification.
        notifyIntent.putExtra("jid", obj.getEventJid());
        notifyIntent.putExtra("isFromNotify", true);

        // NEW_TASK is needed because the activity is started from a non-Activity context.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT, an earlier matching PendingIntent is reused
        // and its extras are replaced by this intent's.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(com.branoro.connect.R.drawable.ic_launcher)
                        .setLargeIcon(getNotificationLargerIcon())
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setTicker(content);

        mBuilder.setContentIntent(notifyPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Through the subclass override this runs on BackgroundExecutor, so showNotification does not
     * wait for the read call.
     */
    @Background
    void readNativeMessage(String jid) {
        xmppBean.provideMessageManager().read(jid, true);
    }

    /**
     * A failure while playing is only logged, so a sound problem never stops the notification.
     */
    public void playNotification() {
        try {
            mSoundPool.play(soundID, 1.0F, 1.0F, 1, 0, 1.0F);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    enum RecieverType {
        INVITE,
        CHAT,
        SERVICE,
        NOTICE,
        SER_NO
    }

    /**
     * Holds the values of one event from the moment onEvent receives it until the timer tick that
     * shows it.
     */
    class NoticeObject {
        private String eventJid;
        private String eventBody;
        private String eventResource;
        private RecieverType type;

        NoticeObject(String eventJid, String eventBody, String eventResource, RecieverType type) {
            this.eventJid = eventJid;
            this.eventBody = eventBody;
            this.eventResource = eventResource;
            this.type = type;
        }

        public String getEventJid() {
            return eventJid;
        }

        public String getEventBody() {
            return eventBody;
        }

        public String getEventResource() {
            return eventResource;
        }

        public RecieverType getType() {
            return type;
        }
    }

    /**
     * A one-item mailbox guarded by the task's own monitor; setEvent overwrites, so an event not
     * yet taken is lost if another arrives within the same 2000 ms period.
     */
    class MyTask extends TimerTask {

        private NoticeObject noticeObject;

        @Override
        public void run() {
            // The slot is cleared when taken, so each event is shown at most once.
            NoticeObject current;
            synchronized (this) {
                current = noticeObject;
                noticeObject = null;
            }
            if (current != null) {
                notifyEvent(current);
            }
        }

        /**
         * Reads the slot without clearing it, unlike run.
         */
        public synchronized NoticeObject getEvent() {
            return noticeObject;
        }

        public synchronized void setEvent(NoticeObject noticeObject) {
            this.noticeObject = noticeObject;
        }
    }

    private MyTask task;
    Timer timer;

    /**
     * Jid whose events raise no notification, checked in notifyEvent; it is read and written
     * without synchronization.
     */
    private String tokenJid;

    public String getTokenJid() {
        return tokenJid;
    }

    public void setTokenJid(String tokenJid) {
        this.tokenJid = tokenJid;
    }

    /**
     * The type defaults to CHAT. Jids that pass startWithSerNoPrefix return at once, notice and
     * system-notice jids become NOTICE, and a service-number prefix gives SERVICE. A null message
     * queues nothing.
     */
    public void onEvent(RyMessageManager.RyEventMessageReceived event) {
        RecieverType type = RecieverType.CHAT;
        String jid = event.getJid();
        if (mServiceNoBean.startWithSerNoPrefix(jid)) {
            return;
        } else {
            if (mServiceNoBean.isNoticeByJid(jid)) {
                type = RecieverType.NOTICE;
            } else if (mServiceNoBean.isSystemNoticeByJid(jid)) {
                type = RecieverType.NOTICE;
            } else {
                if (mServiceNoBean.startWithServiceNoPrefix(jid)) {
                    type = RecieverType.SERVICE;
                } else if (mServiceNoBean.startWithSerNoPrefix(jid)) {
                    type = RecieverType.SER_NO;
                }
            }
            RyMessage message = event.getMessage();
            if (message != null) {
                Map<String, String> extras = message.getExtra();
                String actionType = "actionType";
                if (extras != null) {
                    if (extras.containsKey(actionType)) {
                        if ("4".equals(extras.get(actionType))) {
                            // messages with action type 4 raise no notification
                            return;
                        }
                    }
                }
                NoticeObject object = new NoticeObject(jid, message.getBody(), event.getResource(), type);
                task.setEvent(object);
            }
        }
    }

    /**
     * Only group-chat invites are queued; the body and the resource hold localized labels instead
     * of a message and a sender jid.
     */
    public void onEvent(RyInviteManager.RyEventInviteNew event) {

        RyInvite invite = event.getInvite();
        RyInvite.Type inviteType = invite.getType();
        if (inviteType == RyInvite.Type.groupChat) {
            NoticeObject object = new NoticeObject(String.valueOf(event.getInvite().getJid()),
                    context.getString(com.branoro.core.R.string.msg_remind_recieve_group_invite),
                    context.getString(com.branoro.core.R.string.group_chat_invite),
                    RecieverType.INVITE);
            task.setEvent(object);
        }
    }

    /**
     * The checks run in order: notifications on, anti-harassment off, jid not in the disturb set.
     * Any failed check silences both sound and vibration, but the notification is still posted;
     * after that, ring and vibrate are each applied if enabled.
     */
    void showVoiceOrVibrate(final String eventJid) {
        boolean isNMsgEnabled = mSettingBean.isNotifyMessageEnable();
        if (!isNMsgEnabled) {
            return;
        }
        boolean isDisturb = mSettingBean.isMessageAntiHarassmentEnable();
        if (isDisturb) {
            return;
        }
        Set<String> disturbSets = mSettingBean.getDisturbSet();
        if (disturbSets.contains(eventJid)) {
            return;
        }
        boolean enableRing = mSettingBean.isMessageVoiceEnable();
        boolean enableVibrate = mSettingBean.isMessageVibrateEnable();
        if (enableRing) {
            playNotification();
        }
        if (enableVibrate) {
            vibrate();
        }
    }

    void notifyEvent(NoticeObject noticeObject) {
        // An event whose jid matches tokenJid is dropped, with no notification and no change to
        // the counter.
        if (!XMPPUtils.sameJid(noticeObject.getEventJid(), getTokenJid(), false)) {
            showNotification(noticeObject);
        }
    }
}
