/*
 * Fills OrganizationAdapter's injected fields from a Context. init_ sets the inflater, application
 * and both beans, then calls afterInject so property and vCardManager come from the xmppBean just
 * assigned. rebind swaps the context and repeats all of this.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class OrganizationAdapter_ extends OrganizationAdapter {
	private Context context_;

	private OrganizationAdapter_(Context context) {
		context_ = context;
		init_();
	}

	public static OrganizationAdapter_ getInstance_(Context context) {
		return new OrganizationAdapter_(context);
	}

	private void init_() {
		inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		application = ConnectApplication_.getInstance();
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		xmppBean = RyXMPPBean_.getInstance_(context_);
		afterInject();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
