package com.branoro.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branoro.activity.ContactBookChooserActivity_;
import com.branoro.activity.CreateGroupActivity_;
import com.branoro.activity.DeptChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.OrganizationDeptChooserActivity_;
import com.branoro.activity.OutmanChooserActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.WriteGroupNameActivity_;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.helper.IntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

import testhost.AndroidHost;
import testhost.HostContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers that hand back departments, phone contacts and outside people: departments for a
 * new group (their members go on to the group's name), departments for a page (as the H5
 * plugin asks), up to eight phone contacts, and meeting guests from outside (name, mail and
 * mobile checked).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {

    @Test
    public void departmentsPhoneContactsGuests() throws Exception {
        AndroidHost host = AndroidHost.start();
        HostContacts.add("Zhang Wei", "13800138000");
        HostContacts.add("Li Na", "13900001111");
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");

        // a group of whole departments
        main.findViewById(R.id.container_message).findViewById(R.id.mc_common_title_right_ibtn).performClick();
        main.findViewById(R.id.department_create_discuss).performClick();
        host.waitForScreen(CreateGroupActivity_.class, 5000).findViewById(R.id.group_by_department).performClick();
        OrganizationDeptChooserActivity_ depts = host.waitForScreen(OrganizationDeptChooserActivity_.class, 5000);
        Object groups = ((ListView) depts.findViewById(com.branoro.core.R.id.listView)).getAdapter();
        check(host, "Research");
        check(host, "Sales");
        assertTrue(SignedIn.shows(host, "[Research] [Delete] [Sales] [Delete] [OK (3)]", 5000));
        depts.findViewById(R.id.ok).performClick();
        WriteGroupNameActivity_ write = host.waitForScreen(WriteGroupNameActivity_.class, 5000);
        assertEquals(Arrays.asList("alice@im.company.example", "bob@im.company.example", "dave@im.company.example"),
                write.getIntent().getStringArrayListExtra("jids"));
        write.finish();
        host.waitForScreen(CreateGroupActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);
        // the closed picker's list no longer hears the bus
        assertFalse(EventBus.getDefault().isRegistered(groups));

        // departments for a page
        main.startActivityForResult(ConnectIntentBuilder.buildDeptChooser(true, false, null), 1);
        DeptChooserActivity_ chooser = host.waitForScreen(DeptChooserActivity_.class, 5000);
        // chosen by the word beside its name, which shows whole; the tap falls to the control under it
        View choose = AndroidHost.findText(Screens.row(host, "Sales"), "Choose");
        assertTrue(host.screen(), choose != null && ChooserModesTest.whole(choose));
        while (!choose.isClickable()) {
            choose = (View) choose.getParent();
        }
        choose.performClick();
        chooser.findViewById(R.id.btn_ok).performClick();
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals("[{\"orgName\":\"Sales\",\"orgId\":\"g4\"}]",
                shadowOf(chooser).getResultIntent().getStringExtra("EXTRA_CHOOSE_USER"));

        // phone contacts
        main.startActivityForResult(new Intent(main, ContactBookChooserActivity_.class), 3);
        ContactBookChooserActivity_ book = host.waitForScreen(ContactBookChooserActivity_.class, 5000);
        Screens.tapRow(host, "Zhang Wei");
        Screens.tapRow(host, "Li Na");
        book.findViewById(R.id.ok).performClick();
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals("[{\"mobile\":\"13800138000\",\"name\":\"Zhang Wei\"},{\"mobile\":\"13900001111\",\"name\":\"Li Na\"}]",
                shadowOf(book).getResultIntent().getStringExtra("EXTRA_CHOOSE_USER"));

        // guests from outside
        main.startActivityForResult(IntentBuilder.buildOutmanChooser(null), 11);
        OutmanChooserActivity_ guests = host.waitForScreen(OutmanChooserActivity_.class, 5000);
        ((EditText) guests.findViewById(R.id.et_name)).setText("Erin Ma");
        ((EditText) guests.findViewById(R.id.et_email)).setText("erin@partner");
        ((EditText) guests.findViewById(R.id.et_phone)).setText("13712345678");
        guests.findViewById(R.id.btn_add).performClick();
        assertTrue(SignedIn.toast(host, "The e-mail address is not valid.", 5000));
        ((EditText) guests.findViewById(R.id.et_email)).setText("erin@partner.example");
        guests.findViewById(R.id.btn_add).performClick();
        host.step();
        assertTrue(ChooserModesTest.whole(AndroidHost.findText(guests.findViewById(R.id.selected), "Erin Ma"))
                && ChooserModesTest.whole(AndroidHost.findText(guests.findViewById(R.id.selected), "Delete")));
        guests.findViewById(R.id.channel_chooser_now_ok).performClick();
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals(11, shadowOf(guests).getResultCode());
        assertEquals(Arrays.asList("Erin Ma,erin@partner.example,13712345678;"),
                Arrays.asList(shadowOf(guests).getResultIntent().getStringArrayExtra("names")));
    }

    /** Ticks the department's box. */
    private static void check(AndroidHost host, String name) {
        Screens.row(host, name).findViewById(com.branoro.core.R.id.checkbox).performClick();
        host.step();
    }

}
