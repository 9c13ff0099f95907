/*
 * Runs the phone book against three device contacts added before sign-in, one stored with spaces
 * and one with a dash. It checks the list order, then calls a contact three ways: from a list row,
 * from the dial pad, and from the search screen. Each call is read back through lastDial, which
 * reports the last dial intent the app sent out.
 */
package com.branoro.contacts;

import android.content.Intent;
import android.widget.EditText;

import com.branoro.activity.ContactBookActivity_;
import com.branoro.activity.ContactBookSearchActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;
import testhost.HostContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The phone book (for users with the conference-call role): the device's contacts by the pinyin
 * of their names, calling one, the dial pad that filters by number (spaces in stored numbers
 * ignored) and refuses a wrong number, and the search by name or number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class ContactBookTest {

    @Test
    public void phoneBook() throws Exception {
        AndroidHost host = AndroidHost.start();
        HostContacts.add("Zhang Wei", "138 0013 8000");
        HostContacts.add("Li Na", "13900001111");
        HostContacts.add("Wang Fang", "010-62345678");
        MainActivity_ main = SignedIn.main(host, "bob", "bob123");
        SignedIn.tab(host, main, R.id.contact_rbtn);
        host.clickText("Phone contacts");
        ContactBookActivity_ book = host.waitForScreen(ContactBookActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "[Zhang Wei]", 5000));
        String list = host.screen();
        // The three names start with L, W and Z, so the list must show them in exactly that order.
        assertTrue(list, list.indexOf("[Li Na]") < list.indexOf("[Wang Fang]")
                && list.indexOf("[Wang Fang]") < list.indexOf("[Zhang Wei]"));

        Screens.tapRow(host, "Li Na");
        // Tapping a row opens a dialog offering to call the stored number.
        Screens.tapInDialog(host, "Call 13900001111");
        assertEquals("tel:13900001111", lastDial(host));

        // The floating button opens the dial pad inside the same screen, so its keys are found on
        // book.
        book.findViewById(R.id.floating_button).performClick();
        // These keys type 1380013. That is a prefix of Zhang Wei's 138 0013 8000 once its spaces
        // are dropped, but not of Li Na's 13900001111. So Li Na leaves the list and Zhang Wei
        // stays.
        for (int digit : new int[] {R.id.dialer_num1, R.id.dialer_num3, R.id.dialer_num8, R.id.dialer_num0,
                R.id.dialer_num0, R.id.dialer_num1, R.id.dialer_num3}) {
            book.findViewById(digit).performClick();
        }
        assertTrue(Screens.waitText(host, "Li Na", false, 5000));
        assertTrue(host.screen().contains("[Zhang Wei]"));
        // A seven-digit number is refused with a toast, and no dial intent is sent.
        book.findViewById(R.id.phone_call).performClick();
        assertTrue(SignedIn.toast(host, "号码不正确", 5000));
        // Appending 80009 makes 138001380009, twelve digits. Delete then removes the last one and
        // leaves 13800138000, the number checked below.
        for (int digit : new int[] {R.id.dialer_num8, R.id.dialer_num0, R.id.dialer_num0, R.id.dialer_num0, R.id.dialer_num9}) {
            book.findViewById(digit).performClick();
        }
        host.clickText("Delete");
        assertEquals("13800138000", ((EditText) book.findViewById(R.id.phone_num)).getText().toString());
        book.findViewById(R.id.phone_call).performClick();
        Screens.tapInDialog(host, "Phone call");
        assertEquals("tel:13800138000", lastDial(host));

        book.findViewById(R.id.li_search).performClick();
        ContactBookSearchActivity_ search = host.waitForScreen(ContactBookSearchActivity_.class, 5000);
        ((EditText) search.findViewById(com.branoro.core.R.id.search)).setText("Wang");
        assertTrue(SignedIn.shows(host, "[Wang Fang]", 5000));
        assertFalse(host.screen().contains("[Li Na]"));
        ((EditText) search.findViewById(com.branoro.core.R.id.search)).setText("62345");
        assertTrue(SignedIn.shows(host, "[Wang Fang]", 5000));
        Screens.tapRow(host, "Wang Fang");
        Screens.tapInDialog(host, "Call 010-62345678");
        // The dial keeps the dash exactly as the number is stored.
        assertEquals("tel:010-62345678", lastDial(host));
    }

    private static String lastDial(AndroidHost host) {
        // This takes the newest recorded intent, so it must run right after the call under test.
        // If no intent was recorded, get(-1) throws and the test fails. The action must be DIAL,
        // which opens the dialer rather than placing the call.
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }
}
