/*
 * Drives a side navigation panel that shows the connection's own user (name, position, presence
 * status, head image), opens other screens from menu taps and shows pending counts on three menu
 * entries. refreshUser fills the profile views. It runs once after views are bound and again when
 * a presence or property-change event names the user's own JID. The jid it stores is reused by the
 * connection-state handler to reload the head image. Task-count events update or hide three
 * badges, keyed by the same module ids the matching menu taps open.
 */
package com.branoro.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.result.TaskCountResult;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_navigation)
public class NavigationFragment extends MdBaseFragment {
    /**
     * Bare JID of the connection's own user, written by refreshUser; null until that method first
     * runs.
     */
    String jid;
    @ViewById(R.id.nav_head_img)
    ImageView mHeadIV;
    @ViewById(R.id.nav_name)
    TextView mNameTV;
    @ViewById(R.id.nav_position)
    TextView mPositionTV;
    @ViewById(R.id.nav_signature)
    EmojiconTextView mSignatureTV;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @App
    ConnectApplication application;

    @ViewById(R.id.nav_menu_agency_tip)
    TextView mTipAgencyTV;
    @ViewById(R.id.nav_menu_schedule_tip)
    TextView mTipScheduleTV;
    @ViewById(R.id.nav_menu_mail_tip)
    TextView mTipMailTV;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyConfigBean configBean;

    @AfterViews
    void afterViews() {
        refreshUser();
    }

    /**
     * connection, property and presenceManager are inherited fields. Nickname and position are
     * looked up by the bare JID, and presence by the full JID. With an empty JID both texts are
     * cleared. A missing presence or an empty status falls back to a string resource. The head
     * image load runs even when the JID is empty.
     */
    void refreshUser() {
        jid = XMPPUtils.parseBareAddress(connection.getJid());
        if (!TextUtils.isEmpty(jid)) {
            mNameTV.setText(property.getNickName(jid));
            mPositionTV.setText(property.getPosition(jid));
        } else {
            mNameTV.setText("");
            mPositionTV.setText("");
        }

        RyPresence presence = presenceManager.getPresence(connection.getFullJid());
        if (presence != null && !TextUtils.isEmpty(presence.getStatus())) {
            mSignatureTV.setText(presence.getStatus());
        } else {
            mSignatureTV.setText(com.branoro.core.R.string.message_not_fill_in);
        }
        mApplicationBean.loadHeadImage(mHeadIV, jid);
    }

    @Click(R.id.nav_menu_agency)
    void clickAgency() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mip.todo"));
    }

    @Click(R.id.nav_menu_schedule)
    void clickSchedule() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mip.schedule"));
    }

    @Click(R.id.nav_menu_mail)
    void clickMail() {
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.mideaemail"));
    }

    @Click(R.id.nav_head_img)
    void clickHeadImg() {
        startActivity(ConnectIntentBuilder.buildMyInfo());
    }

    @Click(R.id.nav_menu_setting)
    void clickSetting() {
        // Launched through the hosting activity rather than the fragment, so it relies on the
        // fragment being attached when the click arrives.
        getActivity().startActivity(ConnectIntentBuilder.buildSetting());
    }

    @Click(R.id.nav_qrcode)
    void clickQrCode() {
        // Passes the unparsed connection JID, not the bare address that refreshUser stores.
        startActivity(ConnectIntentBuilder.buildMyQrCode(connection.getJid()));
    }

    @Click(R.id.nav_menu_contacts)
    void clickContacts() {
        startActivity(ConnectIntentBuilder.buildRosterActivity());
    }

    @Click(R.id.nav_menu_cloud)
    void clickCloud() {
        startActivity(ConnectIntentBuilder.buildCloudMain());
    }

    @Click(R.id.nav_signature)
    void clickSignature() {
        startActivity(ConnectIntentBuilder.buildSigature());
    }

    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // The JID check keeps presence changes from other contacts from re-rendering the panel.
        if (XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            //刷新侧边栏个性签名
            refreshUser();
        }
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event != null && XMPPUtils.sameJid(event.getJid(), connection.getJid(), false)) {
            // Only head image, nickname or position changes lead to a refresh; other property
            // changes for the same JID are ignored.
            if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isPositionChanged()) {
                //头像和昵称在信息页面左侧侧边栏发生变化
                refreshUser();
            }
        }
    }

    public void onEventMainThread(MdEvent.RefreshTaskCountEvent event) {
        TaskCountResult result = event.getResult();
        // A null result hides all three badges. Otherwise each badge goes to setCountText with the
        // module id that its menu entry opens on click, so each count matches the screen its entry
        // leads to.
        if (result != null) {
            result.setCountText(mTipAgencyTV, "com.branoro.mip.todo");
            result.setCountText(mTipScheduleTV, "com.branoro.mip.schedule");
            result.setCountText(mTipMailTV, "com.branoro.mideaemail");
        } else {
            mTipAgencyTV.setVisibility(View.GONE);
            mTipScheduleTV.setVisibility(View.GONE);
            mTipMailTV.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Reloads only the head image, reusing the jid cached by the last refreshUser instead of
        // rereading the connection.
        mApplicationBean.loadHeadImage(mHeadIV, jid);
    }
}
