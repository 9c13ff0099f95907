/*
 * Shows a contact's name, title, head image and a QR code built from their vCard fields.
 * afterViews looks up the card for the bare form of the jid extra and closes with a toast if there
 * is none. Otherwise updateViews draws the cached card, and handleData reloads it in the
 * background and calls updateViews again, even on failure. Each updateViews starts loadData, which
 * encodes the card fields into a QR bitmap off the UI thread and hands it to refreshView. The code
 * is therefore built once from cached data and once after the reload.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.VCardUtil;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_my_qr_code)
public class MyQrCodeActivity extends MdBaseActivity {
    @ViewById
    ImageView icon;
    @ViewById
    ImageView qrcode;
    @ViewById
    TextView name;
    @ViewById
    TextView position;
    @Extra
    String jid;
    @StringRes
    String chatsetting_qr;
    @Bean
    ConnectApplicationBean applicationBean;
    private RyVCard vCard;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(chatsetting_qr);
        // The lookup uses the bare address, while the head image below is loaded with the jid
        // extra as given.
        vCard = vCardManager.getVCard(XMPPUtils.parseBareAddress(jid));
        if (vCard != null) {
            updateViews();
            handleData();
        } else {
            applicationBean.showToast("vCard is null!");
            finish();
        }
    }

    @Background
    void handleData() {
        try {
            vCard.load();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            updateViews();
        }
    }

    @UiThread
    void updateViews() {
        name.setText(vCard.getName());
        position.setText(vCard.getField("TITLE"));
        applicationBean.loadHeadImage(icon, jid);
        // 300 is passed through VCardUtil.completeWidth with the resources to give the QR width.
        loadData(300);
    }

    @Background
    void loadData(int width) {
        Bitmap vcradImage = null;
        try {
            String name = vCard.getName();
            String org = vCard.getOrganizationUnit();
            String title = vCard.getField("TITLE");
            String workPhone = vCard.getPhone(true);
            String phone = vCard.getMobile();
            String email = vCard.getEmail();
            // This local copy from the card hides the jid field, so the encoded JID is the card's
            // own.
            String jid = vCard.getJid();
            int needWidth = VCardUtil.completeWidth(width, getResources());
            Intent intent = VCardUtil.createVcardData(name, org, title, workPhone, phone, email, jid);
            vcradImage = VCardUtil.createVcard2DCode(this, intent, needWidth);
        } catch (WriterException e) {
            e.printStackTrace();
        } finally {
            // A WriterException leaves the bitmap null, and refreshView then keeps whatever image
            // is already shown.
            refreshView(vcradImage);
        }
    }

    @UiThread
    void refreshView(Bitmap vcradImage) {
        if (vcradImage != null) {
            qrcode.setImageBitmap(vcradImage);
        }
    }
}
