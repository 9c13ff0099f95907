/*
 * Shows one supplier user's contact card and lets the viewer call, email, chat with, or add or
 * remove that user as a contact. The user comes from the userInfo extra or, failing that, is
 * looked up by the jid extra on a background thread. refreshUI then fetches the vCard, loads it in
 * the background to fill the company name, and updateViews fills the names, numbers and buttons.
 * The add/delete button follows the roster entry's subscription state. The onEventMainThread
 * handlers refresh the views, the button or the head image, but only for events about this user's
 * jid.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.SupplierUserDao;
import com.branoro.model.SupplierUserInfo;
import com.branoro.tool.ConnectUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_supplier_user)
public class SupplierUserActivity extends MdBaseActivity {

    @ViewById
    TextView username;

    @ViewById
    TextView company_name;

    @ViewById
    TextView phone;

    @ViewById
    TextView mobile;

    @ViewById
    TextView email;

    @ViewById
    ImageView head;

    @ViewById
    ImageView avatar_background;

    @ViewById
    TextView account;

    @ViewById
    TextView position;

    @ViewById
    ImageView phone_call;

    @ViewById
    ImageView mobile_call;

    @ViewById
    ImageView midea_cornet_call;

    @ViewById
    ImageView inside_cornet_call;

    @ViewById
    ImageView email_iv;

    @ViewById
    TextView button_back;

    @ViewById
    View chat;

    @ViewById
    TextView button_add;

    @StringRes
    String vcard;

    @Bean
    SupplierUserDao supplierUserDao;

    @Bean
    RyXMPPBean xmppBean;

    @Extra
    String jid;

    @Extra
    SupplierUserInfo userInfo;

    /**
     * Set by refreshUI from vCardManager. handleData and updateCompanyUI read it, and both run
     * only after it was found non-null.
     */
    private RyVCard vCard;

    @Bean
    MailBean emailBean;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    TelbevoSettingBean telbevoSettingBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;

        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        getUserData();
    }

    @Background
    void getUserData() {
        // The lookup runs only when no userInfo extra was passed but a jid was. A failed or empty
        // lookup leaves userInfo null, and refreshUI then shows nothing.
        if (userInfo == null && !TextUtils.isEmpty(jid)) {
            try {
                userInfo = supplierUserDao.queryByJid(jid);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
        // Called even after a failed lookup, because refreshUI checks for null itself and moves
        // the work to the UI thread.
        refreshUI();
    }

    private boolean isMyself() {
        // Compares the signed-in jid with the shown user's jid. userInfo must be non-null here,
        // which every caller of updateViews checks first.
        return XMPPUtils.sameJid(connection.getJid(), userInfo.getJid(), false);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUI() {
        if (userInfo != null) {
            // With no vCard the company line is left as it is, but the rest of the card is still
            // filled.
            vCard = vCardManager.getVCard(userInfo.getJid());
            if (vCard != null) {
                // handleData is @Background, so this returns at once and updateViews runs before
                // the vCard has loaded; the company name is written later.
                handleData();
            }
            updateViews();
        }
    }

    @Background
    void handleData() {
        try {
            vCard.load();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs in finally, so even a failed load writes whatever organization unit the vCard
            // currently holds.
            updateCompanyUI();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateCompanyUI() {
        company_name.setText(vCard.getOrganizationUnit());
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateViews() {
        username.setText(userInfo.getName());

        // Phone, mobile and email all follow the same pattern. A non-empty value is shown as
        // selectable text with its action icon visible; an empty one hides the icon and leaves the
        // text view as it was.
        String tmp = userInfo.getPhone();
        if (!TextUtils.isEmpty(tmp)) {
            phone.setText(tmp);
            phone.setTextIsSelectable(true);
            phone_call.setVisibility(View.VISIBLE);
        } else {
            phone_call.setVisibility(View.GONE);
        }

        tmp = userInfo.getMobile();
        if (!TextUtils.isEmpty(tmp)) {
            mobile.setText(tmp);
            mobile.setTextIsSelectable(true);
            mobile_call.setVisibility(View.VISIBLE);
        } else {
            mobile_call.setVisibility(View.GONE);
        }

        tmp = userInfo.getEmail();
        if (!TextUtils.isEmpty(tmp)) {
            email.setText(tmp);
            email.setTextIsSelectable(true);
            email_iv.setVisibility(View.VISIBLE);
        } else {
            email_iv.setVisibility(View.GONE);
        }

        applicationBean.loadHeadImage(head, userInfo.getJid(), true);
        account.setText(userInfo.getNumber());
        position.setText(userInfo.getPosition());

        // Viewing your own card hides both chat and add/delete.
        if (isMyself()) {
            // 是自己
            chat.setVisibility(View.GONE);
            button_add.setVisibility(View.GONE);
        } else {
            RyContactEntry entry = contactManager.getEntry(userInfo.getJid());
            // No roster entry, or an entry without a subscription, counts as not added and shows
            // add; otherwise the button shows delete.
            button_add.setText(entry == null || !entry.isSubscription() ? com.branoro.core.R.string.add
                    : com.branoro.core.R.string.delete);
            chat.setVisibility(View.VISIBLE);
            button_add.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.button_back)
    void back() {
        finish();
    }

    @Click
    void chat() {
        // Chat opens only when the user has a jid to address.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getJid())) {
            ChatActivity_.intent(SupplierUserActivity.this)
                    .jid(userInfo.getJid())
                    .start();
        }
    }

    @Click(R.id.email_iv)
    void sendEmail() {
        final String otherEmail = userInfo.getEmail();
        // Both addresses must be non-empty. The other user's address is checked first, and the
        // toast names whichever one is missing.
        final String myEmail = property.getEmail(connection.getJid());

        if (TextUtils.isEmpty(otherEmail)) {
            applicationBean.showToast(com.branoro.core.R.string.tips_email_null);
        } else if (TextUtils.isEmpty(myEmail)) {
            applicationBean.showToast(com.branoro.core.R.string.tips_your_email_null);
        } else {
            emailBean.write(this, myEmail, otherEmail);
        }
    }

    @Click(R.id.phone_call)
    void clickPhoneCall() {
        String number = userInfo.getPhone();
        if (!TextUtils.isEmpty(number)) {
            // A non-empty number is handed to ConnectUtil.doCallAction; an empty one only produces
            // a toast.
            ConnectUtil.doCallAction(number, context);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_tel_number_is_empty);
        }
    }

    @Click(R.id.mobile_call)
    void clickMobileCall() {
        String number = userInfo.getMobile();
        if (!TextUtils.isEmpty(number)) {
            ConnectUtil.doCallAction(number, context);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_phone_number_is_empty);
        }
    }

    @Click(R.id.button_add)
    void clickAddButton() {
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getJid())) {
            requestAddOrDelete();
        }
    }

    @Background
    void requestAddOrDelete() {
        try {
            String user = userInfo.getJid();
            // The entry is read again here rather than trusting the button label, and the same
            // subscription rule as updateViews decides between add and remove.
            RyContactEntry entry = contactManager.getEntry(user);
            if (entry == null || !entry.isSubscription()) {
                contactManager.addRoster(user);
                applicationBean.showToast(com.branoro.core.R.string.add_friend_success);
                // Updates the label directly. The contact-entry event handlers below set the same
                // label if their events arrive.
                refreshAddOrDelete(true);
            } else {
                contactManager.removeRoster(user, true);
                applicationBean.showToast(com.branoro.core.R.string.finsh_delete);
                refreshAddOrDelete(false);
            }
        } catch (Exception e) {
            // Any failure, whether in add or in remove, shows the add-failed toast.
            applicationBean.showToast(com.branoro.core.R.string.add_friend_failed);
            FxLog.e(e.getMessage());
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshAddOrDelete(boolean isAdd) {
        if (isAdd) {
            button_add.setText(com.branoro.core.R.string.delete);
        } else {
            button_add.setText(com.branoro.core.R.string.add);
        }
    }

    public void onEventMainThread(
            RyContactManager.RyEventXMPPContactEntryNew event) {
        String jid = event.getEntry().getJid();
        if (userInfo != null && XMPPUtils.sameJid(jid, userInfo.getJid(), false)) {
            refreshAddOrDelete(true);
        }
    }

    public void onEventMainThread(
            RyContactManager.RyEventXMPPContactEntryRemove event) {
        String jid = event.getEntry().getJid();
        if (userInfo != null && XMPPUtils.sameJid(jid, userInfo.getJid(), false)) {
            refreshAddOrDelete(false);
        }
    }

    public void onEventMainThread(
            RyJidProperty.RyEventPropertyChange event) {
        // 刷新头像
        if (userInfo != null && XMPPUtils.sameJid(event.getJid(), userInfo.getJid(), false)) {
            // Only a change of head image reloads the avatar; other property changes are ignored.
            if (event.isHeadImageChanged()) {
                applicationBean.loadHeadImage(head, userInfo.getJid());
            }
        }
    }

    public void onEventMainThread(RyOrgVCard.RyEventXMPPVCardOrgLoaded event) {
        // An organisation vCard loaded for this user re-runs updateViews.
        if (userInfo != null && XMPPUtils.sameJid(userInfo.getJid(), event.getVCard().getJid(), false)) {
            updateViews();
        }
    }

    public void onEventMainThread(RyVCard.RyEventXMPPVCardLoaded event) {
        // A personal vCard loaded for this user re-runs updateViews.
        if (userInfo != null && XMPPUtils.sameJid(userInfo.getJid(), event.getVCard().getJid(), false)) {
            updateViews();
        }
    }

}
