/*
 * Searches services by name and lists the matches. A tap on the search button either clears the
 * list for empty input or starts handleData on a background thread, which calls the service REST
 * client with the session key, app key, uid and typed text. The result goes to refreshView on the
 * UI thread, which fills the adapter and toggles the empty view; it is null when the check fails
 * or a call throws. Tapping a row opens that service's detail screen.
 */
package com.branoro.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.ServiceSearchAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.ServiceListResult;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_service_search)
public class ServiceSearchActivity extends MdBaseActivity {

	@App
	ConnectApplication        application;
	@StringRes
	String                    base_appkey;
	@StringRes
	String                    service_search;
	@Bean
	ServiceSearchAdapter      adapter;
	@Bean
	MdRestErrorHandler        mdRestErrorHandler;
	@Bean
	ConnectApplicationBean    applicationBean;

	@ViewById
	EditText                  search_et;
	@ViewById
	ListView                  listView;
	@ViewById
	View                      empty_layout;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle(service_search);
		getCustomActionBar().showBottomLine(true);
		listView.setAdapter(adapter);
		// The row is read through the adapter view's own adapter, so it is whatever the last
		// search put there; a null item opens nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ServiceSubscribeInfo item = (ServiceSubscribeInfo) adapterView.getAdapter().getItem(position);
				if (item != null) {
					startActivity(ConnectIntentBuilder.buildServiceDetail(item.getServiceId()));
				}
			}
		});
	}

	@Click(R.id.btn)
	void clickSearch() {
		// Blank input makes no request; refreshView(null) goes straight to the adapter.
		if (TextUtils.isEmpty(search_et.getText().toString())) {
			refreshView(null);
		} else {
			handleData();
		}
	}

	@Background
	void handleData() {
		showLoading();
		List<ServiceSubscribeInfo> content = null;
		try {
			String searchTxt = search_et.getText().toString();
			String sessionKey = configuration.getString("user_sessionkey");
			ServiceListResult result = application.getServiceRestClient().getServiceForName(
					sessionKey,
					base_appkey,
					application.getUid(),
					searchTxt);
			// Content is taken only when the error handler accepts the result; otherwise it stays
			// null.
			if (mdRestErrorHandler.checkResult(result)) {
				content = result.getContent();
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		} finally {
			// Runs in finally, so the list and empty view are refreshed after an exception too,
			// with null content.
			refreshView(content);
		}
		hideLoading();
	}

	@UiThread
	void refreshView(Collection<ServiceSubscribeInfo> content) {
		adapter.setData(content);
		adapter.notifyDataSetChanged();
		// A search with no matches leaves zero rows, so the empty layout is shown.
		if (adapter.getCount() <= 0) {
			empty_layout.setVisibility(View.VISIBLE);
		} else {
			empty_layout.setVisibility(View.GONE);
		}
	}

}
