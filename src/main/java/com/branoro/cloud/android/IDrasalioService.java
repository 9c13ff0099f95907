/*
 * Lists the lifecycle, broadcast, account, network and storage hooks that a pluggable service
 * module implements; getNeedHandleAction fills the given set with the intent actions that the
 * module wants passed to onReceiveAction.
 */
package com.branoro.cloud.android;

import android.content.Intent;

import java.util.Set;

public interface IDrasalioService {

    public void getNeedHandleAction(Set<String> actions);

    public void onCreate();

    public void onDestroy();

    public void onReceiveAction(Intent intent);

    public void onDataCleared(String username);

    public void onClearUserData(String username, boolean isFirst);

    public void onLogined(String username);

    public void onLogout(String username);

    public void onCurrentAccountChanged(String from, String to);

    public void onNetChanged();

    public long needKeepService();

    public long computeUserDataSize(String username);
}
