/*
 * Shows the empty state of the group send assistant: the history screen opens it when the first
 * page of messages is empty or fails to load. Its create button opens the recipient chooser, and a
 * GroupAssistantEvent closes it.
 */
package com.branoro.groupassistant.activity;

import android.view.View;

import com.branoro.activity.MdBaseActivity;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 创建群助手
 * 
 */
@SuppressWarnings("unused")
@EActivity(R.layout.activity_group_message_assistant)
public class GroupMessageAssistantActivity extends MdBaseActivity{
	
	@ViewById
    View create_group_message;
	
	@Extra
    boolean isFromHistory;
	
	@StringRes(R.string.group_send_assistant)
	String group_send_assistant;
	
	@AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(group_send_assistant);
    }
	
	@Click(R.id.create_group_message)
	void clickCreateGroupMessage() {
		// Always passes isFromHistory as true, whatever value this screen got in its own
		// isFromHistory extra.
		SupplierOrgChooseActivity_.intent(this).isFromHistory(true).start();
	}
	
	/**
	 * Handler for the GroupAssistantEvent that the send screen posts after the server records a
	 * message; any non-null event closes this empty-state screen.
	 */
	public void onEvent(ConnectEvent.GroupAssistantEvent event) {
        if (event != null) {
            finish();
        }
    }
}
