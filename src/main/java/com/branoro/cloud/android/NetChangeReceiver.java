/*
 * Turns the system connectivity-change broadcast into a start request for DrasalioService. The
 * request carries net_changed, plus try_stop when the broadcast reports no connectivity.
 */
package com.branoro.cloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.drasalio.android.utils.ContextUtils;

public class NetChangeReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "NetChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// A broadcast without the extra counts as connected, so try_stop is not added.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,  false);
			
			Intent servIntent = new Intent(context, DrasalioService.class);
			servIntent.setAction(DrasalioService.ACTION_MAIN);
			servIntent.putExtra("net_changed", true);
			if (noConnectivity) {
				servIntent.putExtra("try_stop", true);
			}

			intent.setPackage(ContextUtils.getPackageName());
			// The service is named by class, so this explicit intent only reaches DrasalioService.
			context.startService(servIntent);
		}
	}
}
