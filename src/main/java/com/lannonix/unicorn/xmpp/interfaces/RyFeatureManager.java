package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 服务功能管理器
 * 
 * 
 */
public interface RyFeatureManager {
	/**
	 * 判断功能是否已初始化完毕
	 * 
	 */
	boolean isReady();

	/**
	 * 获取消息中心服务器
	 * 
	 */
	String getMessageCenter();

	/**
	 * 获取同事圈服务器
	 * 
	 */
	String getCoWorkersServer();

	/**
	 * 获取展示平台
	 * 
	 */
	String getProxyServer();

	/**
	 * 设置展示平台
	 * @param url
	 * 			展示平台地址
	 * 
	 */
	void setProxyServer(String url);
	
	/**
	 * 获取离线文件
	 * 
	 */
	String getOfflineFile();

	/**
	 * 获取群聊
	 * 
	 */
	String getGroupChat();
	
	/**
	 * 获取Discussion
	 * 
	 */
	String getDiscussion();

	/**
	 * 获取第三方应用
	 * 
	 */
	String getThirdPartyApps();

	/**
	 * 是否支持移信组织机构
	 * 
	 */
	boolean supportOrganization();

	/**
	 * 是否支持移信组织机构头像
	 * 
	 */
	boolean supportOrganizationVCard();
	
	/**
	 * 是否支持消息中心
	 * 
	 */
	boolean supportMessageCenter();
	
	/**
	 * 是否支持消息漫游
	 * 
	 */
	boolean supportMessageRoaming();
	
	/**
	 * 是否支持消息状态
	 * 
	 */
	boolean supportMessageState();

	/**
	 * 功能加载完成事件
	 * 
	 */
	class RyEventFeatureLoaded extends RyXMPPEventBase {
		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 */
		public RyEventFeatureLoaded(RyConnection connection) {
			// Only the connection is carried. None of the loaded feature values travel with the
			// event.
			super(connection);
		}
	}
}
