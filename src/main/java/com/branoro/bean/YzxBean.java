/*
 * Starts and stops the ConnectionService and fetches Yzx client credentials for the logged-in
 * user. afterInject takes the XMPP connection from RyXMPPBean. loadService starts the service,
 * then calls getYzxClient. getYzxClient runs on a background thread through the override in
 * YzxBean_. It asks the REST client for credentials using the connection's JID and the stored
 * session key, and broadcasts them inside this package as a "com.yzx.login" intent.
 */
package com.branoro.bean;

import android.content.Intent;
import android.text.TextUtils;

import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.YzxClientResult;
import com.branoro.yzx.ConnectionService;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class YzxBean extends BaseBean {
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    RyXMPPBean xmppBean;
    @Bean RyConfigBean configBean;
    RyConnection connection;

    @AfterInject
    @Override
    protected void afterInject(){
        super.afterInject();
        // The connection is captured once here, so getYzxClient reads its JID from this object and
        // not from a fresh lookup.
        connection = xmppBean.provideConnection();
    }

    /**
     * 加载云之讯service
     */
    public void loadService() {
        context.startService(new Intent(context, ConnectionService.class));
        getYzxClient();
    }

    /**
     * 停止云之讯service
     */
    public void stopService() {
        context.stopService(new Intent(context, ConnectionService.class));
    }

    /**
     * 获取云之讯 client
     */
    @Background
    public void getYzxClient(){
        // Nothing is fetched unless a user JID is stored, which skips the request when nobody is
        // logged in.
        if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            String myjid = connection.getJid();
            String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
            YzxClientResult clientResult = getApplication().getRestClient().getYzxClient(myjid, sessionKey);
            // A broadcast is sent only when the error handler accepts the result, the content is
            // present, and both the client number and the password are non-empty.
            if (mdRestErrorHandler.checkResult(clientResult) && clientResult.getContent() != null) {
                String clientId = clientResult.getContent().getClientNumber();
                String clientPwd = clientResult.getContent().getClientPwd();
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientPwd)) {
                    // setPackage limits delivery to receivers in this app's own package.
                    context.sendBroadcast(new Intent("com.yzx.login")
                            .setPackage(context.getPackageName())
                            .putExtra("cliend_id",
                                    clientId)
                            .putExtra("cliend_pwd",
                                    clientPwd)
                            .putExtra("sid", "YOUR_YZX_SID")
                            .putExtra("sid_pwd", "YOUR_YZX_SID_PWD"));
                }
            }
        }

    }
}
