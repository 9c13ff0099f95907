/*
 * Covers the employee card on two paths: the user's own card, and a colleague's card reached
 * through the organisation tree. On the own card, an album pick is faked by answering the outgoing
 * ACTION_PICK intent with a JPEG written to the cache directory. After cropping, the stored avatar
 * is polled through the XMPP vCard manager until it is set. The colleague's card is then checked
 * for its screen text, its dial intent, the add-contact toast, and the path back to it from a
 * chat's settings screen. The shows helper turns a set of texts into a polled condition over the
 * whole screen's text.
 */
package com.veldevia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.common.crop.CropImageActivity;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.VCardActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The employee card of the out package: the guide's own (from the "me" tab's picture; a photo from
 * the album, cropped, becomes his avatar on the server), and a
 * colleague's from the organisation tree, with his numbers; a tap on the mobile number calls him,
 * the add button asks him into the guide's contacts; from a chat with him, a tap on him in the chat's
 * settings opens his card.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardOutTest {

    @Test
    public void ownCardAndAColleaguesCard() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.nav_head_img).performClick();
        VCardActivity_ own = host.waitForScreen(VCardActivity_.class, 5000);
        // Name and mobile number load after the screen opens, so they are polled for up to 10 s,
        // not read at once.
        assertTrue(host.waitFor(shows(host, "Dave Zhou", "13800000004"), 10000));
        own.findViewById(R.id.register_camera).performClick();
        host.step();
        host.clickText("Choose from album");
        // The last intent sent outside the app is the one the album choice fired; it is answered
        // below as the gallery would.
        Intent album = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The 400 by 300 solid-colour bitmap is saved as JPEG at quality 90, giving a real file
        // for the crop screen to read.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        File picked = new File(host.app().getCacheDir(), "me.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        host.answer(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.waitForScreen(CropImageActivity.class, 5000);
        host.clickText("OK");
        host.waitForScreen(VCardActivity_.class, 5000);
        // The card is fetched by JID from the XMPP bean, and load() is called again on each poll
        // because the upload ends on its own time.
        final RyVCard stored = RyXMPPBean_.getInstance_(host.app()).provideVCardManager().getVCard("dave@imlink.company.example");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                stored.load();
                return stored.getAvatar() != null;
            }
        }, 10000));
        Bitmap avatar = BitmapFactory.decodeByteArray(stored.getAvatar(), 0, stored.getAvatar().length);
        // The stored avatar is 120 pixels wide, not the picked photo's 400, so what reached the
        // server is the image after cropping.
        assertEquals(120, avatar.getWidth());
        own.finish();

        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.contact_rbtn).performClick();
        host.settle(500);
        // This uses the first home-screen reference, which is still the activity on screen here.
        main.findViewById(R.id.container_contact).findViewById(R.id.organization_layout).performClick();
        host.waitForScreen(OrganizationActivity_.class, 5000);
        assertTrue(host.waitFor(shows(host, "Research"), 10000));
        OutApp.tapRow(host, "Research");
        assertTrue(host.waitFor(shows(host, "Bob Li"), 10000));
        OutApp.tapRow(host, "Bob Li");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        // The bracketed pieces are one string, so they must appear together, in this order and
        // form, within host.screen().
        assertTrue(host.waitFor(shows(host, "[Bob Li] [Example Co.] [Research] [13800000002] [bob] [Send message]"), 10000));

        card.findViewById(R.id.mobile).performClick();
        host.step();
        Intent call = host.outsideIntents().get(host.outsideIntents().size() - 1);
        // A tap on the mobile field must fire a tel: intent with the number exactly as shown on
        // the card.
        assertEquals("tel:13800000002", call.getDataString());

        // into the guide's contacts
        card.findViewById(R.id.button_add).performClick();
        assertTrue(OutApp.toast(host, "Contact added.", 10000));
        // After the contact is added, the add button's place shows Delete.
        assertTrue(host.waitFor(shows(host, "[Delete]"), 5000));

        // from a chat with him, a tap on him in the chat's settings opens his card again
        host.clickText("Send message");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        // The chat must be opened for the colleague's JID, the same one checked on his card at the
        // end.
        assertEquals("bob@imlink.company.example", chat.getIntent().getStringExtra("jid"));
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        assertTrue(host.waitFor(shows(host, "Bob Li"), 5000));
        host.clickText("Bob Li");
        assertEquals("bob@imlink.company.example", host.waitForScreen(VCardActivity_.class, 5000).getIntent().getStringExtra("jid"));
    }

    /**
     * Builds a condition for host.waitFor that reads host.screen() afresh on each call and is true
     * only if every given text is in it. With no texts it is true at once.
     */
    private static Callable<Boolean> shows(final AndroidHost host, final String... texts) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String screen = host.screen();
                for (String t : texts) {
                    if (!screen.contains(t)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
