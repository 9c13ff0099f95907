package com.branoro.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.MyInfoActivity_;
import com.branoro.activity.MyQrCodeActivity_;
import com.branoro.activity.SignatureActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardInfoActivity_;
import com.branoro.common.crop.CropImageActivity;
import com.branoro.connect.R;
import com.branoro.helper.IntentBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.MideaAddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's own profile from the Me tab: her details; a new avatar (a photo from her album, cropped, saved in
 * her vCard at 120x120, so that others get it); a new signature (her presence status, as her
 * profile then shows); her QR code (her card, as a scanner reads it), and the screen of a scanned
 * card, which saves it to the phone book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class ProfileTest {

    @Test
    public void avatarSignatureQrCode() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.container_me).findViewById(R.id.title_context).performClick();
        MyInfoActivity_ info = host.waitForScreen(MyInfoActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Alice Chen]", 5000));
        assertTrue(host.screen(), host.screen().contains("[Engineer] [E1001] [Female] [Example Co./Research] [Alice Chen] [Profile photo] [My QR code] [Signature]"));

        // a photo from the album, cropped
        info.findViewById(R.id.icon_layout).performClick();
        Screens.tapInDialog(host, "Choose from album");
        Intent album = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        File picked = new File(host.app().getCacheDir(), "holiday.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        host.answer(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.waitForScreen(CropImageActivity.class, 5000);
        host.clickText("OK");
        host.waitForScreen(MyInfoActivity_.class, 5000);
        final RyVCard card = bob.vCards.getVCard("alice@im.company.example");
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                card.load();
                return card.getAvatar() != null;
            }
        }, 10000);
        Bitmap avatar = BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length);
        assertEquals(120, avatar.getWidth());
        assertEquals(120, avatar.getHeight());

        // a new signature
        info.findViewById(R.id.position).performClick();
        SignatureActivity_ signature = host.waitForScreen(SignatureActivity_.class, 5000);
        ((EditText) signature.findViewById(R.id.input)).setText("Out of office");
        assertEquals("17", ((TextView) signature.findViewById(R.id.word_number)).getText().toString());
        assertEquals("[Send]", AndroidHost.text(signature.getCustomActionBar().getToolbarView()));
        host.clickText("Send");
        host.waitForScreen(MyInfoActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Signature] [Out of office]", 5000));

        // her QR code
        info.findViewById(R.id.qr_layout).performClick();
        MyQrCodeActivity_ qr = host.waitForScreen(MyQrCodeActivity_.class, 5000);
        host.settle(1500);
        String scanned = AndroidHost.scanQr((ImageView) qr.findViewById(R.id.qrcode));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Alice Chen\nORG:Research\nTITLE:Engineer\nTEL;TYPE=WORK:010-1001\n"
                + "TEL;TYPE=CELL:13800000001\nEMAIL:alice@example.com\nX-JABBER:alice@im.company.example\nEND:VCARD", scanned);

        // the card that a scanner read from it, and saving it to the phone book
        AddressBookParsedResult read = (AddressBookParsedResult) ResultParser.parseResult(
                new Result(scanned, null, null, BarcodeFormat.QR_CODE));
        qr.startActivity(IntentBuilder.buildVCardInfo(new MideaAddressBookParsedResult(read)));
        VCardInfoActivity_ scannedCard = host.waitForScreen(VCardInfoActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[Alice Chen]") && host.screen().contains("[010-1001]")
                && host.screen().contains("[13800000001]") && host.screen().contains("[alice@example.com]")
                && host.screen().contains("[Engineer]") && host.screen().contains("[Research]"));
        scannedCard.findViewById(R.id.send_message).performClick();
        host.step();
        Intent insert = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Alice Chen", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13800000001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("010-1001", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        // the landline is saved as a work number, not a work mobile
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, -1));
        assertEquals("alice@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Research", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    }
}
