/*
 * Wires the XMPP managers from RyXMPPBean into one shared bean and sets up the global Universal
 * Image Loader with a downloader that holds those managers. It then reacts to EventBus events. A
 * connection becoming connected refreshes the user's vCards and organization and attaches roaming
 * messages. A head-image change evicts cached avatars. New roster invites are accepted or rejected
 * by a stored setting. Received messages may broadcast a module intent or open UnPackActivity_.
 * The avatar, blurred-background and coworker-thumbnail helpers all draw through the same loader.
 * afterInject must have run first, because every manager field is null until then.
 */
package com.branoro.bean;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.tool.RoundedGrayBitmapDisplayer;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.core.R;
import com.branoro.helper.RooyeeImageDownloader;
import com.branoro.luckymoney.activity.UnPackActivity_;
import com.branoro.luckymoney.model.LMType;
import com.branoro.model.ModuleInfo;
import com.branoro.model.SmileyAddPackage;
import com.branoro.tool.AvatarUtil;
import com.branoro.tool.FastBlur;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * One instance per application, so the EventBus registration and the loader setup in afterInject
 * happen once per process unless afterInject is run again.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ConnectApplicationBean extends ApplicationBean {

    /**
     * Created in afterInject and handed to the image loader configuration; every image the loader
     * fetches goes through it.
     */
    RooyeeImageDownloader imageDownloader;
    SmileyAddPackage smileyAddPackage;

    @Bean
    AppBean appBean;

    @Bean
    ServiceNoBean serviceNoBean;

    @Bean
    RyXMPPBean xmppBean;

    @Bean
    RyConfigBean configBean;

    @Bean
	PluginBean pluginBean;

    /**
     * Each of these managers is assigned in afterInject from xmppBean and stays null before that
     * call.
     */
    RyVCardManager vCardManager;
    RyJidProperty property;
    RyPresenceManager presenceManager;
    RyOrganization organization;
    RyFeatureManager featureManager;
    RyDiscussionManager discussionManager;
    RyFileSessionManager fileSessionManager;
    RyMessageRoamingManager messageRoamingManager;
    RyMessageManager messageManager;
    RyChat chat;
    RyConnection connection;
    RyGroupChatManager groupChatManager;
    RyInviteManager inviteManager;
    RyCoworkersManager coworkersManager;

    @Override
    @AfterInject
    protected void afterInject() {
        // The superclass runs first; context and directory, used below, are inherited fields.
        super.afterInject();
        // Registering an already registered subscriber makes EventBus throw, so any earlier
        // registration is dropped first. Sticky registration also delivers the last sticky event
        // of each handled type at once, such as a connection state posted before this bean
        // existed.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().registerSticky(this);

        connection = xmppBean.provideConnection();
        presenceManager = xmppBean.providePresenceManager();
        property = xmppBean.provideJidProperty();
        vCardManager = xmppBean.provideVCardManager();
        inviteManager = xmppBean.provideInviteManager();
        organization = xmppBean.provideOrganization();
        featureManager = xmppBean.provideFeatureManager();
        groupChatManager = xmppBean.provideGroupChatManager();
        discussionManager = xmppBean.provideDiscussionManager();
        fileSessionManager = xmppBean.provideFileSessionManager();
        messageRoamingManager = xmppBean.provideMessageRoamingManager();
        chat = xmppBean.provideChat();
        coworkersManager = xmppBean.providerCoworkersManager();
        messageManager = xmppBean.provideMessageManager();

        this.smileyAddPackage = new SmileyAddPackage(context);

        // The downloader gets the connection and the file, chat, smiley, vCard and property
        // managers, so URIs built by RyUriUtils can be resolved by it.
        imageDownloader = new RooyeeImageDownloader(context, connection, fileSessionManager, chat, smileyAddPackage, vCardManager, property);
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // Three low-priority loader threads with LIFO order mean the most recently requested
        // images, for example the rows just scrolled into view, are fetched before older requests.
        builder.threadPoolSize(3);
        builder.threadPriority(Thread.MIN_PRIORITY + 2);

        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        // The inherited directory's cache folder is preferred; the app's own cache folder is the
        // fallback when that is null.
        if (directory.getCacheDir() != null) {
            builder.diskCache(new UnlimitedDiskCache(directory.getCacheDir()));
        } else {
            builder.diskCache(new UnlimitedDiskCache(context.getCacheDir()));
        }

        // One eighth of the heap limit goes to the LRU memory cache; with a 256 MB limit that is
        // 32 MB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
        builder.memoryCache(new LRULimitedMemoryCache(maxMemory));
        builder.diskCacheSize(100 * 1024 * 1024);
        builder.diskCacheFileCount(1000);
        builder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        builder.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        // The false argument turns off the decoder's detailed logging.
        builder.imageDecoder(new BaseImageDecoder(false));
        builder.imageDownloader(imageDownloader);

        // ImageLoader.init on an already initialised loader keeps the old configuration, so it is
        // destroyed first to make this configuration take effect.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }

        imageLoader.init(builder.build());
    }

    /**
     * Always the global loader configured in afterInject, not a private instance.
     */
    @Override
    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Only stops event delivery; running afterInject again registers the bean anew.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread from the connection-state handler. setOrgLan sets the language
     * synchronously before the vCard and organization refreshes are queued on the serial "connect"
     * executor, where they run one after another. The roaming attach runs on its own background
     * task, and the plugin bean gets the connection's service name right away.
     */
    public void afterConnected() {
        setOrgLan();

        refreshVCard();
        refreshOrganization();
        dealRoamingMessage();
		
		pluginBean.setServiceName(connection.getServiceName());
    }

    public void afterDisconnected() {
    }

    @Background
    public void dealRoamingMessage() {
        try {

            // Roaming contacts are attached only when the server supports roaming and the user has
            // it switched on; an XMPP error is just logged.
            if (featureManager.supportMessageRoaming() && messageRoamingManager.isMessageRoamingOpen()) {
                messageRoamingManager.attachRecentContacts();
            }
        } catch (RyXMPPException e) {
            FxLog.e(e.getMessage());
        }
    }

    @Background(serial = "connect")
    public void refreshVCard() {
        // Nothing is loaded while the connection has no JID, for example before login completes.
        String jid = connection.getJid();
        if (!TextUtils.isEmpty(jid)) {
            RyVCard myInfo = vCardManager.getVCard(jid);
            if (myInfo != null) {
                try {
                    // The personal card and the organisation card are loaded in separate try
                    // blocks, so a failure on one still lets the other load.
                    myInfo.load();
                } catch (RyXMPPException e) {
                    FxLog.e(e.getMessage());
                }
            }
            // the own organisation card too: calls (CallBean) send its department path
            try {
                vCardManager.getOrgVCard(jid).load();
            } catch (RyXMPPException e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    @Background(serial = "connect")
    void refreshGroup() {
        try {
            groupChatManager.refresh(featureManager.getGroupChat());
        } catch (RyXMPPException e) {
            FxLog.e(e.getMessage());
        }
    }

    @Background(serial = "connect")
    void refreshDiscuss() {
        try {
            discussionManager.refresh(featureManager.getDiscussion());
        } catch (RyXMPPException e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * The organization is updated only while the signed-in user's first-run flag is set.
     */
    @Background(serial = "connect")
    public void refreshOrganization() {
        // The flag is cleared whether or not the update throws, so this method tries the update at
        // most once per flag; changeImLanguage can still update later.
        boolean frist = configBean.getConfiguration().getBoolean("user_frist_organization");
        if (frist) {
            try {
                organization.update(false);
            } catch (RyXMPPException e) {
                FxLog.e(e.getMessage());
            }

            final RyConfiguration.Editor editor = configBean.getConfiguration().edit();
            editor.putBoolean("user_frist_organization", false);
            editor.apply();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void getResourceImage(long resourceId) {
        getImageLoader().loadImageSync("drawable://" + resourceId);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void loadResourceImage(ImageView imageView, long resourceId) {
        getImageLoader().displayImage("drawable://" + resourceId, imageView);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void loadResourceImage(ImageView imageView, long resourceId, DisplayImageOptions options) {
        getImageLoader().displayImage("drawable://" + resourceId, imageView, options);
    }

    @Background(serial = "loadImage")
    public void loadHeadImage(ImageView imageView, String jid) {
        boolean showOnline = false;

        showOnline = presenceManager.isOnline(jid);

        loadHeadImage(imageView, jid, showOnline);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void loadHeadImage(ImageView imageView, String jid, boolean showOnline) {
        // A null view or an empty JID returns without touching the view.
        if (imageView == null || TextUtils.isEmpty(jid)) {
            return;
        }

        final RyJidProperty.Type type = property.getType(jid);
        // Group chats and discussions have no presence, so showOnline is forced true and the
        // displayer always receives true for them.
        if (type == RyJidProperty.Type.groupchat || type == RyJidProperty.Type.discuss) {
            showOnline = true;
        }

        // A bitmap generated from the nickname serves as the loading, empty-URI and failure image,
        // so the view never shows a blank while the real avatar loads.
        Drawable loadimg = new BitmapDrawable(AvatarUtil.generateBitmap(property.getNickName(jid), context));
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        if (loadimg != null) {
            builder.showImageOnLoading(loadimg);
            builder.showImageForEmptyUri(loadimg);
            builder.showImageOnFail(loadimg);
        } else {
            builder.showImageOnLoading(R.drawable.default_head);
            builder.showImageForEmptyUri(R.drawable.default_head);
            builder.showImageOnFail(R.drawable.default_head);
        }

        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // The corner radius is half the view width, for example 60 for a 120 px view. Before
        // layout the width is 0, so a radius of 100 dp converted to pixels is used instead.
        if (imageView.getWidth() > 0) {
            builder.displayer(new RoundedGrayBitmapDisplayer(imageView.getWidth() / 2, showOnline));
        } else {
            builder.displayer(new RoundedGrayBitmapDisplayer(ScreenUtil.dip2px(context, 100), showOnline));
        }

        // Only contacts fetch a per-JID avatar through the vCard URI; discussions, group chats and
        // all other types show fixed app resources with the same options.
        switch (type) {
            case contact: {
                String url = RyUriUtils.buildVCardUri(jid);
                getImageLoader().displayImage(url, imageView, builder.build());
            }
            break;
            case discuss:
                loadResourceImage(imageView, 2130838942L, builder.build());
                break;
            case groupchat:
                loadResourceImage(imageView, 2130838990L, builder.build());
                break;
            default:
                loadResourceImage(imageView, 2130839163L, builder.build());
                break;
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void loadHeadImageBackground(final ImageView imageView, String jid) {
        // A null view or an empty JID returns without loading anything.
        if (imageView == null || TextUtils.isEmpty(jid)) {
            return;
        }
        //set default icon
        Drawable loadimg = new BitmapDrawable(AvatarUtil.generateBitmap(property.getNickName(jid), context, false));
        // The nickname bitmap is blurred with radius 5 and shown at once as the placeholder. The
        // real avatar replaces it only if loading succeeds; the failure and cancel callbacks leave
        // the placeholder in place.
        FastBlur blur = new FastBlur();
        Bitmap bitmap =  blur.doBlur(((BitmapDrawable)loadimg).getBitmap(), 5, false);
        imageView.setImageBitmap(bitmap);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        // EXACTLY decodes to the target size, and the result is blurred again in onLoadingComplete
        // before it is set on the view.
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        final String url = RyUriUtils.buildVCardUri(jid);
        getImageLoader().loadImage(url, builder.build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                FastBlur blur = new FastBlur();
                Bitmap bitmap =  blur.doBlur(loadedImage, 5, false);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // When a contact's head image changes, its vCard URL is removed from both the disk and the
        // memory cache, so the next load fetches the new image.
        if (event.isHeadImageChanged()) {
            String jid = event.getJid();
            String url = RyUriUtils.buildVCardUri(jid);

            getImageLoader().getDiskCache().remove(url);
            MemoryCacheUtils.removeFromCache(url, getImageLoader().getMemoryCache());
        }
    }

    /**
     * Runs on a background thread. Only roster invites are handled: setting 1 accepts, 2 rejects,
     * and any other value leaves the invite pending. XMPP errors are ignored.
     */
    public void onEventBackgroundThread(RyInviteManager.RyEventInviteNew event) {
        RyInvite invite = inviteManager.getInvite(event.getInviteId());
        if (invite != null && invite.getType() == RyInvite.Type.roster) {
            if (configBean.getConfiguration().getInt("user_roster_invite_handle") == 1) // 自动同意
            {
                try {
                    invite.accept(false);
                } catch (RyXMPPException e) {
                }
            } else if (configBean.getConfiguration().getInt("user_roster_invite_handle") == 2) // 自动忽略
            {
                try {
                    invite.reject();
                } catch (RyXMPPException e) {
                }
            }

        }
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageReceived event) {
        String jid = event.getMessage().getJid();
        // For service-number JIDs the name part from XMPPUtils.parseName is upper-cased, for
        // example "abc" becomes "ABC". It is looked up as a module, and that module's identifier
        // is broadcast as an intent action.
        if (serviceNoBean.isServiceNoByJid(jid)) {
            String identifier = XMPPUtils.parseName(jid).toUpperCase();
            ModuleInfo info = appBean.getModuleByServiceNo(identifier);
            if (info != null) {
                Intent intent = new Intent(info.getIdentifier());
                context.sendBroadcast(intent);
            }
        }

        try {
            // Automatic opening needs both a signed-in user JID and the "user_auto_repack"
            // setting; only messages whose extras carry actionType "2" qualify.
            if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid()) && configBean.getConfiguration().getBoolean("user_auto_repack")) {
                final RyMessage message = messageManager.getMessage(event.getMessageId());
                if (message != null) {
                    final Map<String, String> extras = message.getExtra();

                    if (extras != null && extras.containsKey("actionType") && extras.get("actionType").equals("2")) {
                        // A random delay of 0 to 999 ms is drawn. Because this handler runs on the
                        // main thread, the new Handler posts the runnable back to the main looper.
                        Random random = new Random(System.currentTimeMillis());
                        int time = random.nextInt(1000);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                String sendJid = extras.get("jid");
                                // The extras' "type", "rid" and "sendRecordId" are parsed with
                                // Integer.valueOf; a missing or non-numeric value throws and is
                                // caught and logged below.
                                LMType type = LMType.getLmType(Integer.valueOf(extras.get("type")));

                                // Direct types and items sent by the signed-in user are skipped;
                                // otherwise UnPackActivity_ starts in a new task, since the
                                // context may not be an activity.
                                if (type != LMType.Direct && !XMPPUtils.sameJid(sendJid, connection.getJid(), false)) {
                                    UnPackActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).fromJid(message.getJid()).jid(sendJid).rid(Integer.valueOf(extras.get("rid")))
                                            .type(type).message(extras.get("message")).sendRecordId(Integer.valueOf(extras.get("sendRecordId"))).auto(true).start();
                                }
                                } catch (Exception e) {
                                    FxLog.e(e.getMessage());
                                }

                            }
                        }, time);
                    }
                }

            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Only the disconnected and connected states are handled; any other state is ignored.
        switch (event.getState()) {

            case disconnected: {
                afterDisconnected();
            }
            break;

            case connected: {
                afterConnected();
            }
            break;
        }
    }

    public void onEventMainThread(MdEvent.LanguageChangedEvent event) {
        // A language change re-sends the language and refreshes the organization on the "connect"
        // queue.
        changeImLanguage();
    }

    void setOrgLan() {
        // Only English maps to "en"; every other locale sends an empty string to the connection.
        String curLan = SystemUtil.getCurrentLocale(context).getLanguage();
        if (curLan.equals(Locale.ENGLISH.getLanguage())) {
            connection.setLanguege("en");
        } else {
            connection.setLanguege("");
        }
    }

    @Background(serial = "connect")
    void changeImLanguage() {
        setOrgLan();

        // The update is skipped while one is already running, so a language change during a
        // refresh does not start a second one.
        if (!organization.isUpdating()) {
            try {
                organization.update(false);
            } catch (RyXMPPException e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    public void loadCoworkerImage(final ImageView image_one, String thumbnailUri) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        // NONE decodes the image at full size; small then limits its longer side.
        builder.imageScaleType(ImageScaleType.NONE);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        DisplayImageOptions options = builder.build();
        getImageLoader().loadImage(thumbnailUri, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Bitmap bitmap = small(loadedImage);
                image_one.setImageBitmap(bitmap);
            }

            private Bitmap small(Bitmap bitmap) {
                // The longer side is scaled down to the chat_image_max_size dimension. With a 200
                // px limit, an 800x400 bitmap gets scale 0.25 and becomes 200x100. A bitmap whose
                // longer side is under the limit is returned unchanged, and one exactly at the
                // limit is copied at scale 1.
                int imageMaxSize = Math.round(context.getResources().getDimension(com.branoro.connect.R.dimen.chat_image_max_size));
                int bitmapMaxSize = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
                if (bitmapMaxSize >= imageMaxSize) {
                    // shrink so that the longer side fits the maximum size
                    float scale = (float) imageMaxSize / bitmapMaxSize;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return resizeBmp;
                }
                return bitmap;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        });
    }
    /********************** Inner Class **************************/

    class ActionBarViewAware implements ImageAware {

        /**
         * The loader sees an ActionBar as an image target, so a loaded image becomes the bar's
         * icon.
         */
        private ActionBar actionBar;

        ActionBarViewAware(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        @Override
        public int getWidth() {
            return 48;
        }

        @Override
        public int getHeight() {
            return 48;
        }

        @Override
        public ViewScaleType getScaleType() {
            return ViewScaleType.FIT_INSIDE;
        }

        @Override
        public View getWrappedView() {
            return null;
        }

        @Override
        public boolean isCollected() {
            return false;
        }

        @Override
        public int getId() {
            return actionBar.hashCode();
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            actionBar.setIcon(drawable);
            return true;
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            // The outer bean's context resources are used so the bitmap drawable gets the device
            // density.
            actionBar.setIcon(new BitmapDrawable(context.getResources(), bitmap));
            return true;
        }
    }
}
