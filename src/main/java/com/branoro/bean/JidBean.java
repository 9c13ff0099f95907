/*
 * Classifies a JID from its server part and the application's pack type. getType starts from
 * DEFAULT_JID, and only the CONNECT and CONNECT_OUT pack types can change it; the role bean is
 * also consulted under CONNECT_OUT.
 */
package com.branoro.bean;

import com.branoro.ConnectApplication;
import com.lannonix.unicorn.tools.XMPPUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * 职责：判断JID类型
 */
@EBean(scope = EBean.Scope.Singleton)
public class JidBean extends BaseBean {

	public enum JidType {
		CONNECT_JID, CONNECT_SUPPLIER_JID, OUT_JID, DEFAULT_JID
	}

	@Bean
	RoleBean roleBean;
	@App
	ConnectApplication application;

	@Override
	@AfterInject
	protected void afterInject() {
		super.afterInject();
	}

	/**
	 * 获取当前JID类型
	 */
	public JidType getType(String jid) {

		String server = XMPPUtils.parseServer(jid);

		JidType type = JidType.DEFAULT_JID;
		switch (application.getPackType()) {
			case CONNECT:
				if (server.contains("imtest.company.example")
						|| server.contains("im.company.example")) {
					type = JidType.CONNECT_JID;
				} else if (server.contains("imlinktest.company.example")
						|| server.contains("imlink.company.example")) {
					type = JidType.CONNECT_SUPPLIER_JID;
				}
				break;
			case CONNECT_OUT:

				if (server.contains("imlinktest.company.example")
						|| server.contains("imlink.company.example")) {
					type = JidType.OUT_JID;
				}
				// Under CONNECT_OUT, a chain role forces OUT_JID whatever the server, so even an
				// unlisted server yields OUT_JID for such a user. Without the role or a matching
				// server, the result stays DEFAULT_JID.
				if (roleBean.hasChainRole()) {
					type = JidType.OUT_JID;
				}
				break;
			default:
				break;
		}
		return type;
	}

}
