/*
 * Turns the organization chooser into a share picker: check boxes are hidden, and picking a node
 * that has a JID posts a share event on the default EventBus.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_organization_choose)
public class OrganizationChooserShareFragment extends OrganizationChooserFragment{
	
	@Override
	@AfterViews
	void afterViews(){
		super.afterViews();
		adapter.setShowCheckBox(false);
	}

	@Override
	public void onSelect(RyOrganizationNode node, View view) {
		// Nodes without a JID, such as groups, are left to the parent class's onSelect.
		if(node.getJid()!=null){
			EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(node.getJid()));
		}else{
			super.onSelect(node, view);
		}
	}
}
