/*
 * Shows the signed-in user's own page: nick name, presence status as signature, head image, a sex
 * icon from the vCard, and counters for to-do, email, task, schedule and cloud quota. Each click
 * opens the matching screen. afterViews fills the header from cached data and starts loadVCard,
 * which loads the vCard in the background and then has refreshView set the sex icon. Each onResume
 * fetches the counters over REST in the background, writes them into the count views and reposts
 * the result on EventBus. The event handlers rerun afterViews when the user's own presence or
 * properties change, reload the head image on connection changes, and show quota usage from cloud
 * user info events.
 */
package com.branoro.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.drasalio.android.utils.FileUtils;

import com.branoro.ConnectApplication;
import com.branoro.activity.MyInfoActivity_;
import com.branoro.activity.MyQrCodeActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.activity.SignatureActivity_;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.user.UserInfo;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.PersonCountResult;
import com.branoro.wallet.activity.WalletActivity_;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_mc_me)
public class MeFragment extends MdBaseFragment {

    @ViewById
    ImageView nav_head_img;

    @ViewById
    TextView nav_name;

    @ViewById
    ImageView nav_sex;

    @ViewById
    EmojiconTextView nav_signature;

    @ViewById
    TextView mc_agency_count;

    @ViewById
    TextView mc_task_count;

    @ViewById
    TextView mc_schedule_count;

    @ViewById
    TextView mc_email_count;

    @ViewById
    TextView mc_file_count;

    @ViewById
    ScrollView scroll_view;

    @StringRes
    String base_appkey;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    AppBean appBean;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @App
    ConnectApplication application;

    /**
     * The bare jid of the current connection, set in afterViews and used by loadVCard, refreshView
     * and the connection-state handler.
     */
    String jid;

    @AfterViews
    void afterViews() {
        // The nick name is looked up by bare jid, without the resource part, while the presence
        // below is looked up by the full jid.
        jid = XMPPUtils.parseBareAddress(connection.getJid());
        if (!TextUtils.isEmpty(jid)) {
            nav_name.setText(property.getNickName(jid));
        } else {
            nav_name.setText("");
        }

        RyPresence presence = presenceManager.getPresence(connection.getFullJid());
        // An empty or absent status shows the "not filled in" string instead of blank text.
        if (presence != null && !TextUtils.isEmpty(presence.getStatus())) {
            nav_signature.setText(presence.getStatus());
        } else {
            nav_signature.setText(com.branoro.core.R.string.message_not_fill_in);
        }

        applicationBean.loadHeadImage(nav_head_img, jid, true);
        // Sets the sex icon at once from whatever vCard is already held, before the background
        // load below replaces it.
        refreshView();
        loadVCard();
    }

    @Background
    void loadVCard() {
        try {
            RyVCard vCard = vCardManager.getVCard(jid);
            if (vCard != null) {
                // load() runs on this background thread, and the finally block then repaints from
                // the loaded card.
                vCard.load();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs even when loading fails, so the icon still reflects whatever vCard data exists.
            refreshView();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        RyVCard vCard = vCardManager.getVCard(jid);
        if (vCard != null) {
            final String sex = vCard.getSex();
            // Any other value, including null, leaves the icon as it was, so a previous male or
            // female image stays.
            if ("male".equals(sex)) {
                nav_sex.setImageResource(R.drawable.mc_vcard_sex_male);
            } else if ("female".equals(sex)) {
                nav_sex.setImageResource(R.drawable.mc_vcard_sex_female);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getTaskCount();
        CloudBasicHelper.getInstance().updateUser();
    }

    @Background
    void getTaskCount() {
        // Without a user jid there is no signed-in user, so no request is made.
        if (!TextUtils.isEmpty(configuration.getUserJid())) {
            try {
                // The SSO token is URL-decoded as UTF-8 before being sent. Any failure, including
                // a decoding error, is printed and leaves the counters unchanged.
                PersonCountResult result = application.getRestClient().getPersonCountData(
                        application.getUid(), "android", base_appkey, configuration.getString("user_sessionkey"),
                        URL.APP_VERSION, URLDecoder.decode(configuration.getString("user_ssotoken"), "utf-8"));

                // Views are updated and the event is posted only when the error handler accepts
                // the result.
                if (mdRestErrorHandler.checkResult(result)) {
                    refreshTaskCount(result);
                    // Other subscribers receive the same counts without a second request.
                    MdEvent.RefreshPersonCountEvent event = new MdEvent.RefreshPersonCountEvent();
                    event.setResult(result);
                    EventBus.getDefault().post(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshTaskCount(PersonCountResult result) {
        if (result != null) {
            // Each count view is filled from the result entry named by the key string.
            result.setCountText(mc_agency_count, "todo");
            result.setCountText(mc_email_count, "email");
            result.setCountText(mc_task_count, "task");
            // The schedule view goes through setContentText, not setCountText like the three
            // above.
            result.setContentText(mc_schedule_count, "schedule");
        }
    }

    @Click(R.id.mc_agency_layout)
    void clickAgency() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mip.todo"));
    }

    @Click(R.id.mc_task_layout)
    void clickWork() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.msd.taskManagerNew"));
    }

    @Click(R.id.mc_schedule_layout)
    void clickSchedule() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mip.schedule"));
    }

    @Click(R.id.mc_email_layout)
    void clickMail() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mideaemail"));
    }

    @Click(R.id.title_context)
    void clickHeadImg() {
        MyInfoActivity_.intent(this).start();
    }

    @Click(R.id.mc_setting_btn)
    void clickSetting() {
        SettingActivity_.intent(this).start();
    }

    @Click(R.id.mc_qrcode_btn)
    void clickQrCode() {
        // Passes the connection's jid as returned, not the bare jid stored in the field.
        MyQrCodeActivity_.intent(this).jid(connection.getJid()).start();
    }

    @Click(R.id.mc_signature_btn)
    void clickSignature() {
        SignatureActivity_.intent(this).start();
    }

    @Click(R.id.mc_file_btn)
    void clickCloud() {
        startActivity(new Intent(getActivity(), HomeActivity.class));
    }

    @Click(R.id.mc_wallet_btn)
    void clickWallet() {
        WalletActivity_.intent(this).start();
    }

    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        if (XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            // Rerunning afterViews rereads the name, status and head image and starts another
            // background vCard load.
            afterViews();
        }
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event != null && XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            // Head-image, nick-name and position changes about the user's own jid redraw the
            // header.
            if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isPositionChanged()) {
                afterViews();
            }
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Uses the jid stored by the last afterViews and runs on every connection-state event,
        // without looking at the state.
        applicationBean.loadHeadImage(nav_head_img, jid);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ConnectEvent.CloudUserInfoEvent event) {
        // Skipped until the views are bound, since the event can arrive before that.
        if (mc_file_count != null) {
            if (event != null && event.mUserInfo != null) {
                final UserInfo mUserInfo = event.mUserInfo;
                // Shows used/total quota, each value formatted by FileUtils.convertStorage and
                // joined by a slash.
                mc_file_count.setText(String.format("%1$s/%2$s", FileUtils.convertStorage(mUserInfo.getmQuotaUsed()),
                        FileUtils.convertStorage(mUserInfo.getmQuotaTotal())));
            } else {
                // An event without user info clears the text rather than keeping stale numbers.
                mc_file_count.setText("");
            }
        }
    }
}
