/*
 * Shows a paged list of the latest group-send messages. Pull down reloads page 1 and pull up loads
 * the next page. getGroupMessageList chooses the page number and calls the REST client on a
 * background thread, then hands the result to refreshGroupMessageList on the UI thread. The two
 * methods share currentPage and currentResult. An empty or failed first page swaps this screen for
 * the empty-state assistant screen. A GroupAssistantEvent reloads the list from page 1.
 */
package com.branoro.groupassistant.activity;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.groupassistant.adapter.GroupMessageListAdapter;
import com.branoro.rest.result.GroupMessageListResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@SuppressWarnings("unused")
@EActivity(R.layout.activity_group_message_history)
public class GroupMessageHistoryActivity extends MdBaseActivity{
	@ViewById
    PullToRefreshListView pull_to_refresh;
	
	@StringRes(R.string.create_group_send)
	String createGroupSend;
	
	@StringRes(R.string.group_send_assistant)
	String groupSendAssistant;
	
	@StringRes(R.string.group_assistant_no_more_data)
	String group_assistant_no_more_data;
	
	 @Bean
	 GroupMessageListAdapter adapter;
	 
	 @App
	 ConnectApplication application;
	 
	 @Bean
	 ConnectApplicationBean applicationBean;
	 
	 /**
	  * 1-based page index: set to 1 on refresh, incremented before a load-more request, and
	  * decremented again if that request brings nothing back.
	  */
	 private int currentPage = 1;
	 
	 private int pageSize = 10;
	 
	 /**
	  * Last result that held a non-empty list; null until the first success, and its hasNextPage
	  * flag decides whether pull-up may fetch another page.
	  */
	 private GroupMessageListResult currentResult;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setRightText(createGroupSend);
		getCustomActionBar().setTitle(groupSendAssistant);
		getCustomActionBar().setRightTextVisible(true);
		
		pull_to_refresh.setAdapter(adapter);
		// BOTH enables both gestures, which the listener below maps to refresh (false) and load
		// more (true).
		pull_to_refresh.setMode(PullToRefreshBase.Mode.BOTH);
        pull_to_refresh.setPullToRefreshOverScrollEnabled(false);
        pull_to_refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getGroupMessageList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getGroupMessageList(true);
            }
        });
		// Initial load of page 1 once the views are bound.
		getGroupMessageList(false);
	}
	
	@Override
    public void onRightTextClick() {
    	SupplierOrgChooseActivity_.intent(this).isFromHistory(true).start();
    }
	
	
	/**
	 * Runs off the UI thread, so the blocking REST call can't freeze the screen; both gestures and
	 * the event handler come through here.
	 */
	@Background void getGroupMessageList(boolean isLoadingMore) {
		String Jid = application.getJid();
		property.getNickName(Jid);
		if (!isLoadingMore) {
			currentPage = 1;
		}else{
			// no page loaded yet, or the last page was reached
			if (currentResult == null || !currentResult.getData().isHasNextPage()) {
				showNoMoreData();
                return;
			}
			// Moves to the next page before requesting it, for example from 2 to 3;
			// refreshGroupMessageList undoes this if page 3 comes back empty.
			currentPage++;
		}
		GroupMessageListResult result = application.getAssistantRestClient().listPageLastMsg(Jid, currentPage, pageSize);
		refreshGroupMessageList(result, isLoadingMore);
	}
	
	/**
	 * REUSE runs the method at once when the caller is already on the UI thread, and otherwise
	 * posts it there.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE) 
    void showNoMoreData() {
        pull_to_refresh.onRefreshComplete();
        applicationBean.showToast(group_assistant_no_more_data);
    }
	
	@UiThread(propagation = UiThread.Propagation.REUSE) 
	void refreshGroupMessageList(GroupMessageListResult result, boolean isLoadingMore) {
		// Success needs code 1, non-null data and a non-empty list; anything else falls through to
		// the else branch.
		if (result != null && result.getCode() == 1 && result.getData() != null
				&& result.getData().getList() != null && result.getData().getList().size() > 0) {
			currentResult = result;
			if (isLoadingMore) {
				adapter.addData(result.getData().getList());
			}else {
				adapter.setData(result.getData().getList());
			}
			adapter.notifyDataSetChanged();
		}else{
			// An empty or failed first page means there is nothing to show, so the empty-state
			// screen replaces this one.
			if (!isLoadingMore) {
				GroupMessageAssistantActivity_.intent(this).start();
				finish();
			} else {
				// Rolls back the increment from getGroupMessageList, so the next pull-up asks for
				// the same page again.
				currentPage--;
			}
		}
		// Ends the pull indicator on every path, success or failure.
		pull_to_refresh.onRefreshComplete();
		
	}

	public void onEvent(ConnectEvent.GroupAssistantEvent event) {
		if (event != null) {
			getGroupMessageList(false);
		}
	}
}
