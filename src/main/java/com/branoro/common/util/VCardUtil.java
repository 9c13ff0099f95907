/*
 * Builds business-card data as a contact-insert intent, turns that intent back into vCard 3.0
 * text, and renders any text as a QR code bitmap with ZXing. createVcard2DCode expects an intent
 * from createVcardData, because it reads the same extra keys back, including the jid extra, which
 * is not a contacts field. Empty or missing fields are skipped, so the card holds only filled
 * lines.
 */
package com.branoro.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes of texts and of business cards (vCard 3.0).
 */
public class VCardUtil {

    /** Extra of the card intent that carries the IM address. */
    private static final String EXTRA_JID = "jid";

    /**
     * The size in pixels of a code asked for in dp.
     */
    public static int completeWidth(int width, Resources resources) {
        // Rounds like a dp conversion: 75 at density 1.5 is 112.5, plus 0.5 gives 113.
        return (int) (width * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * A contact-insert intent holding the card's fields; null fields are left out.
     */
    public static Intent createVcardData(String name, String org, String title, String workPhone,
                                         String phone, String email, String jid) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // The raw-contact content type targets the contacts insert screen, which reads the Insert
        // extras below.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, org);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, workPhone);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        // The IM address has no Insert extra, so it goes under EXTRA_JID, which createVcard2DCode
        // reads back as X-JABBER.
        intent.putExtra(EXTRA_JID, jid);
        return intent;
    }

    /**
     * The QR code of the card that createVcardData built.
     */
    public static Bitmap createVcard2DCode(Context context, Intent data, int width) throws WriterException {
        // The fields follow BEGIN and VERSION in a fixed order, each line ends with a newline, and
        // END closes the card.
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        append(sb, "N:", data.getStringExtra(ContactsContract.Intents.Insert.NAME));
        append(sb, "ORG:", data.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        append(sb, "TITLE:", data.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        append(sb, "TEL;TYPE=WORK:", data.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        append(sb, "TEL;TYPE=CELL:", data.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        append(sb, "EMAIL:", data.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        append(sb, "X-JABBER:", data.getStringExtra(EXTRA_JID));
        sb.append("END:VCARD");
        return create2DCode(sb.toString(), width);
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            // A null or empty value writes nothing, so no property line appears with an empty
            // value.
            sb.append(name).append(value).append('\n');
        }
    }

    /**
     * A black-on-white QR code of the text, width pixels square.
     */
    public static Bitmap create2DCode(String text, int width) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of one module keeps a thin quiet zone around the code, and UTF-8 lets non-Latin
        // names be encoded.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width, hints);
        // The bitmap takes the matrix's own size, which can exceed width when the code needs more
        // modules than that many pixels.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixels are filled row by row: pixel (x, y) lands at y * w + x, which matches
                // the stride w passed to setPixels.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
