/*
 * Decides whether the signed-in user holds a role by looking up a role id in a comma-separated
 * role list stored in configuration. Each has…Role method is hasRole called with a fixed id.
 */
package com.branoro.bean;

import android.text.TextUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RoleBean extends BaseBean {
	@Bean
	RyConfigBean configBean;

	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();

	}

	/**
	 * 是否拥有 开放平台管理员角色
	 */
	public boolean hasSupplierRole() {
		return hasRole("connect_supplier_role_id");
	}

	/**
	 * 是否拥有 连锁店管理员角色
	 */
	public boolean hasChainRole(){
		return hasRole("supplier");
	}

	//供应商营销角色
	public boolean hasMtSalesmanRole() {
		return hasRole("mt_salesman");
	}
	
	//企业红包发放者角色
	public boolean hasLuckyMoneyRole() {
		return hasRole("lucky_money_role_id");
	}

	//上级可发放员工红包角色
	public boolean hasLeaderLuckyMoneyRole() {
		return hasRole("leader_lucky_money_role_id");
	}
	
	

	public boolean hasQuanshiRole(){
		return hasRole("quanshi_role_id");
	}
	/**
	 * 创建群组权限
	 */
	public boolean hasGroupRole(){
		return hasRole("create_group_role");
	}

	/**
	 * 包含 在相应角色列表中是否存在
	 */
	public boolean hasRole(String roleId) {
		// A user with no jid has no roles. Matching ignores case and skips blank entries, but
		// entries are not trimmed. For example, "supplier,,MT_SALESMAN" makes hasChainRole and
		// hasMtSalesmanRole true, while " supplier" would not match.
		if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
			String roleStr = configBean.getConfiguration().getString("user_rolestag");
			if (!TextUtils.isEmpty(roleStr)) {
				String[] roleAttr = roleStr.split("\\,");
				if (roleAttr.length > 0) {
					for (String str : roleAttr) {
						if (!TextUtils.isEmpty(str) && str.equalsIgnoreCase(roleId)) {
							return true;
						}
					}
				}
			}
		}

		return false;

	}
}
