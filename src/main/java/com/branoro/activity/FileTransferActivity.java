/*
 * Lists the file-transfer sessions that fileSessionManager holds for the jid extra and keeps the
 * list current. handleData loads the sessions off the UI thread and hands them to refreshView,
 * which swaps the adapter data and toggles the empty layout. A list-change event reloads
 * everything, while state and progress events only redraw the existing adapter.
 */
package com.branoro.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.branoro.adapter.FileTransferAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;

import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.view_common_listview)
public class FileTransferActivity extends MdBaseActivity {

	private static final String TAG = "FileTransferActivity";
	@ViewById(R.id.listView)
	ListView listView;
	@ViewById(R.id.empty_layout)
	View empty_layout;
	@Bean
	FileTransferAdapter adapter;
	@Bean
	AdapterBean adapterBean;

	@Extra
	String jid;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle(getString(R.string.file_transfer));
		listView.setAdapter(adapter);
		handleData();
	}

	/**
	 * The serial key makes repeated loads, such as several list-change events in a row, run one at
	 * a time in call order.
	 */
	@Background(serial = TAG)
	void handleData() {
		showLoading();
		Collection<RyFileSession> lists = null;
		try {
			lists = fileSessionManager.getFileSessions(jid);
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		} finally {
			// Runs from finally so the view is refreshed even when loading throws, in which case
			// lists is still null.
			refreshView(lists);
		}
		hideLoading();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void refreshView(Collection<RyFileSession> lists) {
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		// With no rows, the list loses its background and the empty layout is shown in its place.
		if (adapter.getCount() <= 0) {
			listView.setBackgroundDrawable(null);
			empty_layout.setVisibility(View.VISIBLE);
		} else {
			listView.setBackgroundColor(Color.WHITE);
			empty_layout.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(RyFileSessionManager.RyEventFileSessionListChange event) {
		handleData();
	}

	public void onEventMainThread(RyFileSessionManager.RyEventFileSessionStateChange event) {
		adapterBean.refreshView(adapter, true);

	}

	public void onEventMainThread(RyFileSessionManager.RyEventFileSessionProgress event) {
		adapterBean.refreshView(adapter, true);
	}

}
