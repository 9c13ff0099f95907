/*
 * Shows the profile card of a contact whose JID arrives as an extra, and switches between a
 * supplier layout and a staff layout by the viewer's role. afterViews draws the card from the
 * cached vCard and org vCard. handleData then reloads both on a background thread and redraws them
 * through updateViews, which also runs on vCard-loaded events. The add/delete button toggles
 * roster subscription through requestAddOrDelete, and refreshAddOrDelete and the roster events
 * keep its label in step. Changing the avatar runs camera or gallery, then crop, then updateIcon,
 * which scales the picture, stores it in the vCard and saves it.
 */
package com.veldevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ContactBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.SystemBean;
import com.branoro.common.crop.TakePhotoUtil;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ImageUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 员工信息
 */
@EActivity(R.layout.activity_out_vcard)
@OptionsMenu({R.menu.vcard})
public class VCardActivity extends MdBaseActivity {

    @ViewById
    TextView button_back;
    @ViewById
    TextView nav_organization;
    @ViewById
    TextView button_add;
    @ViewById
    ImageView head;
    @ViewById
    TextView sns_name;
    @ViewById
    ImageView sns_sex;
    @ViewById
    TextView jobid;
    @ViewById
    TextView business;
    @ViewById
    TextView department;
    @ViewById
    TextView mobile;
    @ViewById
    TextView agent;
    @ViewById
    TextView productline;
    @ViewById
    TextView store;
    @ViewById
    TextView type;
    @ViewById
    TextView status;
    @ViewById
    TextView mid;
    @ViewById
    TextView sendMes;

    //供应商
    @ViewById
    TextView tv_chain_username;
    @ViewById
    TextView tv_chain_email;
    @ViewById
    TextView tv_chain_position;
    @ViewById
    TextView tv_chain_mobile;
    @ViewById
    TextView tv_chain_company_tel;

    // Holds the supplier fields. afterViews shows exactly one of container_chain and
    // container_out, depending on roleBean.hasChainRole().
    @ViewById
    View container_chain;

    @ViewById
    View container_out;

    //拍照
    private static final int Camera = 0;
    //图库
    private static final int Local = 1;
    //缩放大小
    private static final int IMAGE_SIZE = 120;
    // The @OnActivityResult handlers below match on these request codes. Camera and gallery
    // results both lead into the crop step, and its result arrives under CROP_IMAGE_REQUEST_CODE.
    private final int CAMERA_REQUEST_CODE = 0x1002;
    private final int LOCAL_REQUEST_CODE = 0x1001;
    private final int CROP_IMAGE_REQUEST_CODE = 0x1003;

    // May arrive with a resource part. afterViews reduces it to the bare address before any
    // lookup, so every later lookup and comparison uses the bare form.
    @Extra
    String jid;
    @Bean
    ContactBean contactBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RoleBean roleBean;
    // Both stay null when jid is empty or not a contact, and the activity then finishes.
    // afterViews calls updateViews and handleData only when both are non-null.
    private RyVCard vCard;
    private RyOrgVCard orgVCard;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    PluginBean pluginBean;
    @Bean
    SystemBean systemBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // A viewer with the chain role gets the title line and the supplier block. Anyone else
        // gets the staff block.
        if (roleBean.hasChainRole()) {
            nav_organization.setVisibility(View.VISIBLE);
            container_out.setVisibility(View.GONE);
            container_chain.setVisibility(View.VISIBLE);
        } else {
            nav_organization.setVisibility(View.GONE);
            container_out.setVisibility(View.VISIBLE);
            container_chain.setVisibility(View.GONE);
        }
        jid = XMPPUtils.parseBareAddress(jid);
        // An empty JID, or one whose property type is not contact, closes the screen at once
        // instead of showing an empty card.
        if (!TextUtils.isEmpty(jid)
                && property.getType(jid) == RyJidProperty.Type.contact) {
            vCard = vCardManager.getVCard(jid);
            orgVCard = vCardManager.getOrgVCard(jid);
            if (isMyself()) {
                sendMes.setVisibility(View.GONE);
            }

            // Draws cached data right away, then refreshes from the network in the background.
            if (vCard != null && orgVCard != null) {
                updateViews();
                handleData();
            }
            if (isMyself()) {
                button_add.setVisibility(View.GONE);
            } else {
                // A subscribed roster entry means the contact is already added, so the button
                // offers delete. A missing or unsubscribed entry offers add.
                RyContactEntry entry = contactManager.getEntry(jid);
                button_add.setText(entry != null && entry.isSubscription() ? com.branoro.core.R.string.delete : com.branoro.core.R.string.add);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same rule as the button: hidden for one's own card, otherwise labelled delete
        // when subscribed and add when not.
        if (isMyself()) {
            menu.findItem(R.id.add_contact).setVisible(false);
        } else {
            RyContactEntry entry = contactManager.getEntry(jid);
            menu.findItem(R.id.add_contact).setTitle(entry != null && entry.isSubscription() ? com.branoro.core.R.string.delete : R.string.out_myinfo_add);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private boolean isMyself() {
        // Compares the connection's own JID with the card's JID, so viewing one's own card hides
        // the send, add and menu actions.
        return XMPPUtils.sameJid(connection.getJid(), jid, false);
    }

    @Background
    void handleData() {
        // A failure in either load is only logged. The finally block still redraws with whatever
        // data the two cards now hold.
        try {
            vCard.load();
            orgVCard.load();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            updateViews();
        }
    }

    // With REUSE, a call already on the UI thread runs directly, as from afterViews and the event
    // handlers, while the call from handleData is posted to the UI thread.
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateViews() {
        applicationBean.loadHeadImage(head, jid, true);
        // Each field is written only when its value is non-empty. An empty or missing value leaves
        // the view's current text, so a partial reload never blanks a field shown earlier.
        if (!TextUtils.isEmpty(vCard.getName())) {
            String name = vCard.getName();
            sns_name.setText(name);
        }
        if (!TextUtils.isEmpty(vCard.getField("TITLE")))
            nav_organization.setText(vCard.getField("TITLE"));

        String sex = vCard.getSex();
        if (!TextUtils.isEmpty(sex)) {
            // Both Chinese and English spellings are accepted. Any other non-empty value still
            // makes the icon visible, but without a new image.
            if ("男".equals(sex) || "male".equals(sex)) {
                sns_sex.setImageResource(R.drawable.mc_vcard_sex_male);
            } else if ("女".equals(sex)
                    || "female".equals(sex)) {
                sns_sex.setImageResource(R.drawable.mc_vcard_sex_female);
            }
            sns_sex.setVisibility(View.VISIBLE);
        } else {
            sns_sex.setVisibility(View.GONE);
        }
        // Staff details are read from address sub-fields: PCODE fills jobid, REGION fills agent,
        // EXTADD fills productline, STREET fills store, CTRY fills type and LOCALITY fills status.
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "PCODE")))

            jobid.setText(vCard.getAddressField(false, "PCODE"));
        if (!TextUtils.isEmpty(vCard.getOrganization()))

            business.setText(vCard.getOrganization());
        if (!TextUtils.isEmpty(vCard.getOrganizationUnit()))
            department.setText(vCard.getOrganizationUnit());
        // The mobile number is written to both layouts and made selectable so it can be copied.
        if (!TextUtils.isEmpty(vCard.getMobile())) {
            mobile.setText(vCard.getMobile());
            tv_chain_mobile.setText(vCard.getMobile());
            mobile.setTextIsSelectable(true);
            tv_chain_mobile.setTextIsSelectable(true);
        }
        if (!TextUtils.isEmpty(vCard.getPhone(true))) {
            tv_chain_company_tel.setText(vCard.getPhone(true));
            tv_chain_company_tel.setTextIsSelectable(true);
        }

        if (!TextUtils.isEmpty(vCard.getEmail())) {
            tv_chain_email.setText(vCard.getEmail());
            tv_chain_email.setTextIsSelectable(true);
        }
        // The organization unit fills both the staff department and the supplier position.
        if (!TextUtils.isEmpty(vCard.getOrganizationUnit()))
            tv_chain_position.setText(vCard.getOrganizationUnit());
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "REGION")))
            agent.setText(vCard.getAddressField(false, "REGION"));
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "EXTADD")))
            productline.setText(vCard.getAddressField(false, "EXTADD"));
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "STREET")))
            store.setText(vCard.getAddressField(false, "STREET"));
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "CTRY")))
            type.setText(vCard.getAddressField(false, "CTRY"));
        if (!TextUtils.isEmpty(vCard.getAddressField(false, "LOCALITY")))
            status.setText(vCard.getAddressField(false, "LOCALITY"));
        // Shows the part of the card's JID that XMPPUtils.parseName returns, in both the staff and
        // the supplier layout.
        if (!TextUtils.isEmpty(vCard.getJid())) {
            mid.setText(XMPPUtils.parseName(vCard.getJid()));
            tv_chain_username.setText(XMPPUtils.parseName(vCard.getJid()));
        }

    }

    @Click({R.id.button_back})
    void clickBack() {
        finish();
    }

    @Click({R.id.button_add})
    void clickAdd() {
        requestAddOrDelete();
    }

    @Click({R.id.register_camera})
    void settingIcon() {
        final ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Button indices follow the order of the operation_icon array: 0 takes a picture
                // and 1 picks from the gallery. Other indices do nothing.
                switch (index) {
                    case Camera:
                        TakePhotoUtil.takePicture(getActivity());
                        break;
                    case Local:
                        TakePhotoUtil.takeGallery(getActivity());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }
        };
        ActionSheet actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(getResources().getStringArray(com.branoro.core.R.array.operation_icon))
                .setCancelableOnTouchOutside(true).setListener(listener).build();
        actionSheet.show();
    }

    // Lets the anonymous listener pass this activity without writing VCardActivity.this.
    private Activity getActivity() {
        return this;
    }


    @OnActivityResult(CAMERA_REQUEST_CODE)
    void onCameraResult(int resultCode, Intent data) {
        // Only RESULT_OK moves on to cropping, so a cancelled capture ends the flow.
        if (resultCode == Activity.RESULT_OK) {
            noticeToStartCropImageActivity();
        }
    }

    @OnActivityResult(LOCAL_REQUEST_CODE)
    void onLocalResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            createIconInLocal(data);
        }
    }

    // Starts the crop screen on the UI thread, because createIconInLocal calls it from a
    // background thread.
    @UiThread
    void noticeToStartCropImageActivity() {
        TakePhotoUtil.startCropImage(getActivity());
    }

    @Background
    void createIconInLocal(Intent data) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getContentResolver().openInputStream(data.getData());
            fos = new FileOutputStream(new File(
                    TakePhotoUtil.USER_TEMP_FILE));
            TakePhotoUtil.copyStream(is, fos);
            fos.close();
            is.close();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            return;
        } finally {
            RyFileUtils.closeQuietly(fos);
            RyFileUtils.closeQuietly(is);
        }
        noticeToStartCropImageActivity();
    }

    @OnActivityResult(CROP_IMAGE_REQUEST_CODE)
    void cropImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The crop screen returns the cropped file's path in the "image-path" extra. An empty
            // or missing path makes updateIcon do nothing.
            String newImagePath = data.getStringExtra("image-path");
            updateIcon(newImagePath);
        }
    }

    @Background
    void updateIcon(String newImagePath) {
        // Decodes the cropped file and scales it to IMAGE_SIZE by IMAGE_SIZE, 120 by 120. If
        // decoding runs out of memory, the bitmap stays null and nothing is saved.
        if (!TextUtils.isEmpty(newImagePath)) {
            Bitmap newImageBitmap = null;
            try {
                newImageBitmap = BitmapFactory.decodeFile(newImagePath);
                newImageBitmap = ImageUtil.zoomBitmap(newImageBitmap, IMAGE_SIZE,
                        IMAGE_SIZE);
            } catch (OutOfMemoryError m) {
                FxLog.e(m.getMessage());
            }
            if (newImageBitmap != null) {
                try {
                    // Stores the picture as JPEG bytes, saves the vCard, then fetches and loads it
                    // again so the field holds the server's copy.
                    vCard.setAvatar(bitmap2Byte(newImageBitmap));
                    vCard.save();
                    vCard = vCardManager.getVCard(jid);
                    vCard.load();
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
            }
        }
    }

    private byte[] bitmap2Byte(Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail. The 120 by 120 size bounds the number of bytes.
        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    @Background
    void requestAddOrDelete() {
        try {
            RyContactEntry entry = contactManager.getEntry(jid);
            if (entry != null && entry.isSubscription()) {
                contactManager.removeRoster(jid, true);
                applicationBean.showToast(com.branoro.core.R.string.finsh_delete);
                refreshAddOrDelete(false);
            } else {
                contactManager.addRoster(jid);
                applicationBean.showToast(com.branoro.core.R.string.add_friend_success);
                refreshAddOrDelete(true);
            }
        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.add_friend_failed);
            FxLog.e(e.getMessage());
        }
    }

    // With ENQUEUE, the label update is always posted to the UI thread, including from the event
    // handlers that already run there.
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void refreshAddOrDelete(boolean isAdd) {
        if (isAdd) {
            button_add.setText(com.branoro.core.R.string.delete);
        } else {
            button_add.setText(R.string.out_myinfo_add);
        }
    }

    @Click({R.id.imgall, R.id.mobile})
    void clickPhone() {
        // Dials the vCard's mobile number. An empty number shows a toast instead of starting the
        // call action.
        String phone = vCard.getMobile();
        if (!TextUtils.isEmpty(phone)) {
            ConnectUtil.doCallAction(phone, context);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_phone_number_is_empty);
        }
    }

    @Click({R.id.tv_chain_company_tel})
    void clickCompanyPhone() {
        String phone = vCard.getPhone(true);
        if (!TextUtils.isEmpty(phone)) {
            ConnectUtil.doCallAction(phone, context);
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_phone_number_is_empty);
        }
    }

    @Click(R.id.sendMes)
    void clickSend() {
        // Opens a chat with this card's bare JID.
        startActivity(ConnectIntentBuilder.buildChat(jid));
    }


    // Each event handler compares the event's JID with this card's JID and ignores events about
    // other users. A changed head image for this user is reloaded into the head view.
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (XMPPUtils.sameJid(event.getJid(), jid, false)) {
            if (event.isHeadImageChanged()) {
                applicationBean.loadHeadImage(head, jid);
            }
        }
    }

    // Roster add and remove events keep the button label right even when the change was made
    // elsewhere.
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryNew event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddOrDelete(true);
        }
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryRemove event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddOrDelete(false);
        }
    }

    // Redraws when either the org card or the personal card for this JID finishes loading.
    public void onEventMainThread(RyOrgVCard.RyEventXMPPVCardOrgLoaded event) {
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            updateViews();
        }
    }

    public void onEventMainThread(RyVCard.RyEventXMPPVCardLoaded event) {
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            updateViews();
        }
    }


}
