package com.branoro.cloud;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.user.UserModel;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.SsoTokens;
import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * The cloud follows the app's SSO token: renewed (as the login's timer renews it), the cloud
 * takes the new one and goes on without the old; when the server no longer knows the token
 * (ERR_TOKEN_NOT_FOUND), the account is taken as expired and every open cloud screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTokenExpiryTest {

    @Test
    public void followsARenewedTokenAndClosesOnAnExpiredOne() throws Exception {
        final AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "old.txt", "x".getBytes("UTF-8"));
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "old.txt");
        PullToRefreshListView list = (PullToRefreshListView) CloudSession.tab(host, home).findViewById(R.id.file_path_list);

        // renewed: the cloud's store holds the new token, the old one may go
        final String old = token(host);
        LoginBean_.getInstance_(host.app()).updateToken2(true);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String renewed = UserModel.getUser(host.app().getContentResolver(), "alice").getCToken();
                return !old.equals(token(host)) && token(host).equals(renewed);
            }
        }, 10000));
        SsoTokens.revoke(old);
        CloudServer.putFile("alice", 0, 0, "new.txt", "y".getBytes("UTF-8"));
        list.setRefreshing();
        CloudSession.waitForText(host, "new.txt");

        SsoTokens.revoke(token(host));
        // the user pulls the list to refresh it: the server answers that the token is gone
        list.onRefreshComplete();
        host.step();
        list.setRefreshing();
        host.waitForScreen(MainActivity_.class, 15000);
    }

    private static String token(AndroidHost host) {
        return RyConfigBean_.getInstance_(host.app()).getConfiguration().getString("user_ssotoken");
    }
}
