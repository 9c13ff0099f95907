package com.branoro.bean;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.download.DownloadTask;
import com.branoro.common.download.DownloadTaskListener;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileCopeTool;
import com.branoro.common.util.FileUtil;
import com.branoro.common.util.ZipUtils;
import com.branoro.database.ModuleDao;
import com.branoro.database.ModuleHistoryDao;
import com.branoro.database.table.ModuleTable;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.morgoo.droidplugin.pm.PluginManager;
import com.morgoo.helper.compat.PackageManagerCompat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.springframework.core.NestedRuntimeException;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Installs, upgrades, uninstalls and favours the current user's app modules. An H5 module is a
 * zip unpacked to www/&lt;identifier&gt;; a native module is an APK handed to the plugin host.
 * While a module downloads its moduleType is 1 (install) or 5 (upgrade); an installed module is 2,
 * one never installed 0. Progress, change and failure go out as MdEvent.RefreshModule*Event.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ModuleBean extends BaseBean {

    static final int TYPE_NONE = 0;
    static final int TYPE_INSTALLING = 1;
    static final int TYPE_INSTALLED = 2;
    static final int TYPE_UPGRADING = 5;

    @StringRes
    String base_appkey;

    @Bean
    RyConfigBean configBean;

    @Bean
    ModuleHistoryDao moduleHistoryDao;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    ModuleDao moduleDao;

    /** Running downloads by module identifier. */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
    }

    /**
     * True when the module's files are on this device.
     */
    public boolean isExits(ModuleInfo module) {
        if (module.isNative()) {
            return new File(URL.getApkPath(module.getIdentifier())).exists();
        }
        return new File(URL.getModulePath(module.getIdentifier()), "index.html").exists();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void install(ModuleInfo module) {
        download(module, module.getModuleType(), false);
    }

    /**
     * Downloads the module's newest release as the server lists it now.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void upgrade(ModuleInfo module) {
        ModuleInfo latest = getApplication().getAppBean().getModuleByIdentifier(module.getIdentifier());
        if (latest == null) {
            latest = module;
        }
        download(latest, module.getModuleType(), true);
    }

    private void download(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        final String identifier = module.getIdentifier();
        if (TextUtils.isEmpty(identifier) || tasks.containsKey(identifier)) {
            return;
        }
        module.setModuleType(isUpgrade ? TYPE_UPGRADING : TYPE_INSTALLING);
        File file = new File(getDownloadPath(module));
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void preDownload(DownloadTask task) {
                EventBus.getDefault().post(new MdEvent.RefreshModuleProgressEvent(module, 0));
            }

            @Override
            public void updateProcess(DownloadTask task) {
                EventBus.getDefault().post(new MdEvent.RefreshModuleProgressEvent(module,
                        (int) task.getDownloadPercent()));
            }

            @Override
            public void finishDownload(DownloadTask task) {
                tasks.remove(identifier);
                unZip(module, oldModuleType, isUpgrade);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                tasks.remove(identifier);
                FxLog.e("module download failed: " + identifier + " " + error.getMessage());
                unZipFail(module, oldModuleType, isUpgrade);
            }
        };
        try {
            DownloadTask task = new DownloadTask(context, URL.getDownloadUrl(module.getBundle()),
                    file.getParent(), file.getName(), listener);
            tasks.put(identifier, task);
            task.execute();
        } catch (MalformedURLException e) {
            FxLog.e(e.getMessage());
            unZipFail(module, oldModuleType, isUpgrade);
        }
    }

    private String getDownloadPath(ModuleInfo module) {
        return module.isNative()
                ? URL.getModuleNatviePath(module.getIdentifier(), module.getVersion())
                : URL.getModuleZipPath(module.getIdentifier(), module.getVersion());
    }

    /**
     * Unpacks a downloaded module: an H5 zip into its folder (in the background), a native APK
     * through unZipNative.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void unZip(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        if (module.isNative()) {
            unZipNative(module, oldModuleType, isUpgrade);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String zipPath = getDownloadPath(module);
                String modulePath = URL.getModulePath(module.getIdentifier());
                String tempPath = modulePath + ".tmp";
                try {
                    FileUtil.deleteFile(tempPath, true);
                    new File(tempPath).mkdirs();
                    ZipUtils.unZipFile(zipPath, tempPath);
                    FileUtil.deleteFile(modulePath, true);
                    return new File(tempPath).renameTo(new File(modulePath));
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                    return false;
                } finally {
                    FileUtil.deleteFile(zipPath, true);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    unZipSuccess(module, oldModuleType, isUpgrade);
                } else {
                    unZipFail(module, oldModuleType, isUpgrade);
                }
            }
        }.execute();
    }

    /**
     * Puts the downloaded APK in the plugin folder and installs it in the plugin host.
     */
    @Background
    public void unZipNative(ModuleInfo module, int oldModuleType, boolean isUpgrade) {
        File downloaded = new File(getDownloadPath(module));
        File apk = new File(URL.getApkPath(module.getIdentifier()));
        try {
            apk.getParentFile().mkdirs();
            FileCopeTool.copyFile(downloaded, apk);
            if (PluginManager.getInstance().installPackage(apk.getPath(),
                    isUpgrade ? PackageManagerCompat.INSTALL_REPLACE_EXISTING : 0) < 0) {
                throw new java.io.IOException("plugin host refused " + apk.getPath());
            }
            unZipSuccess(module, oldModuleType, isUpgrade);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            unZipFail(module, oldModuleType, isUpgrade);
        } finally {
            downloaded.delete();
        }
    }

    /**
     * Records the module as installed (with the new release after an upgrade) and tells the
     * screens.
     */
    @Background
    public void unZipSuccess(ModuleInfo module, int oldModuleType, boolean isUpgrade) {
        module.setModuleType(TYPE_INSTALLED);
        module.setInstalled(true);
        module.setUpdatable(false);
        HashMap<String, Object> params = new HashMap<>();
        params.put(ModuleTable.FILED_MODULETYPE, TYPE_INSTALLED);
        params.put(ModuleTable.FILED_INSTALLED, true);
        params.put(ModuleTable.FILED_UPDATABLE, false);
        if (isUpgrade) {
            params.put(ModuleTable.FILED_VERSION, module.getVersion());
            params.put(ModuleTable.FILED_BUILD, module.getBuild());
            params.put(ModuleTable.FILED_BUNDLE, module.getBundle());
        }
        update(module, params);
        EventBus.getDefault().post(new MdEvent.RefreshModuleChangeEvent(module));
    }

    /**
     * Puts the module back in its state before the download and tells the screens.
     */
    @Background
    public void unZipFail(ModuleInfo module, int oldModuleType, boolean isUpgrade) {
        module.setModuleType(oldModuleType);
        EventBus.getDefault().post(new MdEvent.RefreshModuleFailEvent(module));
    }

    /**
     * Removes the module's files from this device.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void unstall(ModuleInfo module) {
        int oldModuleType = module.getModuleType();
        if (module.isNative()) {
            try {
                PluginManager.getInstance().deletePackage(module.getIdentifier(), 0);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
            FileUtil.deleteFile(URL.getApkPath(module.getIdentifier()), true);
        } else {
            FileUtil.deleteFile(URL.getModulePath(module.getIdentifier()), true);
        }
        moduleUnstallRest(module, oldModuleType);
    }

    /**
     * The rest of an uninstall: the stored state, then the change event.
     */
    @Background
    public void moduleUnstallRest(ModuleInfo module, int oldModuleType) {
        module.setModuleType(TYPE_NONE);
        module.setInstalled(false);
        module.setFavorited(false);
        HashMap<String, Object> params = new HashMap<>();
        params.put(ModuleTable.FILED_MODULETYPE, TYPE_NONE);
        params.put(ModuleTable.FILED_INSTALLED, false);
        params.put(ModuleTable.FILED_FAVORITED, false);
        if (update(module, params)) {
            EventBus.getDefault().post(new MdEvent.RefreshModuleChangeEvent(module));
            tell(Collections.singletonList(module));
        } else {
            module.setModuleType(oldModuleType);
            EventBus.getDefault().post(new MdEvent.RefreshModuleFailEvent(module));
        }
    }

    /**
     * Adds the module to the favourites, or takes it out when it is one.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void favorite(ModuleInfo module) {
        if (module.isFavorited()) {
            delFavorite(module);
        } else {
            addFavorite(module);
        }
    }

    @Background
    public void addFavorite(ModuleInfo module) {
        long now = System.currentTimeMillis();
        module.setFavorited(true);
        module.setFavTime(now);
        module.setDisplay_type(1);
        HashMap<String, Object> params = new HashMap<>();
        params.put(ModuleTable.FILED_FAVORITED, true);
        params.put(ModuleTable.FILED_FAVTIME, now);
        params.put(ModuleTable.FILED_DISPLAY_TYPE, 1);
        update(module, params);
        EventBus.getDefault().post(new MdEvent.RefreshModuleChangeEvent(module));
        tell(Collections.singletonList(module));
    }

    /**
     * Also takes the module off the Apps page, which lists display types 1 and 2
     * (ModuleDao.queryForFavoritedBySort).
     */
    @Background
    public void delFavorite(ModuleInfo module) {
        module.setFavorited(false);
        module.setFavSortNum(0);
        module.setDisplay_type(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put(ModuleTable.FILED_FAVORITED, false);
        params.put(ModuleTable.FILED_FAVSORTNUM, 0);
        params.put(ModuleTable.FILED_DISPLAY_TYPE, 0);
        update(module, params);
        EventBus.getDefault().post(new MdEvent.RefreshModuleChangeEvent(module));
        tell(Collections.singletonList(module));
    }

    /**
     * Keeps the order the user dragged the favourites into. It posts no refresh: the grid already
     * shows that order, and a reload would end the edit display (Delete) that the drop just gave.
     */
    @Background
    public void sortFavorite(List<ModuleInfo> modules) {
        for (int i = 0; i < modules.size(); i++) {
            ModuleInfo module = modules.get(i);
            module.setFavSortNum(i + 1);
            HashMap<String, Object> params = new HashMap<>();
            params.put(ModuleTable.FILED_FAVSORTNUM, i + 1);
            update(module, params);
        }
        tell(modules);
    }

    /**
     * Tells the back end the user's choice for these modules, which its per-user module list
     * (AppBean.loadApp) gives back on each load and sign-in.
     */
    private void tell(List<ModuleInfo> modules) {
        String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        try {
            mdRestErrorHandler.checkResult(getApplication().getRestClient().favoriteModules(modules,
                    getApplication().getUid(), base_appkey, sessionKey));
        } catch (NestedRuntimeException e) {
            mdRestErrorHandler.onRestClientExceptionThrown(e);
        }
    }

    private boolean update(ModuleInfo module, HashMap<String, Object> params) {
        try {
            moduleDao.update(module.getModuleId(), params);
            return true;
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
            return false;
        }
    }

    /** Installs the modules the server marks for automatic download. */
    public void getAutoDownloadModule() {
        try {
            for (ModuleInfo module : moduleDao.queryForAutoDownload()) {
                install(module);
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /** Upgrades the modules the server marks for automatic update. */
    public void getAutoUpdateModule() {
        try {
            for (ModuleInfo module : moduleDao.queryForAutoUpdate()) {
                upgrade(module);
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /** Favours the modules the server marks as favourites. */
    public void getAutoFavModule() {
        try {
            for (ModuleInfo module : moduleDao.queryForAutoFav()) {
                addFavorite(module);
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Opens each module the server marks for automatic showing, when its show interval (in its
     * time unit) has passed since it was last shown.
     */
    public void getAutoShowModule() {
        try {
            long now = System.currentTimeMillis();
            for (ModuleInfo module : moduleDao.queryForAutoShow()) {
                String key = "user_auto_show_" + module.getIdentifier();
                long last = configBean.getConfiguration().getLong(key);
                if (now - last >= getTimeUnit(module.getTimeUnit()).toMillis(module.getShowIntervalTime())) {
                    configBean.getConfiguration().edit().putLong(key, now).apply();
                    Intent intent = IntentBuilder.buildModuleWeb(module.getIdentifier());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    private static TimeUnit getTimeUnit(String unit) {
        try {
            return TimeUnit.valueOf(unit.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            return TimeUnit.DAYS;
        }
    }

    /**
     * Stops the running downloads (at logout).
     */
    public void shutDown() {
        for (DownloadTask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
