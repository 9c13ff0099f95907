/*
 * Shows the signed-in user's profile card (name, sex icon, title and head image) and links to
 * settings, the user's vCard and feedback. On view creation the vCard is fetched on a background
 * thread, then handed to a UI-thread method that fills the text and sex views, while a second
 * UI-thread method loads the head image for the connection's bare JID. Event-bus handlers for
 * presence, JID-property changes, login success and connection-state changes rerun part or all of
 * this refresh. The JID cached by the head-image refresh is shared with the connection-state
 * handler.
 */
package com.veldevia.chain.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.FeedbackActiviy_;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.model.UserInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.veldevia.activity.SettingActivity_;
import com.veldevia.activity.VCardActivity_;
import com.veldevia.bean.OutWalletBean;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_chain_me)
public class MeFragment extends MdBaseFragment {

    @ViewById
    ImageView nav_head_img;
    @ViewById
    ImageView nav_sex;
    @ViewById
    TextView nav_name;
    @ViewById
    TextView nav_organization;
    @ViewById
    ScrollView scroll_view;

    @Bean
    ConnectApplicationBean applicationBean;

    @App
    ConnectApplication application;

    @Bean
    AppBean appBean;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    public PluginBean mPluginBean;

    @Bean
    OutWalletBean walletBean;


    /**
     * Bare JID cached by refreshUserNameAndSexUI and reused by the connection-state handler to
     * reload the head image.
     */
    String jid;

    @StringRes
    String base_appkey;

    /**
     * Starts the vCard fetch without waiting for it, so the head-image refresh below may finish
     * before the name and sex fields are filled.
     */
    @AfterViews
    void afterViews() {
        loadVCard();

        refreshUserNameAndSexUI();

    }

    /**
     * REUSE runs the method directly when already on the main thread and posts it there otherwise,
     * so background callers can use it too.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUserNameAndSexUI() {
        // Strips the resource part from the connection's full JID, so the head image is looked up
        // per account, not per session.
        jid = XMPPUtils.parseBareAddress(connection.getJid());
        try {
            UserInfo user = application.getCurrentUser();
            // With no current user the head image is left as it was; any exception is only logged.
            if (user != null) {
                user.getCn();
                //設置頭像
                applicationBean.loadHeadImage(nav_head_img, jid, true);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @Click(R.id.rl_chat_setting)
    void clickSetting() {
        SettingActivity_.intent(this).start();
    }

    @Click(R.id.nav_head_img)
    void clickHeadImg() {
        final String jid = application.getJid();
        VCardActivity_.intent(this).jid(jid).start();
    }

    @Click(R.id.rl_help)
    void clickHelp() {
        FeedbackActiviy_.intent(getActivity()).start();
    }

    /**
     * Reacts only to presence updates for this account's own JID and then reruns the full refresh.
     */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence presence) {
        if (XMPPUtils.sameJid(presence.getJid(), connection.getJid(), false)) {
            afterViews();
        }
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event != null && XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            // A property change for this account triggers a refresh only when its head image,
            // nickname or position changed.
            if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isPositionChanged()) {
                afterViews();
            }
        }
    }

    public void onEventMainThread(MdEvent.LoginEvent event) {
        // Only a successful login refreshes the head image; every other login state is ignored.
        switch (event.getState()) {
            case Success:
                refreshUserNameAndSexUI();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Reuses the cached JID; this two-argument call differs from the earlier load, which
        // passes an extra true flag.
        applicationBean.loadHeadImage(nav_head_img, jid);
    }

    @Background
    void loadVCard() {
        // Uses the application's JID here, while the head-image path derives its JID from the
        // connection.
        final String jid = application.getJid();
        RyVCard vCard = null;
        try {
            vCard = vCardManager.getVCard(jid);
            if (vCard != null) {
                vCard.load();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // The finally block hands over the vCard even when loading throws, so a partly loaded
            // card may be shown; a null card leaves the views unchanged.
            refreshView(vCard);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(RyVCard vCard) {
        if (vCard != null) {
            String name = vCard.getName();
            nav_name.setText(name);
            String sex = vCard.getSex();
            // A missing or empty sex hides the icon; any other value shows it.
            if (TextUtils.isEmpty(sex)) {
                nav_sex.setVisibility(View.GONE);
            } else {
                nav_sex.setVisibility(View.VISIBLE);
            }
            nav_organization.setText(vCard.getField("TITLE"));
            // Accepts both English and Chinese values; a non-empty value matching neither leaves
            // the icon visible with whatever image it already had.
            if ("male".equals(sex) || "男".equals(sex)) {//男
                nav_sex.setImageResource(R.drawable.mc_vcard_sex_male);
            } else if ("female".equals(sex) || "女".equals(sex)) {//女
                nav_sex.setImageResource(R.drawable.mc_vcard_sex_female);
            }
        }
    }
}
