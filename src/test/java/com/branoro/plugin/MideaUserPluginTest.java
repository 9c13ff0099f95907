package com.branoro.plugin;

import android.content.Intent;
import android.provider.ContactsContract;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MideaUserPlugin as an H5 module's script calls it: who is signed in (with the session the
 * module's server calls need), a sign-in from the page, the device's contact picker and the login
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MideaUserPluginTest {

    @Test
    public void userSessionLoginAndPickers() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        H5Page page = H5Page.open(host, main, "To-do");

        H5Page.Answer user = page.call("MideaUserPlugin", "getUser", "[]");
        assertTrue(String.valueOf(user), user.success);
        JSONObject u = new JSONObject(user.message);
        assertEquals("alice", u.getString("uid"));
        assertEquals("Alice Chen", u.getString("cn"));
        assertEquals("Research", u.getString("departmentName"));
        assertTrue(u.getString("sessionkey").length() > 0);
        assertTrue(u.getString("ssoToken").startsWith("sso-"));

        H5Page.Answer map = page.call("MideaUserPlugin", "getUserMap", "[]");
        assertEquals("13800000001", new JSONObject(map.message).getString("mobile"));
        assertEquals("{\"isLogin\":true}", page.call("MideaUserPlugin", "isLogin", "[]").message);

        H5Page.Answer unknown = page.call("MideaUserPlugin", "getWeather", "[]");
        assertFalse(unknown.success);
        assertEquals("INVALID_ACTION", org.apache.cordova.PluginResult.Status.values()[unknown.status].name());

        // the page asks for a phone contact: the device's contact picker is started for a result
        page.call("MideaUserPlugin", "getContact", "[]");
        List<Intent> outside = host.outsideIntents();
        Intent pick = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        // a sign-in from the page: the page then gets the new user
        H5Page.Answer bob = page.call("MideaUserPlugin", "mideaFinanceLogin",
                "[{\"userName\":\"bob\",\"password\":\"bob123\"}]");
        assertTrue(String.valueOf(bob), bob != null && bob.success);
        assertEquals("bob", new JSONObject(bob.message).getString("uid"));

        // the page sends the user to the login screen
        page.send("MideaUserPlugin", "toLogin", "[]");
        Intent login = shadowOf(host.app()).peekNextStartedActivity();
        assertEquals(host.app().getPackageName() + ".LoginActivity", login.getAction());
    }
}
