package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;
import java.util.Map;

/**
 * 移信应用管理器
 * 
 * 
 */
public interface RyRTPManager {
	/**
	 * These three codes must stay distinct. MORE is 0, which is also Java's default int value, so
	 * an int field that was never assigned reads as MORE_APPLICATION_TYPE rather than as "no
	 * type".
	 */
	public static final int MORE_APPLICATION_TYPE = 0;
	public static final int FAVORITE_APPLICATION_TYPE = 1;
	/**
	 * Renumbering any of these codes changes the meaning of every place that stores or compares
	 * the number.
	 */
	public static final int DISCOVERY_APPLICATION_TYPE = 2;

	/**
	 * 获取应用
	 * 
	 * @param applicationId
	 *            应用标识
	 * @return applications 应用程序 The application corresponding to the ID.
	 */
	RyRTPApplication getApplication(String applicationId);

	/**
	 * 刷新应用
	 */
	void refreshApplications() throws RyXMPPException;

	/**
	 * 获取应用
	 * 
	 * @return 应用程序 轻应用
	 */
	Collection<RyRTPApplication> getApplications();

	/**
	 * 获取发现/我喜欢本地轻应用
	 * 
	 * @return 应用程序.
	 */
	Collection<RyRTPApplication> getDiscoveryApplications();

	/**
	 * 获取更多本地轻应用
	 * 
	 * @return 应用程序.
	 */
	Collection<RyRTPApplication> getMoreApplications();

	/**
	 * 获取我喜欢本地轻应用
	 * 
	 * @return 应用程序.
	 */
	Collection<RyRTPApplication> getFavoriteApplications();

	/**
	 * 搜索应用程序
	 * 
	 * @param strSearch
	 *            匹配字符串 The text to search for.
	 * @param tags
	 *            标签 The tags.
	 * @return 应用程序 The application
	 */
	Collection<RyRTPApplication> searchApplications(String strSearch,
			String tags);

	/**
	 * @return the configs
	 */
	Map<String, String> getConfigs();

	/**
	 * 是否已经启动SDK连接
	 * 
	 */
	boolean isSdkConnected();

	/**
	 * 应用程序加载完成事件
	 * 
	 */
	class RyEventApplicationLoader extends RyXMPPEventBase {
		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 */
		public RyEventApplicationLoader(RyConnection connection) {
			// This event and the two below carry only the connection. Listeners learn that loading
			// or a change happened, but the event itself holds no application list or config map.
			super(connection);
		}
	}

	/**
	 * 配置加载完成事件
	 * 
	 */
	class RyEventRTPConfigsLoaded extends RyXMPPEventBase {
		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 */
		public RyEventRTPConfigsLoaded(RyConnection connection) {
			super(connection);
		}
	}

	/**
	 * 应用程序列表改变事件
	 * 
	 */
	class RyEventApplicationListChange extends RyXMPPEventBase {
		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 */
		public RyEventApplicationListChange(RyConnection connection) {
			super(connection);
		}
	}

	/**
	 * passport
	 * 
	 */
	String getPassport() throws RyXMPPException;

	/**
	 * 修改应用程序位置
	 * 
	 * @param application
	 *            The application.
	 */
	void modifyApplicationLocationType(RyRTPApplication application);
}
