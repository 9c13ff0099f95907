/*
 * Lists stored invites of the four group-chat types in a pull-to-refresh list, and opens the
 * detail screen for a tapped row. handleData queries on a background thread, and refreshView
 * applies the result on the UI thread. A first load or pull-down replaces the adapter's data, and
 * a pull-up appends to it. The onEventMainThread handlers reload the list on invite changes, and
 * only redraw rows when a listed JID's property changes. The clean menu item clears the invite
 * store after confirmation.
 */
package com.branoro.activity;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.adapter.InviteListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.view_common_pulltorefresh_listview)
@OptionsMenu(com.branoro.connect.R.menu.invite_list)
public class InviteListActivity extends MdBaseActivity {
    @Bean
    ApplicationBean applicationBean;
    @Bean
    InviteListAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @ViewById(R.id.pullToRefreshListView)
    PullToRefreshListView pullToRefreshListView;
    /**
     * Taken from the pull-to-refresh wrapper in afterViews, not injected like the other views.
     */
    ListView listView;
    @ViewById
    View empty_layout;

    String jid;


    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.message_session_invite_notice));
        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is looked up through the adapter the ListView actually holds, and a null
                // item is ignored, so only real invites open the detail screen with their id.
                RyInvite item = (RyInvite) parent.getAdapter().getItem(position);
                if (item != null)
                    startActivity(ConnectIntentBuilder.buildInviteDetailActivity(item.getId()));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading stops while the list moves and resumes once it is idle, so image
                // work does not run during scrolling.
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().stop();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // BOTH turns on pull-down, which reloads from offset 0, and pull-up, which loads more
        // after the rows already shown.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData(true);
            }
        });
        handleData(false);
    }

    @OptionsItem(R.id.clean)
    void clean() {
        // The store is cleared only on the positive button; the negative button just dismisses the
        // dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.tips_dialog)
                .content(R.string.tips_invite_clear_dialog)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        inviteManager.clear();
                    }
                }).negativeText(com.branoro.style.R.string.cancel).show();
    }

    /**
     * Pull-up uses the adapter's row count as the offset: with 20 rows shown, the query starts at
     * 20. Pull-down and event reloads start at 0. The Integer.MAX_VALUE limit asks for every
     * invite from that offset. The finally block always calls refreshView, so a failed query still
     * ends the refresh animation, with lists left null.
     */
    @Background
    void handleData(boolean nextPage) {
        List<RyInvite> lists = null;
        try {
            lists = inviteManager.getInvites(new RyInvite.Type[]{RyInvite.Type.groupChat,
                    RyInvite.Type.groupChat_register, RyInvite.Type.groupChat_invite, RyInvite.Type.groupChat_req} ,nextPage ? adapter.getCount() : 0, Integer.MAX_VALUE);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists, nextPage);
        }
    }

    /**
     * onRefreshComplete stops the pull indicator. The empty layout then shows only when the
     * adapter has no rows after the update.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyInvite> lists, boolean nextPage) {
        if (nextPage) {
            adapter.addData(lists);
        } else {
            adapter.setData(lists);
        }
        pullToRefreshListView.onRefreshComplete();
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }


    /**
     * Each invite event (new, update, delete, clear) triggers a full reload from offset 0 rather
     * than patching single rows.
     */
    public void onEventMainThread(RyInviteManager.RyEventInviteNew event) {
        handleData(false);
    }

    public void onEventMainThread(RyInviteManager.RyEventInviteUpdate event) {
        handleData(false);
    }

    public void onEventMainThread(RyInviteManager.RyEventInviteDelete event) {
        handleData(false);
    }

    public void onEventMainThread(RyInviteManager.RyEventInviteClear event) {
        handleData(false);
    }

    /**
     * Rows are redrawn only when the changed JID belongs to a listed invite. The loop breaks at
     * the first match because one refresh covers the whole adapter.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        for (RyInvite item : adapter.getDatas()) {
            if (XMPPUtils.sameJid(item.getJid(), event.getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }
}
