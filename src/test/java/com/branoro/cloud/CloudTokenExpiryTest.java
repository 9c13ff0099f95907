package com.branoro.cloud;

import com.branoro.activity.MainActivity_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SsoTokens;
import standin.cloud.CloudServer;
import testhost.AndroidHost;

/**
 * When the server no longer knows the cloud token (ERR_TOKEN_NOT_FOUND), the account is taken as
 * expired and every open cloud screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTokenExpiryTest {

    @Test
    public void anExpiredTokenClosesTheCloudScreens() throws Exception {
        AndroidHost host = AndroidHost.start();
        CloudServer.putFile("alice", 0, 0, "old.txt", "x".getBytes("UTF-8"));
        MainActivity_ main = CloudSession.login(host, "alice", "alice123");
        HomeActivity home = CloudSession.openCloud(host, main);
        CloudSession.waitForText(host, "old.txt");

        PullToRefreshListView list = (PullToRefreshListView) CloudSession.tab(host, home).findViewById(R.id.file_path_list);

        SsoTokens.revoke(RyConfigBean_.getInstance_(host.app()).getConfiguration().getString("user_ssotoken"));
        // the user pulls the list to refresh it: the server answers that the token is gone
        list.setRefreshing();
        host.waitForScreen(MainActivity_.class, 15000);
    }
}
