/*
 * Singleton bean that lists contacts from the contact manager supplied by xmppBean. afterInject
 * caches that manager, so getContactList and isAddedJid need injection to have finished first.
 */
package com.branoro.bean;

import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactGroup;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ContactBean extends BaseBean{

	@Bean
	ConnectApplicationBean applicationBean;
	
	@Bean
	RyXMPPBean xmppBean;

	RyContactManager contactManager;
	
	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
		contactManager = xmppBean.provideContactManager();
	}
	
	/**
	 * Walks groups in the order the manager returns them and keeps entries only from groups of
	 * type other, custom or normal. An entry that sits in two such groups is added twice.
	 */
	public List<RyContactEntry> getContactList(){
		List<RyContactEntry> contactList = new ArrayList<>();
		for (RyContactGroup group : contactManager.getGroups()) {
			RyContactGroup.GroupType groupType = group.getGroupType();
			switch (groupType) {
				case other:
				case custom:
				case normal:
					for (RyContactEntry entry : group.getEntries()) {
						contactList.add(entry);
					}
					break;
			}
		}
		
		return contactList;
	}
	
	public boolean isAddedJid(String jid) {
		RyContactEntry entry = contactManager.getEntry(jid);
		// Returns false when the manager has no entry for the jid. Otherwise it rebuilds the list
		// and checks membership with equals, so an entry found only in other group types gives
		// false.
		return entry == null ? false : getContactList().contains(entry);
	}
	
	
}
