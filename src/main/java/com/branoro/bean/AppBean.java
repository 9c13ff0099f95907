/*
 * Keeps the local module and category tables in step with the server, and holds the last accepted
 * category list in memory. loadApp runs in the background under the serial key "loadApp". It
 * fetches app modules and plugin modules, flags them non-native and native respectively, and
 * merges them. It then hands the merged list to compareAndSetApp, which rewrites the database in
 * one transaction and stores the list in category, and afterwards calls handleModuleOpt to trigger
 * the automatic module actions. getModules, getModulesServiceNo and the two lookup methods read
 * only that in-memory list. unzipApp prepares the local www directory from a packaged zip, after
 * first checking the Cordova script.
 */
package com.branoro.bean;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.CordovaJsFillter;
import com.branoro.common.util.FileCopeTool;
import com.branoro.common.util.MD5Util;
import com.branoro.common.util.ZipUtils;
import com.branoro.core.R;
import com.branoro.database.CategoryDao;
import com.branoro.database.ModuleDao;
import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.result.AppResult;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean(scope = EBean.Scope.Singleton)
public class AppBean extends BaseBean {

	@StringRes
	String base_appkey;
	
	@Bean
	protected RyConfigBean configBean;
	@Bean
	protected ModuleBean moduleBean;

	@Bean
	protected ApplicationBean applicationBean;
	@Bean
	protected ModuleDao moduleDao;

	@Bean
	protected CategoryDao categoryDao;

	/**
	 * The category list from the last successful compareAndSetApp. While it is null, the map
	 * builders return empty maps and the lookups return null.
	 */
	protected List<CategoryInfo> category;

	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
	}

	@Background
	public void unzipApp() {
		// The Cordova check runs first because it may delete the www folder. The zip-existence
		// check below then decides whether to copy the archive and extract it again.
		updateCordovaJs();

		File file = new File(URL.PACKAGEPATH + "/www");
		if (!file.exists()) {
			file.mkdirs();
		}
		String assetPath = "www/www.zip";
		String zipPath = URL.PACKAGEPATH + "/www/www.zip";
		String unzipDir = URL.PACKAGEPATH + "/www";
		File zipFile = new File(zipPath);

		// The copied zip acts as the marker: while it exists under www, nothing is copied or
		// extracted.
		if (!zipFile.exists()) {
			if (FileCopeTool.CopyAssetsFile(context, assetPath, zipPath)) {
				try {
					ZipUtils.unZipFile(zipPath, unzipDir);

				} catch (Exception e) {
					// Extraction errors are only logged. The toast is shown only when copying the
					// asset fails.
					FxLog.e(e.getMessage());
				}
			} else {
				applicationBean.showToast(R.string.tips_initialize_fail);
			}
		}

	}

	/**
	 * If www holds a top-level cordova.js, the bundled asset is copied to cordova_v4.js and the
	 * MD5 of the two files is compared. When they differ, every cordova.js that CordovaJsFillter
	 * finds under www is overwritten with the asset copy. With no top-level cordova.js, or when
	 * any overwrite fails, the whole www folder is deleted so that unzipApp rebuilds it.
	 */
	private void updateCordovaJs() {
		File file = new File(URL.PACKAGEPATH + "/www");
		String cordovaJsName = "cordova.js";
		String cordovaJsPath = URL.PACKAGEPATH + "/cordova_v4.js";
		boolean copyFail = false;
		File orgCordovaJsFile = new File(file.getPath(), cordovaJsName);
		if (orgCordovaJsFile.exists()) {
			// The copy's return value is ignored. The MD5 below is taken from whatever file is at
			// cordovaJsPath.
			FileCopeTool.CopyAssetsFile(context, cordovaJsName, cordovaJsPath);
			String orgCordovaJsMd5 = MD5Util.getMd5(orgCordovaJsFile);
			String cordovaJsMd5 = MD5Util.getMd5(new File(cordovaJsPath));
			Log.i("orgCordovaJsMd5", orgCordovaJsMd5);
			Log.i("cordovaJsMd5", cordovaJsMd5);
			if (!orgCordovaJsMd5.equals(cordovaJsMd5)) {
				File src = new File(cordovaJsPath);
				List<File> files = CordovaJsFillter.getCordovaJsFile(file);
				for (int i = 0; i < files.size(); i++) {
					try {
						FileCopeTool.copyFile(src, files.get(i));
					} catch (IOException e) {
						e.printStackTrace();
						copyFail = true;
						// The loop stops at the first failed copy, and the folder is then removed
						// after the branch.
						break;
					}
				}
			}
		} else {
			FileCopeTool.delFolder(file.getPath());
		}
		if (copyFail) {
			FileCopeTool.delFolder(file.getPath());
		}
	}

	@Background(serial = "loadApp")
	public void loadApp() {

		// Syncing happens only for a signed-in user (non-empty jid). The three events at the end
		// are posted in every case.
		if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
			try {
				List<CategoryInfo> categoryInfos = new ArrayList<>();
				String sessionKey = configBean.getConfiguration().getString("user_sessionkey");
				AppResult apps = getApplication().getRestClient().getModule(getApplication().getUid(), base_appkey, URL.APP_VERSION, "android", sessionKey);
				// A null or unsuccessful response only drops that half of the list. An exception
				// in either request skips the rest through the catch below.
				if (apps != null && apps.isResult()) {
					FxLog.i("getModule:" + apps.toString());
					List<CategoryInfo> appCategorys = apps.getContent().getCategory();
					for (CategoryInfo info : appCategorys) {
						info.setIsNative(false);
					}
					categoryInfos.addAll(appCategorys);
				}

				AppResult plugins = getApplication().getRestClient().getPlugins(getApplication().getUid(), base_appkey, URL.APP_VERSION, "android", sessionKey);
				if (plugins != null && plugins.isResult()) {
					FxLog.i("getPlugins:" + plugins.toString());
					List<CategoryInfo> pluginCategorys = plugins.getContent().getCategory();
					for (CategoryInfo info : pluginCategorys) {
						info.setIsNative(true);
					}
					categoryInfos.addAll(pluginCategorys);
				}

				// When both requests yield nothing, the database sync is skipped entirely, so
				// locally stored modules are kept.
				if (categoryInfos.size() > 0) {
					compareAndSetApp(categoryInfos);
					handleModuleOpt();
				}
			} catch (Exception e) {
				FxLog.e(e.getMessage());
			}
		}
		// These events fire even when no user is set or the sync failed, so listeners refresh from
		// whatever is stored.
		EventBus.getDefault().post(new MdEvent.RefreshModuleLoadEvent());
		EventBus.getDefault().post(new MdEvent.RefreshModuleChangeEvent());
		EventBus.getDefault().post(new MdEvent.FilterModuleServiceEvent());
	}

	/**
	 * Download, update and favourite processing always run. Auto-show runs only when the package
	 * type is MAP.
	 */
	protected void handleModuleOpt() {
		moduleBean.getAutoDownloadModule(); // 获取所有应用后，统一处理自动下载
		moduleBean.getAutoUpdateModule(); // 获取所有应用后，统一处理自动更新
		moduleBean.getAutoFavModule(); // 获取所有应用后，统一处理自动收藏
		switch (getApplication().getPackType()) {
		case MAP:
			moduleBean.getAutoShowModule(); // 获取所有应用后，统一处理自动显示
			break;
		default:
			break;
		}
	}

	/**
	 * Keyed by identifier, so a later module with the same identifier replaces an earlier one.
	 */
	public HashMap<String, ModuleInfo> getModules() {
		HashMap<String, ModuleInfo> modules = new HashMap<>();
		if (category != null) {
			for (CategoryInfo c : category) {
				if (c.getModules() != null) {
					for (ModuleInfo m : c.getModules()) {
						modules.put(m.getIdentifier(), m);
					}
				}
			}
		}
		return modules;
	}

	/**
	 * Keyed by service number, so modules that share a service number, including a null one,
	 * collapse to the last one seen.
	 */
	public HashMap<String, ModuleInfo> getModulesServiceNo() {
		HashMap<String, ModuleInfo> modules = new HashMap<>();
		if (category != null) {
			for (CategoryInfo c : category) {
				if (c.getModules() != null) {
					for (ModuleInfo m : c.getModules()) {
						modules.put(m.getServiceNo(), m);
					}
				}
			}
		}
		return modules;

	}

	/**
	 * Expects a result whose content is non-null, because the category list is read from it
	 * without checks.
	 */
	public AppBean compareAndSetApp(AppResult result) throws SQLException {
		return compareAndSetApp(result.getContent().getCategory());
	}

	/**
	 * Null categories and categories without a module list contribute no modules.
	 * Database changes happen in one transaction: an exception rolls them back, propagates, and
	 * leaves category unchanged.
	 */
	public AppBean compareAndSetApp(final List<CategoryInfo> categorysResult) throws SQLException {
		// Flattens the module lists of all categories into a single list, which is then matched
		// against the stored rows.
		List<ModuleInfo> modulesResult = new ArrayList<>();
		if (categorysResult != null) {
			for (CategoryInfo c : categorysResult) {
				if (c != null && c.getModules() != null) {
					modulesResult.addAll(c.getModules());
				}
			}
		}
		// Duplicates collapse according to ModuleInfo equality, and newHash indexes the remaining
		// modules by identifier.
		final Set<ModuleInfo> newSet = new HashSet<>(modulesResult);
		final Map<String, ModuleInfo> newHash = bulidMap(newSet);

		TransactionManager.callInTransaction(moduleDao.getDao().getConnectionSource(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Runs before the stored rows are read, so the update loop below works on the rows
				// left after deleteSame.
				moduleDao.deleteSame();
				List<ModuleInfo> moduleLists = moduleDao.queryForAll();
				// 更新模块
				for (ModuleInfo oldModule : moduleLists) {
					for (ModuleInfo newModule : newSet) {
						if (newModule.getIdentifier().equals(oldModule.getIdentifier())) {
							oldModule.setUser(getApplication().getUid());
							oldModule.setAutoDownload(newModule.isAutoDownload());
							oldModule.setAutoUpdate(newModule.isAutoUpdate());
							oldModule.setAutoShow(newModule.isAutoShow());
							oldModule.setAutoFav(newModule.isAutoFav());
							oldModule.setTimeUnit(newModule.getTimeUnit());
							oldModule.setName(newModule.getName());
							oldModule.setReleaseNote(newModule.getReleaseNote());
							oldModule.setShowIntervalTime(newModule.getShowIntervalTime());
							oldModule.setPrivileges(newModule.getPrivileges());
							oldModule.setHidden(newModule.isHidden());
							oldModule.setBundle(newModule.getBundle());
							oldModule.setSortingWeight(newModule.getSortingWeight());
							// The install icon and the display icon both take the server icon.
							oldModule.setInstallIcon(newModule.getIcon());
							oldModule.setIcon(newModule.getIcon());
							oldModule.setFavorited(newModule.isFavorited());
							oldModule.setFavSortNum(newModule.getFavSortNum());
							oldModule.setFavTime(newModule.getFavTime());
							oldModule.setPlatform(newModule.getPlatform());
							oldModule.setServiceNo(newModule.getServiceNo());
							oldModule.setGroupId(newModule.getGroupId());
							oldModule.setCategory(newModule.getCategory());
							oldModule.setSize(newModule.getSize());
							oldModule.setDisplay_type(newModule.getDisplay_type());
							oldModule.setModifiedAt(newModule.getModifiedAt());
							oldModule.setFeDisplay(newModule.isFeDisplay());
							oldModule.setIsNative(newModule.isNative());
							// A differing build marks the row updatable. If the auto-download or
							// auto-update flag just copied from the server is set, the row is also
							// marked installed. For example, stored build 3, server build 4 and
							// autoUpdate true gives updatable true and installed true, while equal
							// builds give updatable false.
							if (newModule.getBuild() != oldModule.getBuild()) { // 服务器上的版本和客户端版本不一致
																				// 就进行更新
								oldModule.setUpdatable(true);
								if (oldModule.isAutoDownload() || oldModule.isAutoUpdate()) {
									oldModule.setInstalled(true);
								}
							} else {
								oldModule.setUpdatable(false);
							}
							moduleDao.getDao().update(oldModule);
						}
					}
				}
				// Iterates over a snapshot copy, so the deletes below do not disturb the loop.
				CopyOnWriteArraySet<ModuleInfo> set = new CopyOnWriteArraySet<>(moduleLists);
				for (ModuleInfo module : set) {
					// A row is deleted only when it is not equal to any server module and its
					// identifier is also absent from newHash. A row whose identifier still appears
					// on the server is therefore kept.
					if (!newSet.contains(module)) {// 用户未订阅，则删除
						if (newHash.get(module.getIdentifier()) == null) { // 模块被删除，删除模块
							moduleDao.deleteForIdentifier(module.getIdentifier());
						}
					}

				}
				// A null list leaves the category table untouched. Otherwise every category is
				// deleted and recreated from the new list.
				if (categorysResult != null) {
					categoryDao.deleteAll();
					for (CategoryInfo c : categorysResult) {
						// A category with no id is skipped together with its modules, so those
						// modules are not inserted here.
						if (c == null || TextUtils.isEmpty(c.getId())) {
							continue;
						}
						categoryDao.getDao().createIfNotExists(c);
						if (c.getModules() == null || c.getModules().isEmpty()) {
							continue;
						}
						for (ModuleInfo m : c.getModules()) {
							// Each inserted module is stamped with the current user and with its
							// category's id.
							m.setUser(getApplication().getUid());
							m.setCategory(c.getId());
							moduleDao.insert(m);
						}
					}
				}
				return null;
			}

		});
		category = categorysResult;
		// Clearing these local collections does not affect category, which keeps the caller's list
		// and the module lists inside it.
		modulesResult.clear();
		newSet.clear();
		return this;
	}

	/**
	 * Null entries are skipped. When two modules share an identifier, whichever the set yields
	 * last wins, and set order is unspecified.
	 */
	public static Map<String, ModuleInfo> bulidMap(Set<ModuleInfo> list) {
		Map<String, ModuleInfo> hash = new HashMap<>();
		for (ModuleInfo moduleInfo : list) {
			if (moduleInfo != null) {
				hash.put(moduleInfo.getIdentifier(), moduleInfo);
			}
		}
		return hash;
	}

	/**
	 * Rebuilds the whole map on each call. Returns null when the identifier is unknown or no list
	 * has been stored.
	 */
	public ModuleInfo getModuleByIdentifier(String identifier) {
		return getModules().get(identifier);
	}

	/**
	 * Same rebuild and null result as the identifier lookup, with the keying rules of
	 * getModulesServiceNo.
	 */
	public ModuleInfo getModuleByServiceNo(String serviceNo) {
		return getModulesServiceNo().get(serviceNo);
	}

}
