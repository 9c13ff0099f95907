/*
 * Lists existing one-to-one chat sessions with contacts and, depending on the host, either toggles
 * them into a contact selection or opens the tapped contact's card. afterViews reads choose mode
 * and the current jids from the host and binds the adapter. It then runs handleData on a
 * background thread, which filters the sessions and passes them to refreshView on the UI thread.
 * The host-access helpers delegate to ContactChooserActivity and fall back to null or false for
 * any other activity. Profile-change events redraw the list when a displayed jid is affected.
 */
package com.branoro.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.SessionChooserListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.SessionInfo;
import com.branoro.tool.SelectAble;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * chooses contacts from the existing chat sessions
 */
@SuppressWarnings("deprecation")
@EFragment(R.layout.view_common_listview)
public class SessionChooseFragment extends MdBaseChooserFragment implements SelectAble<SessionInfo> {

    @Bean
    SessionManager mSessionManager;
    @Bean
    ServiceNoBean mServiceNoBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @ViewById(R.id.empty_layout)
    View empty_layout;
    @ViewById(R.id.listView)
    ListView listView;
    @Bean
    SessionChooserListAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    JidBean jidBean;

    @AfterViews
    void afterViews() {
        // Checkboxes appear only in choose mode; with a host that is not a chooser, getJids gives
        // null.
        adapter.setShowCheckBox(getIsChoonse());
        adapter.setJids(getJids());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are resolved through the adapter, and a null item is ignored.
                SessionInfo sessionInfo = (SessionInfo) parent.getAdapter().getItem(position);
                if (sessionInfo != null) {
                    onSelect(sessionInfo, view);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list moves and resumed once scrolling stops.
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        handleData();
    }


    /**
     * In choose mode the checkbox is flipped and the host's jid list is updated to match. Outside
     * it, the contact card opens and the host activity finishes.
     */
    @Override
    public void onSelect(SessionInfo sessionInfo, View childView) {
        if (sessionInfo == null) {
            return;
        }
        if (getIsChoonse()) {
            // Jids already chosen when the chooser opened stay locked unless the host allows
            // cancelling. getOriginalJids is reached only after getIsChoonse returned true, which
            // needs a ContactChooserActivity host, so its null fallback is not hit here.
            if (getOriginalJids().contains(sessionInfo.getJid()) && !getCancelAble()) {
                return;
            }
            // The row view must contain the checkbox with id checkbox; its new state decides
            // whether the jid is added or removed.
            CheckBox checkbox = (CheckBox) childView.findViewById(R.id.checkbox);
            checkbox.toggle();
            if (checkbox.isChecked()){
                addJid(sessionInfo.getJid());
            }else{
                removeJid(sessionInfo.getJid());
            }
            refreshSelected();
        }else {
            startActivity(ConnectIntentBuilder.buildVCard(sessionInfo.getJid()));
            getActivity().finish();
        }
    }

    @Background
    void handleData() {
        showLoading();
        List<SessionInfo> lists = new ArrayList<>();
        try {
            for (SessionInfo item : mSessionManager.getSessions()) {
                if (item == null) {
                    continue;
                }
                if (item.getType() != SessionInfo.Type.CHAT) {
                    continue;
                }
                if (mServiceNoBean.isContact(item.getJid())
                        && property.getType(item.getJid()) == RyJidProperty.Type.contact
                        && !item.getJid().contains("@groupchat")) {
                    lists.add(item);
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        // Also reached after an exception, since the catch swallows it.
        hideLoading();
    }

    /**
     * Runs on the UI thread; the empty view shows whenever the adapter reports no rows.
     */
    @UiThread
    void refreshView(Collection<SessionInfo> sessions) {
        adapter.setData(sessions);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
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
     * Current selection held by the host; null when the host is not a chooser.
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

    /**
     * True when from equals invite_colleague, or when from does not contain notdel; false for a
     * host that is not a chooser. Example: invite_colleague gives true, list_notdel gives false.
     */
    private boolean isDel() {
        if (getActivity() instanceof ContactChooserActivity) {
            if (!TextUtils.isEmpty(((ContactChooserActivity) getActivity()).getFrom())&&((ContactChooserActivity) getActivity()).getFrom().equals("invite_colleague")) {
            return true;
        }
        if (!((ContactChooserActivity) getActivity()).getFrom().contains("notdel")) {
            return true;
        }
        }

        return false;
    }


    /**
     * Whether pre-selected jids may be unchecked; false outside a chooser host.
     */
    private boolean getCancelAble(){
        if (getActivity() instanceof ContactChooserActivity) {
           return ((ContactChooserActivity)getActivity()).cancelAble();
        }
        return false;
    }

    /**
     * Changes other than head image, nickname or group are ignored. Otherwise the shown sessions
     * are scanned, and the list is redrawn once, on the first matching jid.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // 头像及名称改变
        if (!event.isHeadImageChanged() && !event.isNickNameChanged() && !event.isGroupChanged()) {
            return;
        }
        Iterator<SessionInfo> iterator = adapter.getDatas().iterator();
        while (iterator.hasNext()) {
            SessionInfo item = iterator.next();
            if (XMPPUtils.sameJid(item.getJid(), event.getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }
}
