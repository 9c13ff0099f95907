/*
 * Keeps one shared helper that, at startup, works out whether it runs in the app's main process or
 * in a separately named process. Only in the main process does it bind to the account and
 * thumbnail services inside this package. attachBaseContext must run before onCreate, because
 * onCreate reads the process flag that it sets. The two connection callbacks fill fields that the
 * getters read: the account callback configures logging and registers listeners, and the thumbnail
 * callback configures the thumbnail service and builds the image cache. onTerminate unbinds both
 * services and stops DrasalioService with its ACTION_MAIN action.
 */
package com.branoro.cloud.android;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.log.LogCtrl;

import com.branoro.ConnectApplication;
import com.branoro.ConnectApplication_;
import com.branoro.cloud.android.config.CloudConfig;
import com.branoro.cloud.android.thumb.IThumbService;
import com.branoro.cloud.android.user.IAccountListener;
import com.branoro.cloud.android.user.IAccountService;
import com.branoro.cloud.android.user.IAuthExpiredListener;
import com.branoro.cloud.android.user.UserInfo;
import com.branoro.cloud.android.util.ImageCache;
import com.branoro.cloud.android.util.PathUtil;
import com.branoro.event.ConnectEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CloudBasicHelper {

    /**
     * Appended to the package name to form the broadcast action; for example, package "a.b" gives
     * "a.b.AUTH_EXPIRED".
     */
    public static final String ACTION_AUTH_EXPIRED=".AUTH_EXPIRED";

    private static final String TAG = CloudBasicHelper.class.getSimpleName();

    private static CloudBasicHelper sInstance;

    /**
     * Created lazily on the first call, with no locking.
     */
    public static CloudBasicHelper getInstance() {
        if (sInstance == null)
            sInstance = new CloudBasicHelper();
        return sInstance;
    }

    /**
     * True when this process's name differs from the package name; onCreate then skips service
     * binding and path setup.
     */
    private boolean mRunInServiceProcess = false;
    private IAccountService mAccountManager;
    /**
     * Set on the first connection and never cleared here, so after a disconnect it still separates
     * "lost" from "never connected".
     */
    private boolean mAccountManagerConnected = false;
    private ImageCache mImageCache;
    private IThumbService mThumbManager;
    private ToastUtil mToastUtil;

    public void attachBaseContext(Context base) {
        checkRunningProcess(base);
    }

    /**
     * Finds this process by matching its pid in the running-process list; if no entry matches, the
     * flag stays false and the process is treated as the main one.
     */
    private void checkRunningProcess(Context base) {
        ActivityManager activityManager = (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();

        int pid = android.os.Process.myPid();
        ActivityManager.RunningAppProcessInfo myInfo = null;
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {
                myInfo = info;
                break;
            }
        }

        if (myInfo != null) {
            mRunInServiceProcess = !TextUtils.equals(myInfo.processName, base.getPackageName());
            Log.v(TAG, "Process: " + myInfo.processName + " started");
        }
    }

    public void onCreate() {

        // Runs in every process, whatever the check above decided.
        DrasalioProvider.init(getApplication(), DrasalioProvider.class);

        if (!mRunInServiceProcess) {
            bindService(new Intent(MidConstants.ACTION_SERV_ACCOUNT), mAccountServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(MidConstants.ACTION_SERV_THUMB), mThumbServiceConnection, Context.BIND_AUTO_CREATE);

            PathUtil.initial(getApplication());
        }
        // A config load failure is only logged, so the toast helper below is still created.
        try {
            CloudConfig.init(getApplication());
        } catch (Exception e) {
            Log.e(TAG, "Load Default configuration file exception.");
        }

        mToastUtil = new ToastUtil(getApplication());
    }

    private ConnectApplication getApplication() {
        return ConnectApplication_.getInstance();
    }

    public void onTerminate() {
        getApplication().unbindService(mThumbServiceConnection);
        getApplication().unbindService(mAccountServiceConnection);

        Intent intent = new Intent(getApplication(), DrasalioService.class);
        intent.setAction(DrasalioService.ACTION_MAIN);
        getApplication().stopService(intent);
    }

    /**
     * Returns the cached interface when present, and throws if the service never connected. After
     * a drop it rebinds and polls every 50 ms. Being synchronized, wait releases this helper's
     * lock between checks. Connection callbacks arrive on the main thread, so this must be called
     * from another thread.
     */
    public synchronized IAccountService getAccountManager() {
        if (mAccountManager != null)
            return mAccountManager;
        if (!mAccountManagerConnected)
            throw new IllegalStateException("account service is null");

        bindService(new Intent(MidConstants.ACTION_SERV_ACCOUNT), mAccountServiceConnection, Context.BIND_AUTO_CREATE);

        // Poll until the service connection delivers the account manager again
        while (mAccountManager == null) {
            try {
                wait(50);
            } catch (InterruptedException e) {
                ;
            }
        }

        return mAccountManager;
    }

    public synchronized boolean isAccountManagerReady() {
        return mAccountManager != null;
    }

    public ToastUtil getToastUtil() {
        return mToastUtil;
    }

    /**
     * Built lazily once the thumbnail service is connected; until then it returns null.
     */
    public ImageCache getImageCache() {
        if (mImageCache == null && mThumbManager != null) {
            mImageCache = new ImageCache(getApplication().getApplicationContext(), mThumbManager);
        }
        return mImageCache;
    }

    /**
     * Returns an empty string when the thumbnail service is absent or the remote call fails; -1,
     * -1 are passed for the size arguments.
     */
    public String getCacheImagePath(long fid) {
        String result = "";
        IThumbService thumbManager = mThumbManager;
        if (thumbManager == null)
            return result;
        try {
            result = thumbManager.getThumb(fid, -1, -1);
        } catch (RemoteException e) {
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * Pins the implicit action to this app's package, so only its own services can answer.
     */
    public boolean bindService(Intent serviceIntent, ServiceConnection conn, int flags) {
        serviceIntent.setPackage(getApplication().getPackageName());
        return getApplication().bindService(serviceIntent, conn, flags);
    }

    private ServiceConnection mAccountServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAccountManager = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Marked connected before the interface is stored, so getAccountManager will rebind
            // rather than throw after any later drop.
            mAccountManagerConnected = true;
            mAccountManager = IAccountService.Stub.asInterface(service);

            try {

                // notify requires holding the application's monitor, hence this block; it wakes
                // only threads waiting on that object.
                synchronized (getApplication()) {
                    getApplication().notify();
                }
                // A failure here is only logged, and listener registration below still runs.
                LogCtrl.config(getApplication(), mAccountManager.getCurrentAccount());
            } catch (Exception e) {
                Log.w(TAG, e);
            }

            try {
                mAccountManager.registAccountListener(mAccountListener);
                mAccountManager.registAuthExpiredListener(mAuthExpiredListener);
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

    };
    /**
     * Turns an expiry into a package-scoped broadcast; the intent carries no extras, so receivers
     * do not get the account name.
     */
    private IAuthExpiredListener mAuthExpiredListener = new IAuthExpiredListener.Stub() {

        @Override
        public void onAuthExpired(String account) throws RemoteException {
            Intent intent=new Intent();
               intent.setAction(getApplication().getPackageName()+ ACTION_AUTH_EXPIRED);
            getApplication().sendBroadcast(intent);
        }
    };

    private IAccountListener mAccountListener = new IAccountListener.Stub() {

        @Override
        public void onLogout(String account) throws RemoteException {

            Log.e("网盘注销", account);
        }

        @Override
        public void onLogined(String account) throws RemoteException {
            // Reconfigures logging for the account that just logged in.
            LogCtrl.config(getApplication(), account);
        }

        @Override
        public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException {
            Log.e("账户改变", " oldAccount : " + oldAccount + " newAccount : " + newAccount);
        }

    };

    private ServiceConnection mThumbServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {

                // Only a binder whose descriptor matches IThumbService is accepted; any other
                // leaves both fields unset.
                if (service.getInterfaceDescriptor().equals(IThumbService.class.getName())) {
                    mThumbManager = IThumbService.Stub.asInterface(service);
                    // 30L << 20 equals 31,457,280.
                    mThumbManager.config(30L << 20, 300, null, false, 96, 96);
                    mThumbManager.configNetwork(2, true, false);
                    mThumbManager.configNetwork(0, true, true);
                    // Replaces any cache that getImageCache built earlier.
                    mImageCache = new ImageCache(getApplication().getApplicationContext(), mThumbManager);
                }

            } catch (RemoteException e) {
                Log.w(TAG, "Connect to KssService failed.", e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache is released and dropped; once mThumbManager is null, getImageCache returns
            // null until the service reconnects.
            if (mImageCache != null) {
                mImageCache.release();
                mImageCache = null;
            }

            mThumbManager = null;
        }

    };
    /**
     * 更新用户信息
     */
    public void updateUser(){
        try {
            // getAccountManager() is evaluated before its argument, so it may block and rebind
            // before mAccountManager is read.
            getAccountManager().updateUserInfo(mAccountManager.getCurrentAccount(), new ICallback.Stub() {

                @Override
                public void done(Result r) throws RemoteException {
                    // Success means only that the error is null; the result is then cast to
                    // UserInfo, and a null info is posted on failure.
                    boolean success = r.getError() == null;
                    UserInfo mUserinfo = success ? (UserInfo) r.getResult() : null;
                    EventBus.getDefault().post(
                            new ConnectEvent.CloudUserInfoEvent(mUserinfo));
                }
            });
        } catch (Exception e) {
            // Exceptions, including the never-connected IllegalStateException, are only printed,
            // and no event is posted.
            e.printStackTrace();
        }
    }
}
