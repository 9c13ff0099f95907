package com.branoro.contacts;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.WalletSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;

/**
 * Bob signs in, signs out in the settings, and alice signs in: her new chat's contact chooser
 * searches her own directory, where bob is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class SwitchUserSearchTest {

    @Test
    public void searchAfterSwitch() throws Exception {
        AndroidHost host = AndroidHost.start();
        SignedIn.main(host, "bob", "bob123");
        MainActivity_ main = WalletSteps.switchUser(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.message_rbtn);
        main.findViewById(R.id.create_chat).performClick();
        host.waitForScreen(ContactChooserActivity_.class, 5000);
        WalletSteps.searchInChooser(host, "Bob", "Bob Li");
        assertEquals("bob@im.company.example", host.waitForScreen(ChatActivity_.class, 10000).getIntent().getStringExtra("jid"));
    }
}
