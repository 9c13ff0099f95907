/*
 * Reuses the session list for sharing: checkboxes stay hidden, and a tap posts a ShareChoosedEvent
 * carrying the session's jid on the default EventBus.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.core.R;
import com.branoro.event.ConnectEvent;
import com.branoro.model.SessionInfo;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.view_common_listview)
public class SessionChooseShareFragment extends SessionChooseFragment {

	@Override
	void afterViews() {
		super.afterViews();
		// Set after super so that it overrides the choose-mode setting.
		adapter.setShowCheckBox(false);
	}

	@Override
	public void onSelect(SessionInfo sessionInfo, View childView) {
		EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(sessionInfo.getJid()));
	}
}
