/*
 * Shows the user's meetings in one list. After the views are bound, afterViews sets the title,
 * attaches the adapter and a row click listener, then calls handleData, which fetches the list off
 * the main thread and passes it to refreshView on the UI thread. refreshView loads the rows and
 * then shows either the list or the empty layout, never both.
 */
package com.branoro.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.MeettingTimeAdapter;
import com.branoro.bean.MeetingBean;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.MeetingResult;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.view_common_listview)
public class MeetingTimeActivity extends MdBaseActivity {
	@ViewById
	ListView listView;
	@ViewById
	View empty_layout;
	@Bean
	MeettingTimeAdapter adapter;
	@App
	ConnectApplication application;
	@Bean
	MeetingBean meetingBean;
	@Bean
	MdRestErrorHandler mdRestErrorHandler;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle(getString(com.branoro.connect.R.string.time_manager));
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Reads the row's item back through the adapter and opens the meeting info screen with
			// its id and status name; a null item is ignored.
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				MeetingResult meetingResult = (MeetingResult) a.getItemAtPosition(position);
				if (meetingResult != null) {
					startActivity(ConnectIntentBuilder.buildMeetingInfo(meetingResult.getFdId(),meetingResult.getStatusName()));
				}
			}
		});

		handleData();
	}
	
	@Background
	void handleData(){
		// Runs on a background thread, so the fetch with its fixed arguments does not block the
		// UI; the result goes straight to refreshView.
		List<MeetingResult> result = meetingBean.getMeetingList("","",1);
		refreshView(result);
	}
	
	@UiThread
	void refreshView (List<MeetingResult> result){
		adapter.setData(result);
		adapter.notifyDataSetChanged();
		
		if (adapter.isEmpty()) {
			empty_layout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			empty_layout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
}
