package com.veldevia;

import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * The Shenzhou wallet of a user with the MideaLink_wallet role: the "me" tab's wallet row gets a
 * login token for the user's guide account and opens the wallet's start page with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShenzhouWalletOutTest {

    @Test
    public void walletRowOpensTheWalletWithAToken() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.mmm_test).performClick();

        ModuleWebActivity_ web = host.waitForScreen(ModuleWebActivity_.class, 15000);
        String url = web.getIntent().getStringExtra("url");
        String prefix = "https://wallet.example/";
        assertTrue(url, url.startsWith(prefix + "widget/wallet/pay1pay/2.0.0.0/auth/req?platId=3&loginName=WG3001&token="));
        // the wallet's web host (here the stand-in) takes the token and shows the user's wallet
        InputStream in = new URL("http://127.0.0.1:18082/shenzhou/" + url.substring(prefix.length())).openStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            page.write(buf, 0, n);
        }
        in.close();
        assertTrue(page.toString("UTF-8"), page.toString("UTF-8").contains("Dave Zhou"));
    }
}
