/*
 * Group chooser for sharing: picking a group posts a ShareChoosedEvent carrying its jid on the
 * default EventBus instead of opening the member list.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.core.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.view_common_pullrefresh_stickylistheaderslistview)
public class GroupChooseShareFragment extends GroupChooseFragment {

    @Override
    public void onSelect(RyGroupChat groupChat, View view) {
        EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(groupChat.getJid()));
    }
}
