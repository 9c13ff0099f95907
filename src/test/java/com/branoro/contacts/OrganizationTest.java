/*
 * Starts from the splash screen and first signs in with a wrong password, then with the right one,
 * to check that the organisation tree still arrives. It then browses the tree: the root
 * departments, one department's people, going back up with the back key, a person's card and the
 * search screen. Finally the red envelope picker uses the same tree to pick one person and hands
 * back that person's jid.
 */
package com.branoro.contacts;

import android.view.KeyEvent;
import android.widget.EditText;

import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.GuidePageActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.SplashActivity_;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.ChooseContactsActivity_;
import com.branoro.luckymoney.model.LMType;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The organisation tree (downloaded at the first sign-in, also one after a mistyped password):
 * departments under the company, people with their positions, the path back up (tapped or with
 * the back key), a person's card, the tree's search; up to date, it offers no synchronisation. A red envelope picks a person from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class OrganizationTest {

    @Test
    public void tree() throws Exception {
        AndroidHost host = AndroidHost.start();
        // a mistyped password first: the sign-in that follows still gets the organisation
        host.launch(SplashActivity_.class);
        // A first launch passes through the guide pages, which are skipped to reach the login
        // screen.
        host.waitForScreen(GuidePageActivity_.class, 20000);
        host.current().findViewById(R.id.guide_skip).performClick();
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 10000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("alice999");
        login.findViewById(R.id.login).performClick();
        // The failed attempt is shown as a toast, and the login screen stays open for a retry.
        assertTrue(SignedIn.toast(host, "Wrong user name or password", 20000));
        ((EditText) login.findViewById(R.id.login_password_et)).setText("alice123");
        login.findViewById(R.id.login).performClick();
        // The long wait covers signing in and downloading the organisation.
        MainActivity_ main = host.waitForScreen(MainActivity_.class, 40000);
        SignedIn.tab(host, main, R.id.contact_rbtn);
        main.findViewById(R.id.container_contact).findViewById(R.id.organization_layout).performClick();
        OrganizationActivity_ org = host.waitForScreen(OrganizationActivity_.class, 5000);
        // The root level lists the departments followed by the company path.
        assertTrue(SignedIn.shows(host, "[Research] [Suppliers] [Sales] [Example Co.]", 5000));
        // With the tree up to date, no synchronise entry is shown.
        assertFalse(host.screen().contains("[Synchronise]"));

        Screens.tapRow(host, "Research");
        assertTrue(SignedIn.shows(host, "[Alice Chen] [Engineer] [Bob Li] [Engineer]", 5000));
        // The path above the list now runs from the company down to the opened department.
        assertTrue(host.screen(), host.screen().contains("[Example Co.] [Research]"));
        // onKeyUp is called directly with a back key event, which moves up one level instead of
        // closing the screen.
        org.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(SignedIn.shows(host, "[Research] [Suppliers] [Sales]", 5000));
        // The same activity is still current, so the back key did not finish it.
        assertTrue(org == host.current());

        Screens.tapRow(host, "Sales");
        Screens.tapRow(host, "Dave Zhou");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        // A person's card is opened with that person's jid under the "jid" extra.
        assertEquals("dave@im.company.example", card.getIntent().getStringExtra("jid"));
        card.finish();
        host.waitForScreen(OrganizationActivity_.class, 5000);

        org.findViewById(R.id.search_newgroup_text_panel).performClick();
        // The tree's search opens the contact search with "org" as its search type.
        assertEquals("org", host.waitForScreen(ContactSearchActivity_.class, 5000).getIntent().getStringExtra("searchType"));
        host.current().finish();
        host.waitForScreen(OrganizationActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // a red envelope for one person
        ChooseContactsActivity_.intent(main).type(LMType.Common).quantity(1).startForResult(7);
        ChooseContactsActivity_ lm = host.waitForScreen(ChooseContactsActivity_.class, 5000);
        lm.findViewById(R.id.organization_layout).performClick();
        host.waitForScreen(OrganizationActivity_.class, 5000);
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Bob Li");
        // Tapping a person in picker mode closes both the tree and the picker and returns to the
        // main screen.
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals("bob@im.company.example", shadowOf(lm).getResultIntent().getStringExtra("jid"));
    }
}
