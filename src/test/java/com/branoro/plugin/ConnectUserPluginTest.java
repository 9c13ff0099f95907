package com.branoro.plugin;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.DeptChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ConnectUserPlugin as a module page calls it: colleagues and departments chosen in the choosers
 * (the page's preset ones already in) come back with their details; a colleague's card opens; the
 * stored password goes only to the modules allowed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ConnectUserPluginTest {

    @Test
    public void chooseColleaguesCardAndPassword() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        H5Page page = H5Page.open(host, main, "To-do");

        // the page presets bob (as its uid, any case); OK hands him back with his details
        page.send("ConnectUserPlugin", "orgMuChoose", "[\"Bob\"]");
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        SignedIn.expect(host, "[Bob Li]");
        chooser.findViewById(R.id.ok).performClick();
        H5Page.Answer chosen = page.answer();
        assertTrue(String.valueOf(chosen), chosen != null && chosen.success);
        JSONObject result = new JSONObject(chosen.message);
        assertTrue(result.getBoolean("result"));
        JSONArray people = result.getJSONArray("array");
        assertEquals(1, people.length());
        assertEquals("bob", people.getJSONObject(0).getString("uid"));
        assertEquals("Bob Li", people.getJSONObject(0).getString("cn"));
        assertEquals("13800000002", people.getJSONObject(0).getString("mobile"));
        assertEquals("bob@example.com", people.getJSONObject(0).getString("mail"));

        // single choice: a second pick replaces the first, only the one picked comes back
        page.send("ConnectUserPlugin", "orgChoose", "[]");
        chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        pick(host, "Research");
        pick(host, "Alice Chen");
        pick(host, "Bob Li");
        chooser.findViewById(R.id.ok).performClick();
        people = new JSONObject(page.answer().message).getJSONArray("array");
        assertEquals(1, people.length());
        assertEquals("bob", people.getJSONObject(0).getString("uid"));

        // not-removable preset: neither its strip entry nor its row drops bob; a pick adds to him
        page.send("ConnectUserPlugin", "orgMuChooseNotDel", "[\"bob\"]");
        chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        SignedIn.expect(host, "[Bob Li]");
        RecyclerView strip = (RecyclerView) chooser.findViewById(R.id.selected);
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.del).getVisibility());
        strip.getChildAt(0).performClick();
        chooser.findViewById(R.id.contact_organization).performClick();
        pick(host, "Research");
        SignedIn.expect(host, "[Alice Chen]");
        pick(host, "Bob Li");
        chooser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pick(host, "Sales");
        pick(host, "Dave Zhou");
        chooser.findViewById(R.id.ok).performClick();
        people = new JSONObject(page.answer().message).getJSONArray("array");
        assertEquals(2, people.length());
        assertEquals("bob", people.getJSONObject(0).getString("uid"));
        assertEquals("dave", people.getJSONObject(1).getString("uid"));

        // a department, the page's preset one (Research) already in
        page.send("ConnectUserPlugin", "departmentChoose", "[1,\"g2\"]");
        DeptChooserActivity_ departments = host.waitForScreen(DeptChooserActivity_.class, 5000);
        departments.findViewById(R.id.btn_ok).performClick();
        H5Page.Answer department = page.answer();
        assertTrue(String.valueOf(department), department != null && department.success);
        JSONArray orgs = new JSONObject(department.message).getJSONArray("array");
        assertEquals(1, orgs.length());
        assertEquals("g2", orgs.getJSONObject(0).getString("orgId"));
        assertEquals("Research", orgs.getJSONObject(0).getString("orgName"));
        // the chooser left without a choice: the page is answered, not left waiting
        page.send("ConnectUserPlugin", "departmentChoose", "[1]");
        host.waitForScreen(DeptChooserActivity_.class, 5000).finish();
        H5Page.Answer left = page.answer();
        assertTrue(String.valueOf(left), left != null && !left.success);

        // the To-do module is not one the password is given to
        assertEquals("\"\"", page.call("ConnectUserPlugin", "getUserPassword", "[]").message);

        // a colleague's card
        page.send("ConnectUserPlugin", "vcard", "[\"bob\"]");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        assertEquals("bob@im.company.example", card.getIntent().getStringExtra("jid"));
        SignedIn.expect(host, "[Bob Li]");
    }

    /** Taps the chooser's row with this text once it shows. */
    private static void pick(AndroidHost host, String text) {
        assertTrue(host.screen(), SignedIn.shows(host, text, 20000));
        host.clickText(text);
    }
}
