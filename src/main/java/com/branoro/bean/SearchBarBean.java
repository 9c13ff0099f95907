/*
 * Builds search header views and wires their taps to search screens. Each bar has a text target
 * that opens a search activity, plus a voice icon (search_iv) that opens the same search with
 * isAutoSpeakMode(true). Contact, group and discussion searches all go to one activity, told apart
 * by searchType. Outside the supplier bar, the voice icon is wired only for the CONNECT package
 * type and hidden otherwise. Each start adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
 * an activity is started from a non-Activity context.
 */
package com.branoro.bean;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.branoro.ConnectApplication_;
import com.branoro.activity.MessageSearchActivity_;
import com.branoro.activity.SupplierSearchActivity_;
import com.branoro.common.config.PackageType;
import com.branoro.connect.R;
import com.veldevia.chain.activity.ContactSearchActivity_;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class SearchBarBean extends BaseBean {
	

	/**
	 * Injected system inflater. Bars are inflated with no parent, so callers attach the returned
	 * view themselves.
	 */
	@SystemService
	LayoutInflater mInflater;
	
	@AfterInject
	protected void afterInject() {
		super.afterInject();
		
	}

	public View createMessageSearchBar(){
		// Here the whole header, not a child search view, takes the text-search tap.
		View headView = mInflater.inflate(R.layout.view_mc_common_search, null);
		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MessageSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		});
		if(isConnect()) {
			headView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					MessageSearchActivity_.intent(context).isAutoSpeakMode(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
				}
			});
		} else {
			headView.findViewById(R.id.search_iv).setVisibility(View.GONE);
		}
		return headView;
	}

	/**
	 * Same as the two-argument form with isChainRole false, so the text search opens this
	 * package's contact search with type all.
	 */
	public void handleContactSearchBar(View view) {
		handleContactSearchBar(view, false);
	}

	/**
	 * isChainRole only changes the text search target. The voice icon always opens the com.branoro
	 * contact search with type "all".
	 */
	public void handleContactSearchBar(View view, final boolean isChainRole) {
		// view must contain a search view from the core resources and a search_iv view; otherwise
		// findViewById returns null here.
		view.findViewById(com.branoro.core.R.id.search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isChainRole) {
					ContactSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
				}else {
					com.branoro.activity.ContactSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("all").start();

				}
			}
		});
		if(isConnect()) {
			view.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					com.branoro.activity.ContactSearchActivity_.intent(context).isAutoSpeakMode(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("all").start();
				}
			});
		} else {
			view.findViewById(R.id.search_iv).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same pattern as the contact bar with searchType group, but on a freshly inflated
	 * message-search layout.
	 */
	public View createGroupSearchBar() {
		View headView = mInflater.inflate(R.layout.view_mc_common_search, null);
		headView.findViewById(com.branoro.core.R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				com.branoro.activity.ContactSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("group").start();
			}
		});
		if(isConnect()) {
			headView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					com.branoro.activity.ContactSearchActivity_.intent(context).isAutoSpeakMode(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("group").start();
				}
			});
		} else {
			headView.findViewById(R.id.search_iv).setVisibility(View.GONE);
		}
		return headView;
	}
	
	/**
	 * As createGroupSearchBar, but with searchType discussion.
	 */
	public View createDiscussionSearchBar() {
		View headView = mInflater.inflate(R.layout.view_mc_common_search, null);
		headView.findViewById(com.branoro.core.R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				com.branoro.activity.ContactSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("discussion").start();
			}
		});
		if(isConnect()) {
			headView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					com.branoro.activity.ContactSearchActivity_.intent(context).isAutoSpeakMode(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK).searchType("discussion").start();
				}
			});
		} else {
			headView.findViewById(R.id.search_iv).setVisibility(View.GONE);
		}
		return headView;
	}

	/**
	 * Uses a separate header layout, and the voice icon is wired without the package-type check.
	 */
	public View createSupplierSearchBar() {
		View view = mInflater.inflate(R.layout.view_common_supplier_org_header, null);
		view.findViewById(com.branoro.core.R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupplierSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		});
		view.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupplierSearchActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).isAutoSpeakMode(true).isAutoSpeakMode(true).start();
			}
		});
		return view;
	}

	/**
	 * True only for the CONNECT package type; it decides whether voice search is offered.
	 */
	private boolean isConnect() {
		return ConnectApplication_.getInstance().getPackType() == PackageType.CONNECT;
	}
}
