package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.branoro.plugin.H5Page;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a module's page (its Share menu): what the page's script tells about itself (title,
 * share range) opens the share panel with every target; shared to a colleague, the page goes to
 * him as a chat message that carries the link, addressed to him instead of the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void pageSharedToAColleague() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        H5Page page = H5Page.open(host, main, "To-do");
        // the web view tells that the page has loaded (Robolectric's does not)
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());

        // a page that may not be shared (0): only the toast, no share panel
        page.screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"title\\\":\\\"Open items\\\",\\\"shareRange\\\":0}\"");
        assertTrue(SignedIn.toast(host, "该内容不能分享", 5000));
        host.settle(500);
        assertTrue(host.current() instanceof ModuleWebActivity_);

        // the page's script answers what it is and who may see it (2: everyone)
        page.screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"title\\\":\\\"Open items\\\",\\\"description\\\":\\\"What waits for you\\\",\\\"shareRange\\\":2}\"");
        ShareActivity_ share = host.waitForScreen(ShareActivity_.class, 5000);
        for (int id : new int[]{R.id.share_connect_layout, R.id.share_sns_layout, R.id.share_weixin_layout,
                R.id.share_weixin_circle_layout, R.id.share_qq_layout, R.id.share_qzone_layout}) {
            assertEquals(View.VISIBLE, share.findViewById(id).getVisibility());
        }

        // to a colleague: the chooser (its own tests pick through it) answers as its single choice does;
        // carol first, her confirmation cancelled, then bob
        share.findViewById(R.id.share_connect_layout).performClick();
        Activity first = host.waitForScreen(ContactChooserActivity_.class, 5000);
        first.setResult(Activity.RESULT_OK, new Intent().putExtra("jids", new String[]{"carol@im.company.example"}));
        first.finish();
        host.waitForScreen(ShareActivity_.class, 5000);
        shadowOf(host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancel).performClick();
        share.findViewById(R.id.share_connect_layout).performClick();
        Activity chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        assertTrue(chooser.getIntent().getBooleanExtra("isSingleChoonse", false));
        chooser.setResult(Activity.RESULT_OK, new Intent().putExtra("jids", new String[]{"bob@im.company.example"}));
        chooser.finish();
        host.waitForScreen(ShareActivity_.class, 5000);
        PopupWindow confirm = shadowOf(host.app()).getLatestPopupWindow();
        assertTrue(confirm.isShowing());
        assertEquals("[Open items]", AndroidHost.text(confirm.getContentView().findViewById(R.id.title)));
        confirm.getContentView().findViewById(R.id.btn_sure).performClick();
        final RyXMPPBean_ xmpp = RyXMPPBean_.getInstance_(host.app());
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !xmpp.provideMessageManager().getMessages("bob@im.company.example", 0, 1).isEmpty();
            }
        }, 5000));
        List<RyMessage> sent = xmpp.provideMessageManager().getMessages("bob@im.company.example", 0, 1);
        assertEquals("Open items", sent.get(0).getBody());
        String url = sent.get(0).getExtra().get("url");
        assertTrue(url, url.endsWith("username=bob"));
        assertEquals("bob@im.company.example", sent.get(0).getExtra().get("sendJid"));
        host.waitForScreen(ModuleWebActivity_.class, 5000);
    }
}
