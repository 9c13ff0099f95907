/*
 * Signs in as carol, opens the contact chooser from the message tab's title menu, picks two people
 * under one department and confirms. It then waits for the chat screen and checks the toast and
 * the chat title for the three names.
 */
package com.veldevia;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.connect.R;
import com.veldevia.chain.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * A discussion from the supplier's home: the message tab's "new discussion" opens the contact
 * chooser; the home screen makes the discussion of the people picked and opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class DiscussionOutTest {

    @Test
    public void pickedColleaguesMakeADiscussion() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "carol", "carol123", MainActivity_.class);
        // The title's right button has to be tapped first; the create-discussion entry is tapped
        // only after it.
        main.findViewById(R.id.container_message).findViewById(R.id.mc_common_title_right_ibtn).performClick();
        main.findViewById(R.id.container_message).findViewById(R.id.create_discuss).performClick();
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contact_organization).performClick();
        host.step();
        // Research is tapped first, and the two people are then tapped as rows under it.
        OutApp.tapRow(host, "Research");
        OutApp.tapRow(host, "Alice Chen");
        OutApp.tapRow(host, "Bob Li");
        chooser.findViewById(R.id.ok).performClick();

        // The wait allows up to 15 s for the discussion to be made before its chat appears.
        host.waitForScreen(ChatActivity_.class, 15000);
        // The expected names list the signed-in user first, then the picks in the order they were
        // tapped.
        assertTrue(OutApp.toast(host, "Discussion \"Carol Wang,Alice Chen,Bob Li\" created.", 1000));
        assertTrue(host.screen(), host.screen().contains("[Carol Wang,Alice Chen,Bob Li]"));
    }
}
