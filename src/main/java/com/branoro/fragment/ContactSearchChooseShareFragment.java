/*
 * Share variant of the contact search. It reuses the search screen without checkboxes, and instead
 * of selecting or opening a result it posts a ShareChoosedEvent carrying the chosen jid on the
 * default EventBus.
 */
package com.branoro.fragment;

import android.text.TextUtils;
import android.view.View;

import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_contact_search_choose)
public class ContactSearchChooseShareFragment extends ContactSearchChooseFragment {

    /**
     * Runs after the parent's setup, refocusing the search field, showing the keyboard again and
     * turning checkboxes off whatever choose mode the host reports.
     */
    @Override
    void afterViews() {
        super.afterViews();
        search.requestFocus();
        SystemUtil.showSoftInput(getActivity(), search);
        adapter.setShowCheckBox(false);
    }

    @Override
    public void onSelect(RyDictionary.Record item, View view) {

        SystemUtil.hideSoftInput(getActivity());

        String jid = item.getKeyword();

        // An empty keyword, or a jid with no known type, shows a toast and posts nothing.
        if (TextUtils.isEmpty(jid)) {
            applicationBean.showToast("没有选中联系人");
            return;
        }
        RyJidProperty.Type type = property.getType(jid);
        if(type==null){
            applicationBean.showToast("没有选中联系人");
            return;
        }
        EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(
                jid));
    }

}
