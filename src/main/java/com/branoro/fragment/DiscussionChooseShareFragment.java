/*
 * Share variant of the discussion chooser: tapping a discussion posts a ShareChoosedEvent with its
 * jid on the default EventBus instead of opening its member list.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.core.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.view_common_listview)
public class DiscussionChooseShareFragment extends DiscussionChooseFragment {

    @Override
    public void onSelect(RyDiscussion ryDiscussion, View view) {
        EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(
                ryDiscussion.getJid()));
    }

}
