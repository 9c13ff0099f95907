package com.branoro.yzx;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.branoro.common.log.FxLog;

/**
 * Service of the UCPaaS voice account: it waits for the account that YzxBean fetches from the
 * server (broadcast "com.yzx.login") and keeps it while it runs. The UCPaaS voice SDK itself is
 * not part of this build, so no voice connection is opened with the account.
 */
public class ConnectionService extends Service {

    private String clientId;
    private String clientPwd;

    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clientId = intent.getStringExtra("cliend_id");
            clientPwd = intent.getStringExtra("cliend_pwd");
            FxLog.d("yzx", "account received: " + clientId + (clientPwd != null ? "" : " (no password)"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(loginReceiver, new IntentFilter("com.yzx.login"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
