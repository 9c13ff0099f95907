/*
 * Fills OrganizationDeptHorizontalAdapter's injected fields from a Context. init_ sets the
 * inflater, both beans and the context, then calls afterInject. rebind repeats this with a new
 * context, and afterInject then creates a fresh empty mDatas, so earlier items are dropped.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class OrganizationDeptHorizontalAdapter_ extends OrganizationDeptHorizontalAdapter {
	private Context context_;

	private OrganizationDeptHorizontalAdapter_(Context context) {
		context_ = context;
		init_();
	}

	public static OrganizationDeptHorizontalAdapter_ getInstance_(Context context) {
		return new OrganizationDeptHorizontalAdapter_(context);
	}

	private void init_() {
		inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		xmppBean = RyXMPPBean_.getInstance_(context_);
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		context = context_;
		afterInject();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
