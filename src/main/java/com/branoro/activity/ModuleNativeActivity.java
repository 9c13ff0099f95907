package com.branoro.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.branoro.bean.AppBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.model.ModuleInfo;
import com.morgoo.droidplugin.pm.PluginManager;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;

/**
 * Opens a native module: a plugin APK run by the plugin host (DroidPlugin), whose package name is
 * the module identifier. The APK is installed in the host first when only its file is here; a
 * module not on this device goes to its detail screen for download. The extras are handed to the
 * plugin's launch screen, and the plugin's result comes back to the caller.
 */
@EActivity
public class ModuleNativeActivity extends MdBaseActivity {

    private static final int REQUEST_PLUGIN = 1;

    @Extra
    String identifier;

    @Extra
    String extra;

    @Extra
    int nSimulateMesageType;

    @Extra
    ArrayList<String> tels;

    @Extra
    String tel;

    @Extra
    String conferenceId;

    @Bean
    AppBean appBean;

    @Bean
    ApplicationBean applicationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
        // A screen being sent to login (see MdBaseActivity) opens nothing; a recreated one waits
        // for the plugin's result.
        if (!isFinishing() && savedInstanceState == null) {
            openPlugin();
        }
    }

    private void openPlugin() {
        if (!isInstalled(identifier)) {
            File apk = new File(URL.getApkPath(identifier));
            if (apk.exists()) {
                try {
                    PluginManager.getInstance().installPackage(apk.getPath(), 0);
                } catch (RemoteException e) {
                    FxLog.e(e.getMessage());
                }
            }
        }
        if (!isInstalled(identifier)) {
            ModuleInfo module = appBean.getModuleByIdentifier(identifier);
            if (module != null) {
                ModuleDetailActivity_.intent(this).identifier(identifier).start();
            } else {
                applicationBean.showToast(R.string.module_not_installed);
            }
            finish();
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(identifier);
        if (intent == null) {
            applicationBean.showToast(R.string.module_not_installed);
            finish();
            return;
        }
        intent.putExtra("extra", extra);
        intent.putExtra("nSimulateMesageType", nSimulateMesageType);
        intent.putExtra("tels", tels);
        intent.putExtra("tel", tel);
        intent.putExtra("conferenceId", conferenceId);
        try {
            startActivityForResult(intent, REQUEST_PLUGIN);
        } catch (ActivityNotFoundException e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(R.string.module_not_installed);
            finish();
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            for (PackageInfo info : PluginManager.getInstance().getInstalledPackages(0)) {
                if (info.packageName.equals(packageName)) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            FxLog.e(e.getMessage());
        }
        return false;
    }

    @OnActivityResult(REQUEST_PLUGIN)
    void onPluginResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
