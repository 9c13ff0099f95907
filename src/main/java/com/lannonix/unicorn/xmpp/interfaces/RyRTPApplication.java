package com.lannonix.unicorn.xmpp.interfaces;

/**
 * RTP应用程序
 * 
 * 
 */
public interface RyRTPApplication {
	/**
	 * 获取ID
	 * 
	 */
	String getId();

	/**
	 * 获取名称
	 * 
	 */
	String getTitle();

	/**
	 * 获取图片
	 * 
	 */
	String getImage();

	/**
	 * 获取标签
	 * 
	 */
	String getTags();
	
	/**
	 * 获取应用角标
	 * 
	 */
	String getAppBadge();
	
	/**
	 * These are three independent booleans. Nothing in this interface makes them mutually
	 * exclusive, so one application may report more than one flag as true.
	 */
	boolean isDiscoveryApp();
	boolean isFavoriteApp();
	boolean isCloudApp();
	
	/**
	 * 获取URL
	 * 
	 */
	String getUrl() throws RyXMPPException;
	
	/**
	 * 获取详情URL
	 * 
	 */
	String getDownloadUrl();

	/**
	 * 获取Java应用程序包名称
	 * 
	 */
	String getPackageName();

	/**
	 * 获取附加信息
	 * 
	 */
	String getExtraStr();

	/**
	 * 获取加载类型
	 * 
	 */
	LoadType getLoadType();

	/**
	 * 设置应用角标
	 * <p>
	 * 仅作缓存，持久化更改需要通过节点订阅进行<br>
	 * 
	 * @param appBadge
	 *            角标内容
	 */
	void setAppBadge(String appBadge);

	/**
	 * 加载类型
	 * 
	 */
	enum LoadType {
		/**
		 * 登录时加载
		 */
		on_login,

		/**
		 * 点击时加载
		 */
		on_click,

		/**
		 * 仅一次，点击后加载
		 */
		per_click,

		/**
		 * 登录时加载，点击后重载
		 */
		login_and_click,
	}
}
