/*
 * Lists the user's subscribed contacts, excluding the user's own JID, either for choosing or for
 * viewing. When the hosting ContactChooserActivity is in choose mode, rows show check boxes and
 * taps toggle the JID in the activity's selection. Otherwise a tap opens the contact's vCard and
 * closes the screen. handleData collects and sorts contacts on a background thread, and
 * refreshView fills the adapter and switches the empty layout on the UI thread. Selection state
 * lives in the activity; the private helpers forward to it and return null or false when the host
 * is a different activity.
 */
package com.branoro.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.ContactChooserListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.SelectAble;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.view_common_listview)
public class RosterChooseFragment extends MdBaseChooserFragment implements SelectAble<RyContactEntry> {

    @ViewById(R.id.listView)
    ListView listView;

    @ViewById(R.id.empty_layout)
    View empty_layout;
    @Bean
    ContactChooserListAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @Bean
    ConnectApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        // Check box visibility and the already selected JIDs come from the activity before the
        // adapter is attached; handleData at the end then loads the rows.
        adapter.setShowCheckBox(getIsChoonse());
        adapter.setJids(getJids());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RyContactEntry item = (RyContactEntry) parent.getAdapter().getItem(position);

                onSelect(item, view);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        handleData();
    }

    @Override
    public void onSelect(RyContactEntry item, View view) {
        // A null row item is ignored.
        if (item != null) {
            if (getIsChoonse()) {
                // A JID that was selected when the chooser opened can be unchecked only when the
                // activity allows cancelling. For example, with original JIDs [a] and cancelAble
                // false, tapping a does nothing; JIDs not in the original list always toggle.
                if (!getOriginalJids().contains(item.getJid()) || getCancelAble()) {
                    // The row's own check box is toggled, and its state afterwards decides whether
                    // the JID is added or removed before the activity refreshes its selection
                    // display.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.toggle();
                    if (checkBox.isChecked()) {
                        addJid(item.getJid());
                    } else {
                        removeJid(item.getJid());
                    }
                    refreshSelected();
                }

            } else {
                // Outside choose mode, the tap opens the contact's vCard and finishes the chooser.
                startActivity(ConnectIntentBuilder.buildVCard(item.getJid()));
                getActivity().finish();
            }
        }
    }

    @Bean
    JidBean jidBean;

    /**
     * Keeps only entries that are not the user's own JID and have a subscription. Names are
     * ordered with a Collator for the Chinese locale. On an exception the error is logged and
     * refreshView still shows whatever was collected, possibly unsorted.
     */
    @Background
    void handleData() {
        showLoading();
        List<RyContactEntry> listFriend = new ArrayList<>();
        try {
            for (RyContactEntry contactEntry : contactManager.getEntries()) {
                if (!XMPPUtils.sameJid(contactEntry.getJid(), connection.getJid(), false)
                        && contactEntry.isSubscription()) {
                    listFriend.add(contactEntry);
                }
            }

            if (!listFriend.isEmpty()) {
                final Collator instance = Collator.getInstance(Locale.CHINESE);
                Collections.sort(listFriend, new Comparator<RyContactEntry>() {
                    @Override
                    public int compare(RyContactEntry lhs, RyContactEntry rhs) {
                        Boolean lhsOnline = presenceManager.isOnline(lhs.getJid());
                        Boolean rhsOnline = presenceManager.isOnline(rhs.getJid());
                        // Online contacts come first: rhs.compareTo(lhs) puts true before false.
                        // Within the same presence, contacts with an empty nickname come after
                        // named ones and compare equal among themselves.
                        if (lhsOnline == rhsOnline) {
                            String lhsName = property.getNickName(lhs.getJid());
                            String rhsName = property.getNickName(rhs.getJid());
                            if (!TextUtils.isEmpty(lhsName) && !TextUtils.isEmpty(rhsName)) {
                                return instance.compare(lhsName, rhsName);
                            }
                            // Worked values: an empty lhs name with a named rhs gives 1 - 0 = 1,
                            // so lhs sorts after; two empty names give 0.
                            return (TextUtils.isEmpty(lhsName) ? 1 : 0) - (TextUtils.isEmpty(rhsName) ? 1 : 0);
                        }

                        return rhsOnline.compareTo(lhsOnline);
                    }
                });
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(listFriend);
        }
        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyContactEntry> lists) {
        // The empty layout is shown exactly when the adapter ends up with no rows.
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // Passes false to adapterBean, whereas the property-change handler passes true.
        adapterBean.refreshView(adapter, false);
    }

    public void onEventMainThread(RyFeatureManager.RyEventFeatureLoaded event) {
    }

    private void addJid(String jid) {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).addJid(jid);
        }
    }

    private void removeJid(String jid) {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).removeJid(jid);
        }
    }

    /**
     * Returns null when the host is not a ContactChooserActivity.
     */
    private List<String> getJids() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getJidList();
        }
        return null;
    }

    private List<String> getOriginalJids() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getOriginalJids();
        }
        return null;
    }

    private boolean getIsChoonse() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getIsChoonse();
        }
        return false;
    }

    private void refreshSelected() {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).refreshSelected();
        }
    }

    private boolean isDel() {
        if (getActivity() instanceof ContactChooserActivity) {
            return (!TextUtils.isEmpty(((ContactChooserActivity) getActivity()).getFrom())
                    && ((ContactChooserActivity) getActivity()).getFrom().equals("invite_colleague"))
                    || ((ContactChooserActivity) getActivity()).getFrom().contains("notdel") == false;
        }
        return false;
    }

    private boolean getCancelAble() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).cancelAble();
        }
        return false;
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        // Redraws only for head image, nickname or group changes, and only when the changed JID is
        // in the roster.
        if(change.isHeadImageChanged()||change.isNickNameChanged()||change.isGroupChanged()){
            if (contactManager.getEntry(change.getJid()) != null) {
                adapterBean.refreshView(adapter,true);
            }
        }
    }
}
