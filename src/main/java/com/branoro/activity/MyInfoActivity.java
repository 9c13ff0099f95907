/*
 * Shows the signed-in user's profile from their vCard and organisation vCard and lets them replace
 * the avatar. afterViews reduces the connection's JID to its bare form and fetches both cards,
 * closing the screen if either is missing. Otherwise it renders the cached values and reloads both
 * cards on a background thread, and the card-loaded event handlers redraw the fields. Replacing
 * the avatar goes through the camera or gallery, then a crop screen, then updateIcon, which scales
 * the cropped file, stores it in the vCard as JPEG bytes and saves it. Presence, property and
 * connection events keep the signature and head image current.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.crop.TakePhotoUtil;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ImageUtil;
import com.branoro.connect.R;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_info)
public class MyInfoActivity extends MdBaseActivity {
    /**
     * Button indexes in the action sheet, in the order of the operation_icon string array: 0 takes
     * a photo and 1 picks from the gallery.
     */
    private static final int Camera = 0;
    private static final int Local = 1;
    /**
     * Width and height passed to ImageUtil.zoomBitmap when scaling the cropped avatar.
     */
    private static final int IMAGE_SIZE = 120;
    private final int CAMERA_REQUEST_CODE = 0x1002;
    private final int LOCAL_REQUEST_CODE = 0x1001;
    private final int CROP_IMAGE_REQUEST_CODE = 0x1003;
    @ViewById(R.id.personalized_signature)
    EmojiconTextView personalizedSignature;
    @ViewById(com.branoro.core.R.id.icon)
    ImageView icon;
    @ViewById(R.id.job_position)
    TextView jobPosition;
    @ViewById(R.id.number)
    TextView number;
    @ViewById(R.id.sex)
    TextView sex;
    @ViewById(R.id.section)
    TextView section;
    @ViewById(R.id.chinese_name)
    TextView chineseName;
    @ViewById(R.id.my_info_position)
    LinearLayout positionLayout;
    @App
    ConnectApplication application;
    @Bean
    CommonTitleBean commonTitleBean;
    /**
     * Both cards are fetched in afterViews; vCard is replaced by a freshly fetched copy after an
     * avatar save.
     */
    private RyOrgVCard orgVCard;
    private RyVCard vCard;
    @Bean
    ConnectApplicationBean applicationBean;
    /**
     * Bare JID of the signed-in user, used for card lookups and to filter incoming events to this
     * user.
     */
    private String jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        commonTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, com.branoro.core.R.string.my_info);
        // Reduced to the bare address so card lookups and the JID comparisons in the event
        // handlers use the same form, without a resource part.
        jid = XMPPUtils.parseBareAddress(connection.getJid());
        vCard = vCardManager.getVCard(jid);
        orgVCard = vCardManager.getOrgVCard(jid);
        // refreshViews reads both cards, so the screen only stays open when both exist; otherwise
        // it closes at once.
        if (vCard != null && orgVCard != null) {
            refreshViews();
            // Reloads both cards off the UI thread; the fields are redrawn through the card-loaded
            // event handlers below, not by this call.
            handleData();
            positionLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Click(R.id.icon_layout)
    void settingIcon() {
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Index matches the Camera and Local constants; any other index does nothing.
                switch (index) {
                    case Camera:
                        TakePhotoUtil.takePicture(getActivity());
                        break;
                    case Local:
                        TakePhotoUtil.takeGallery(getActivity());
                        break;
                }
            }
        };
        ActionSheet actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(getResources().getStringArray(com.branoro.core.R.array.operation_icon))
                .setCancelableOnTouchOutside(true).setListener(listener).build();
        actionSheet.show();
    }

    /**
     * Returns this, so the anonymous listener can pass the activity to TakePhotoUtil.
     */
    private Activity getActivity() {
        return this;
    }

    @Click(R.id.qr_layout)
    void displayMyQrCode() {
        // Passes the full connection JID, not the bare jid field.
        MyQrCodeActivity_.intent(this).jid(connection.getJid()).start();
    }

    @Click(R.id.position)
    void settingPersonalizedSignature() {
        SignatureActivity_.intent(this).start();
    }

    private void refreshViews() {
        updateSignature();
        chineseName.setText(property.getNickName(jid));
        // Raw values male and female become localised labels; any other value, including null, is
        // shown as stored.
        String sexStr = vCard.getSex();
        if ("male".equals(sexStr)) {
            sexStr = getString(com.branoro.core.R.string.man);
        } else if ("female".equals(sexStr)) {
            sexStr = getString(com.branoro.core.R.string.woman);
        }
        sex.setText(sexStr);
        String unit = vCard.getOrganizationUnit();
        // The organisation card's full path replaces the vCard's organisation unit only when the
        // org group exists and has a non-empty value.
        if (orgVCard.getGroup() != null && !TextUtils.isEmpty(orgVCard.getGroup().getValue())) {
            unit = orgVCard.getFullpath().getValue();
        }
        // The number view is left unchanged when the org card has no number.
        if (orgVCard.getNumber() != null) {
            number.setText(orgVCard.getNumber().getValue());
        }
        jobPosition.setText(vCard.getField("TITLE"));
        section.setText(unit);
        applicationBean.loadHeadImage(icon, jid);
    }

    /**
     * Failures are only logged, and the screen keeps showing the cached values.
     */
    @Background
    void handleData() {
        try {
            vCard.load();
            orgVCard.load();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    private void updateSignature() {
        RyPresence ryPresence = presenceManager.getPresence(jid);
        // An absent presence or an empty status leaves the previous signature text in place.
        if (ryPresence != null && !TextUtils.isEmpty(ryPresence.getStatus())) {
            personalizedSignature.setText(ryPresence.getStatus());
        }
    }

    /**
     * An empty path does nothing. Decoding and scaling are guarded against OutOfMemoryError, and
     * when no bitmap results nothing is saved.
     */
    @Background
    void updateIcon(String imgePath) {
        if (!TextUtils.isEmpty(imgePath)) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imgePath);
                bitmap = ImageUtil.zoomBitmap(bitmap, IMAGE_SIZE, IMAGE_SIZE);
            } catch (OutOfMemoryError e) {
                FxLog.e(e.getMessage());
            }
            if (bitmap != null) {
                try {
                    // Saves the JPEG bytes, then fetches the card again from the manager and loads
                    // it, so the vCard field refers to the stored version.
                    vCard.setAvatar(bitmap2Byte(bitmap));
                    vCard.save();
                    vCard = vCardManager.getVCard(jid);
                    vCard.load();
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
            }
        }
    }

    @OnActivityResult(CAMERA_REQUEST_CODE)
    void onCameraResult(int resultCode, Intent data) {
        // A camera result goes straight to cropping, while a gallery pick is first copied into the
        // temp file.
        if (resultCode == RESULT_OK) {
            noticeToStartCropImageActivity();
        }
    }

    @OnActivityResult(LOCAL_REQUEST_CODE)
    void onLocalResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            createIconInLocal(data);
        }
    }

    /**
     * Copies the picked content URI into TakePhotoUtil.USER_TEMP_FILE on a background thread, then
     * starts cropping. Any exception is logged and returns before cropping, and the finally block
     * closes both streams either way.
     */
    @Background
    void createIconInLocal(Intent data) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(data.getData());
            outputStream = new FileOutputStream(new File(TakePhotoUtil.USER_TEMP_FILE));
            TakePhotoUtil.copyStream(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            return;
        } finally {
            RyFileUtils.closeQuietly(outputStream);
            RyFileUtils.closeQuietly(inputStream);
        }
        noticeToStartCropImageActivity();
    }

    /**
     * Runs on the UI thread because createIconInLocal calls it from a background thread.
     */
    @UiThread
    void noticeToStartCropImageActivity() {
        TakePhotoUtil.startCropImage(getActivity());
    }

    @OnActivityResult(CROP_IMAGE_REQUEST_CODE)
    void cropImageResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The crop screen returns the file path in the image-path extra.
            updateIcon(data.getStringExtra("image-path"));
        }
    }

    private byte[] bitmap2Byte(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 applies the least JPEG compression to the scaled bitmap.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // Presence changes for other JIDs are ignored; a change for this user refreshes the
        // signature.
        if (XMPPUtils.sameJid(event.getJid(), jid, false)) {
            updateSignature();
        }
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (XMPPUtils.sameJid(event.getJid(), jid, false)) {
            // Only a head image change reloads the avatar; other property changes are ignored
            // here.
            if (event.isHeadImageChanged()) {
                applicationBean.loadHeadImage(icon, jid);
            }
        }
    }

    public void onEventMainThread(RyOrgVCard.RyEventXMPPVCardOrgLoaded event) {
        // Either card finishing its load for this user redraws all fields.
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            refreshViews();
        }
    }

    public void onEventMainThread(RyVCard.RyEventXMPPVCardLoaded event) {
        if (XMPPUtils.sameJid(jid, event.getVCard().getJid(), false)) {
            refreshViews();
        }
    }

    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // Reloads the head image on every connection state change, with no JID filtering.
        applicationBean.loadHeadImage(icon, jid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
