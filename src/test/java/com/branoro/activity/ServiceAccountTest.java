/*
 * Walks one signed-in user through service accounts in a single test, each step starting from the
 * screen the previous one left. It covers the group list, a name search, following the canteen
 * from the add list, its chat menu and a typed keyword, and the news account's submenu page and
 * cookie. It then covers an off-site link, the push switch, the message history, unfollowing, and
 * finally the group adapter's section index fed with four made-up rows. Back-end effects are read
 * from the `Seen` records rather than from the screen. The `messages` helper polls a chat list
 * until its joined texts end with an expected tail.
 */
package com.branoro.activity;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.connect.R;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Service accounts from the Contacts tab: the subscriptions, a search, following a new account and
 * using its menu and keywords, a menu page opened (and its view counted), the history of pushed
 * articles, and unfollowing.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountTest {

    @Test
    public void findFollowUseAndUnfollow() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.contact_rbtn);
        host.clickText("Service accounts");
        ServiceGroupActivity_ group = host.waitForScreen(ServiceGroupActivity_.class, 5000);
        // At the start only Company News is followed, and the count line shows 1.
        SignedIn.expect(host, "[Company News] [News and notices of the company.]");
        assertTrue(host.screen().contains("[1 service accounts]"));

        // search by name
        host.clickText("Search");
        ServiceSearchActivity_ search = host.waitForScreen(ServiceSearchActivity_.class, 5000);
        ((EditText) search.findViewById(R.id.search_et)).setText("help");
        search.findViewById(R.id.btn).performClick();
        SignedIn.expect(host, "[IT Helpdesk]");
        assertFalse(host.screen().contains("Canteen"));
        // Finishing the search returns to the group screen, which is looked up again before its
        // menu is used.
        search.finish();

        // follow the canteen from the accounts not yet followed: its chat opens with the welcome
        group = host.waitForScreen(ServiceGroupActivity_.class, 5000);
        // The group's action menu opens the list of accounts not yet followed.
        shadowOf(group).clickMenuItem(R.id.action_menu);
        host.waitForScreen(ServiceAddActivity_.class, 5000);
        // Company News is missing here because it is already followed.
        SignedIn.expect(host, "[IT Helpdesk] [Help with accounts, devices and software.] [Canteen]");
        host.clickText("Canteen");
        ServiceDetailActivity_ detail = host.waitForScreen(ServiceDetailActivity_.class, 5000);
        SignedIn.expect(host, "[Canteen] [Menus and opening hours.] [Follow]");
        // Following opens the chat directly, with the account's welcome as its first message.
        detail.findViewById(R.id.subscribe_btn).performClick();
        final ServiceChatActivity_ chat = host.waitForScreen(ServiceChatActivity_.class, 5000);
        assertTrue(messages(host, chat, "Welcome! Send \"menu\" for today's menu."));
        // Subscriptions are kept per user as account ids in string form; the canteen is "3".
        assertTrue(Seen.subscriptions("alice").contains("3"));

        // its menu and a typed keyword get the same reply (its first menu's name follows the Keyboard row)
        SignedIn.expect(host, "[Keyboard] [Menu]");
        chat.findViewById(R.id.menu1).performClick();
        // Because only the tail is matched, the welcome followed by the reply proves the reply was
        // appended after it.
        assertTrue(messages(host, chat, "Welcome! Send \"menu\" for today's menu.|Today: noodle soup, rice with vegetables, fruit."));
        // Keyboard swaps the menu bar for the input bar
        host.clickText("Keyboard");
        // Send shows once something is typed
        assertTrue(host.screen(), chat.findViewById(R.id.chat_content).isShown() && !chat.findViewById(R.id.menu1).isShown()
                && !chat.findViewById(R.id.chat_send).isShown());
        ((EditText) chat.findViewById(R.id.chat_content)).setText("Menu ");
        // "Menu " is sent with its trailing space and capital letter, and the assertion below
        // requires it to draw the same reply as the menu button.
        chat.findViewById(R.id.chat_send).performClick();
        // The leading "|" makes the tail follow an earlier message, so both replies and the echoed
        // input are in order.
        assertTrue(messages(host, chat, "|Today: noodle soup, rice with vegetables, fruit.|Menu |Today: noodle soup, rice with vegetables, fruit."));
        chat.finish();
        // The add list still lies under the chat and is closed too, so the group screen returns
        // and shows the new subscription.
        host.waitForScreen(ServiceAddActivity_.class, 5000).finish();
        group = host.waitForScreen(ServiceGroupActivity_.class, 5000);
        SignedIn.expect(host, "[Canteen] [Menus and opening hours.]");
        assertTrue(host.screen().contains("[Company News]"));

        // the news account's submenu opens its web page; the back end counts the view
        host.clickText("Company News");
        final ServiceChatActivity_ news = host.waitForScreen(ServiceChatActivity_.class, 5000);
        SignedIn.expect(host, "[Latest] [More]");
        news.findViewById(R.id.menu2).performClick();
        // The submenu is a popup window, not an activity, so it is taken from the application's
        // shadow.
        PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
        ListView sub = SignedIn.find(popup.getContentView(), ListView.class);
        sub.performItemClick(null, 0, 0);
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 5000);
        final WebView page = SignedIn.find(web.getWindow().getDecorView(), WebView.class);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions share one wait because the page load and the view report may
                // land in either order.
                return shadowOf(page).getLastLoadedUrl() != null && !Seen.serviceStats().isEmpty();
            }
        }, 5000));
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:18080/other/page/news?username=alice&token=sso-"));
        // the user's SSO token is set as the cloud disk's cookie
        String cookie = CookieManager.getInstance().getCookie(shadowOf(page).getLastLoadedUrl());
        // `String.valueOf` turns a missing cookie into "null", so the assert message prints
        // instead of throwing.
        assertTrue(cookie, String.valueOf(cookie).startsWith("mideatest_sso_token=sso-"));
        JsonObject view = Seen.serviceStats().get(0);
        // Account id 1 is the news account, the same id used for its push switch below.
        assertEquals(1, view.get("sid").getAsInt());
        assertEquals("alice", view.get("mip").getAsString());
        web.finish();
        // a menu page on another host opens without the user's token
        host.waitForScreen(ServiceChatActivity_.class, 5000);
        // Calls the jump handler directly with a URL on another host, to reach the branch that
        // adds nothing to the address.
        news.handleJumpUrl("Partner", "http://partner.example/page", "Company News");
        ModuleWebActivity_ partner = host.waitForScreen(ModuleWebActivity_.class, 5000);
        // The URL arrives exactly as passed, with no user name or token appended.
        assertEquals("http://partner.example/page", partner.getIntent().getStringExtra("url"));
        partner.finish();

        // its details lead to the history of what it pushed
        host.waitForScreen(ServiceChatActivity_.class, 5000);
        shadowOf(news).clickMenuItem(R.id.serviceInfo);
        ServiceDetailActivity_ newsDetail = host.waitForScreen(ServiceDetailActivity_.class, 5000);
        SignedIn.expect(host, "[Enter]");
        // its pushes switched off and on again there: the back end is told each time
        CheckBox receive = (CheckBox) newsDetail.findViewById(R.id.switch_updata_data);
        // `setChecked` only notifies when the state changes. If the box starts ticked, `true` does
        // nothing and `false` sends the switch-off that the next wait expects to see recorded for
        // account "1".
        receive.setChecked(true);
        receive.setChecked(false);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Seen.pushesOff("alice", "1");
            }
        }, 5000));
        // Switching back on must clear that record, shown by the negated wait.
        receive.setChecked(true);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Seen.pushesOff("alice", "1");
            }
        }, 5000));
        host.clickText("Message history");
        final ServiceHistoryActivity_ history = host.waitForScreen(ServiceHistoryActivity_.class, 5000);
        // The list sits inside a pull-to-refresh wrapper, so the inner ListView is found beneath
        // it.
        final ListView pushed = SignedIn.find(history.findViewById(R.id.pullToRefreshListView), ListView.class);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushed.getAdapter().getCount() > 0;
            }
        }, 5000));
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pushed.getAdapter().getCount(); i++) {
            Object item = pushed.getAdapter().getItem(i);
            // Only message items with rich texts contribute titles; any other adapter item is
            // skipped.
            if (item instanceof ServiceMessageInfo && ((ServiceMessageInfo) item).getRichTexts() != null) {
                for (ServiceRichTextInfo t : ((ServiceMessageInfo) item).getRichTexts()) {
                    titles.append(t.getTitle()).append('|');
                }
            }
        }
        // "Volunteer day" and "Security training" must be adjacent, which shows that one message's
        // rich texts keep their order.
        assertTrue(titles.toString(), titles.toString().contains("Quarterly results published|")
                && titles.toString().contains("Volunteer day|Security training|"));
        history.finish();
        host.waitForScreen(ServiceChatActivity_.class, 5000).finish();

        // unfollowing the canteen from its details
        group = host.waitForScreen(ServiceGroupActivity_.class, 5000);
        host.clickText("Canteen");
        ServiceChatActivity_ canteen = host.waitForScreen(ServiceChatActivity_.class, 5000);
        shadowOf(canteen).clickMenuItem(R.id.serviceInfo);
        ServiceDetailActivity_ canteenDetail = host.waitForScreen(ServiceDetailActivity_.class, 5000);
        // These pauses let the detail screen load and its menu open before the dialog is clicked;
        // there is no condition to wait on.
        host.settle(500);
        shadowOf(canteenDetail).clickMenuItem(R.id.action_more);
        host.settle(300);
        SignedIn.clickInDialog(host, "Unfollow");
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The unfollow counts only once the back end has removed account "3" from the
                // user's subscriptions.
                return !Seen.subscriptions("alice").contains("3");
            }
        }, 5000));

        // the list's sections (A, A, B, C here) point at the first row of each letter
        List<ServiceSubscribeInfo> rows = new ArrayList<>();
        // Sections follow the rows' first letters: A is 0, B is 1, C is 2. BETA at position 2
        // starts section 1 and CARGO at 3 starts section 2. APEX at 1 is in section 0 and BETA at
        // 2 in section 1.
        for (String letter : new String[] {"ALPHA", "APEX", "BETA", "CARGO"}) {
            ServiceSubscribeInfo info = new ServiceSubscribeInfo();
            info.setLetter(letter);
            rows.add(info);
        }
        // This replaces the rows of the live group screen's adapter, which the unfollow flow above
        // no longer needs.
        group.adapter.setData(rows);
        assertEquals(2, group.adapter.getPositionForSection(1));
        assertEquals(3, group.adapter.getPositionForSection(2));
        assertEquals(0, group.adapter.getSectionForPosition(1));
        assertEquals(1, group.adapter.getSectionForPosition(2));
    }

    /** Waits until the chat's messages (their texts joined by "|") end with these. */
    private static boolean messages(AndroidHost host, final Activity chat, final String last) {
        final ListView list = SignedIn.find(chat.findViewById(R.id.pullToRefreshListView), ListView.class);
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StringBuilder s = new StringBuilder();
                // The adapter may not be set yet on early polls, so the loop ends at once and
                // yields an empty string.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof ServiceMessageInfo) {
                        // A separator goes only between messages, so two texts join as "a|b".
                        s.append(s.length() == 0 ? "" : "|").append(((ServiceMessageInfo) item).getContent());
                    }
                }
                // `endsWith` lets callers pass only the tail they care about; earlier messages may
                // precede it.
                return s.toString().endsWith(last);
            }
        }, 5000);
    }
}
