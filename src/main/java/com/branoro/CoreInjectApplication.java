/*
 * Abstract application base that subclasses complete by supplying the current user, the app and
 * REST client beans and stored uids. On top of these it works out a fallback user id, a login
 * check, two lock flags and a cached package type taken from URL.APP_PACKAGENAME. It also detects
 * a test build from the runtime package name, so that getApp can add a ".test" suffix to
 * identifiers.
 */
package com.branoro;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.branoro.bean.AppBean;
import com.branoro.common.config.PackageType;
import com.branoro.common.config.URL;
import com.branoro.model.UserInfo;
import com.branoro.rest.MdRestClient;

public abstract class CoreInjectApplication extends MultiDexApplication {

	/**
	 * Written by setCurrentUser, but isLogin and getUid read the abstract getCurrentUser, so this
	 * field only matters to them through the subclass's implementation.
	 */
	protected UserInfo mCurrentUser;

	public abstract String getLastUid();

	public abstract String getVisitorUid();

	public abstract UserInfo getCurrentUser();

	public abstract AppBean getAppBean();

	public abstract MdRestClient getRestClient();

	public String getUid() {
		// Returns the first id present: the logged-in user's uid, then the last uid, then the
		// visitor uid, else "". TextUtils.isEmpty makes null and empty values fall through, and
		// each getter may be called twice.
		return isLogin() ? getCurrentUser().getUid()
				: !TextUtils.isEmpty(getLastUid()) ?
				getLastUid() : !TextUtils.isEmpty(getVisitorUid()) ? getVisitorUid() : "";
	}

	/**
	 * 设置currentUser
	 */
	public void setCurrentUser(final UserInfo user) {
		mCurrentUser = user;
	}

	/**
	 * Plain flags that start false with no synchronization; only their setters change them.
	 */
	private boolean checkLock = false;

	public boolean isCheckLock() {
		return checkLock;
	}

	public void setCheckLock(boolean checkLock) {
		this.checkLock = checkLock;
	}

	private boolean isLock = false;

	public boolean isLock() {
		return isLock;
	}

	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}

	public boolean isLogin() {
		// Being logged in means only that getCurrentUser returns non-null.
		return getCurrentUser() != null;
	}

	private PackageType mPackageType;

	/**
	 * 获取应用包名类型
	 */
	public PackageType getPackType() {
		// Worked out once and cached. Matching is by substring, so a longer prefix must be tested
		// before any prefix it contains: "com.branoro.connect.out" before "com.branoro.connect". Any
		// unmatched name falls back to MAP.
		if (null == mPackageType) {
			if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.connect.out") != -1) {
				mPackageType = PackageType.CONNECT_OUT;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.connect") != -1) {
				mPackageType = PackageType.CONNECT;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.map.en") != -1) {
				mPackageType = PackageType.MAP_OUT;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.map") != -1) {
				mPackageType = PackageType.MAP;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.mmp") != -1) {
				mPackageType = PackageType.MMP;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.annto.shipper") != -1) {
				mPackageType = PackageType.ANNTO_SHIPPER;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.annto") != -1) {
				mPackageType = PackageType.ANNTO;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.home") != -1) {
				mPackageType = PackageType.HOME;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.finance") != -1) {
				mPackageType = PackageType.FINANCE;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.open") != -1) {
				mPackageType = PackageType.OPEN;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.health") != -1) {
				mPackageType = PackageType.HEALTH;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.cook") != -1) {
				mPackageType = PackageType.COOK;
			} else if (URL.APP_PACKAGENAME.toLowerCase().indexOf("com.branoro.kitchen") != -1) {
				mPackageType = PackageType.KITCHEN;
			} else {
				mPackageType = PackageType.MAP;
			}
		}
		return mPackageType;
	}

	public boolean isTestApp() {
		// Reads getPackageName, the runtime Android package, not URL.APP_PACKAGENAME as
		// getPackType does; endsWith is case-sensitive, so "com.branoro.connect.test" counts.
		return getPackageName().endsWith("test");
	}

	public String getApp(String identifier) {
		// In a test build "com.x.mod" becomes "com.x.mod.test" while "com.x.mod.test" is kept as
		// is; null or empty input, or any input outside a test build, is returned unchanged.
		return isTestApp() && !TextUtils.isEmpty(identifier) && !identifier.endsWith(".test") ? identifier + ".test" : identifier;
	}
}
