/*
 * Drives the wallet's Cordova plugin as a page script would: alice signs in, her account is
 * readied and topped up, the campus card module opens from the wallet grid, and its WebView is
 * found. Each action goes through the bridge's exec with a fresh callback id, and its answer is
 * read back from the last script the WebView evaluated. That script must be the callbackFromNative
 * call for that id, so calls are sent and answered one at a time. Actions that charge money answer
 * only after the pay screen's password is typed, so payWithPassword sits between send and answer.
 */
package com.branoro.wallet;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet's Cordova plugin as a wallet H5 module (the campus card, opened from the wallet grid)
 * calls it: the wallet and campus card balances, a campus card top-up paid on the pay screen, and a
 * merchant's order paid and then checked with the pay password (a wrong one goes back as an error).
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPluginTest {

    /**
     * The host, the page and the id counter are shared by the helpers below for the whole test.
     */
    private AndroidHost host;
    private WebView page;
    private int nextId;

    @Test
    public void thePagesWalletActions() throws Exception {
        host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        // The amount is in cents: 50000 shows below as a wallet balance of "500.00".
        WalletSteps.recharge(bean, "50000", "135790");
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Campus card");
        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 10000);
        page = find(web.getWindow().getDecorView());

        assertEquals("500.00", call("walletBalance", "[]").getString("balance"));
        assertEquals("0.00", call("ecardBalance", "[]").getString("balance"));

        // The top-up is in yuan: 20 moves onto the card (20.00) and off the wallet (500.00 - 20 =
        // 480.00).
        String id = send("rechargeEcard", "[\"20\"]");
        WalletSteps.payWithPassword(host, "135790");
        JSONObject topUp = answer(id);
        assertTrue(topUp.toString(), topUp.getBoolean("result"));
        assertEquals("20.00", call("ecardBalance", "[]").getString("balance"));
        assertEquals("480.00", call("walletBalance", "[]").getString("balance"));

        // a merchant's order: no trade number is refused, a wrong password goes back as the error
        assertEquals("交易单号错误", call("commonTrade", "[{\"tradeType\":1}]").getString("msg"));
        // 1500 cents matches the "15" yuan amount the trade sends for this order.
        String tradeNo = merchantOrder("alice", "1500", "Canteen lunch");
        // The %d is the tradeType, 1 or 2, filled by String.format before each send.
        String trade = "[{\"tradeNo\":\"" + tradeNo + "\",\"tradeType\":%d,\"amount\":\"15\",\"title\":\"Canteen lunch\","
                + "\"businessType\":1}]";
        id = send("commonTrade", String.format(trade, 1));
        // A pay password other than the account's 135790 is refused with resultCode 1001.
        WalletSteps.payWithPassword(host, "000000");
        JSONObject refused = answer(id);
        assertEquals(refused.toString(), "1001", refused.getString("resultCode"));
        id = send("commonTrade", String.format(trade, 1));
        WalletSteps.payWithPassword(host, "135790");
        JSONObject paid = answer(id);
        assertTrue(paid.toString(), paid.getBoolean("success"));
        assertEquals(tradeNo, paid.getString("content"));
        id = send("commonTrade", String.format(trade, 2));
        WalletSteps.payWithPassword(host, "135790");
        assertEquals("交易成功", answer(id).getString("content"));
        // 465.00 is 480.00 less the order's 15.
        assertEquals("465.00", call("walletBalance", "[]").getString("balance"));

        // 0.29 * 100 is 28.999..., yet the card gets the whole 29 cents
        id = send("rechargeEcard", "[\"0.29\"]");
        WalletSteps.payWithPassword(host, "135790");
        answer(id);
        assertEquals("20.29", call("ecardBalance", "[]").getString("balance"));
    }

    /** The page's script: window._cordovaNative.exec("MideaWalletPlugin", action, id, args). */
    private String send(String action, String args) {
        // Ids count up per test, e.g. "MideaWalletPlugin1" first, so each answer can be matched to
        // its call.
        String id = "MideaWalletPlugin" + (++nextId);
        SystemWebViewEngine.Bridge bridge =
                (SystemWebViewEngine.Bridge) shadowOf(page).getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
        // Arguments are service, action, callback id and the JSON array of arguments, as the
        // page's exec passes them.
        bridge.exec("MideaWalletPlugin", action, id, args);
        return id;
    }

    /** The argument of the cordova.callbackFromNative call the page got for this id. */
    private JSONObject answer(String id) throws Exception {
        final String head = "cordova.callbackFromNative(\"" + id + "\",";
        // Polls up to 15 seconds for the page's last evaluated script to be this id's callback.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String js = shadowOf(page).getLastEvaluatedJavascript();
                return js != null && js.startsWith(head);
            }
        }, 15000);
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Checked again because the wait's result is not used; a later script for another id also
        // fails here.
        assertTrue("no answer to " + id + ", last script " + js, js != null && js.startsWith(head));
        // Takes the text between the first '[' and the last ']', the callback's message array, so
        // that array must hold a single JSON object.
        return new JSONObject(js.substring(js.indexOf('[') + 1, js.lastIndexOf(']')));
    }

    private JSONObject call(String action, String args) throws Exception {
        return answer(send(action, args));
    }

    /** The module's own server opens an order on the wallet for the user. */
    private static String merchantOrder(String payer, String cents, String goods) throws Exception {
        // Posts a form to the module's server on the local port 18081 and returns the tradeNo from
        // the reply's content object.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/wallet/merchant/order.json")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        OutputStream out = c.getOutputStream();
        // Spaces become '+' as in form encoding, e.g. "goodsName=Canteen+lunch".
        out.write(("payer=" + payer + "&amount=" + cents + "&goodsName=" + goods.replace(' ', '+')).getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        // The "\A" delimiter makes the Scanner read the whole reply as one token.
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(reply).getJSONObject("content").getString("tradeNo");
    }

    /**
     * Depth-first search in child order; returns the first WebView met, or null if the tree has
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
