/*
 * Turns the roster chooser into a share picker: check boxes are hidden, and every tap posts a
 * share event carrying the contact's JID instead of changing any selection.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.core.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.view_common_listview)
public class RosterChooseShareFragment extends RosterChooseFragment{
	
	@Override
	void afterViews(){
		super.afterViews();
		adapter.setShowCheckBox(false);
	}

	@Override
	public void onSelect(RyContactEntry item, View view) {
		EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(item.getJid()));
	}
}
