/*
 * Shows, for the message named by the id extra, which users have read it and which have not, as
 * two grids of jids. afterViews gives both grids an empty view and a handler that opens a tapped
 * user's vCard, then loadMessageState fetches the read confirmations from the group REST client on
 * a background thread. Each confirmation becomes a jid in either the unread or the read list, and
 * UI-thread methods then fill each section with its count or hide it. A property-change event for
 * a listed jid makes that grid redraw.
 */
package com.branoro.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.ContactChooseAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.ListConfirm;
import com.branoro.rest.result.GetMessageResult;
import com.branoro.widget.MideaGridView;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_message_state)
public class MessageReadStateActivity extends MdBaseActivity {

    @ViewById(R.id.readed_header)
    TextView readedHeader;
    @ViewById(R.id.unread_header)
    TextView unReadHeader;

    @ViewById(R.id.readed_grid)
    MideaGridView readedGrid;
    @ViewById(R.id.unread_grid)
    MideaGridView unReadGrid;

    @StringRes(R.string.unread)
    String unread;
    @StringRes(R.string.readed)
    String readed;

    @Bean
    RyConfigBean configBean;
    @Bean
    ContactChooseAdapter readAdapter;
    @Bean
    ContactChooseAdapter unreadAdapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    MdRestErrorHandler restErrorHandler;

    @Extra
    String id;

    @App
    ConnectApplication application;

    private String sessionKey;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.messate_state));

        // Without an id nothing is wired or loaded, so the grids stay without data.
        if (id != null) {
            View empty = getLayoutInflater().inflate(com.branoro.core.R.layout.view_common_listview_empty, null);
            // The empty placeholder is 100 dp tall, converted to pixels for the current screen.
            empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 100)));

            readedGrid.setEmptyView(empty);
            unReadGrid.setEmptyView(empty);

            // Read here, before loadMessageState, which sends it along with the message id.
            sessionKey = configuration.getString("user_sessionkey");

            readedGrid.setAdapter(readAdapter);
            unReadGrid.setAdapter(unreadAdapter);

            readedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each grid item is a jid string; tapping it opens that user's vCard.
                    String jid = (String) adapterView.getItemAtPosition(position);
                    if (jid != null) toVCard(jid);
                }
            });

            unReadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String jid = (String) adapterView.getItemAtPosition(position);
                    if (jid != null) toVCard(jid);
                }
            });

            loadMessageState();
        }
    }

    void toVCard(String jid) {
        VCardActivity_.intent(this).jid(jid).start();
    }

    /**
     * Builds both lists on the background thread; if checkResult rejects the reply or it has no
     * content, both lists stay empty and both sections are hidden.
     */
    @Background
    void loadMessageState() {
        List<String> notReadList = new ArrayList<>();
        List<String> readedList = new ArrayList<>();

        GetMessageResult result = application.getGroupRestClient().getMessage(sessionKey, id);
        if (restErrorHandler.checkResult(result)) {
            if (result.getContent() != null) {
                for (ListConfirm confirm : result.getContent().getListConfirm()) {
                    // Confirmations carry only the user part, so the jid is rebuilt with the
                    // connection's service name, e.g. user "u1" on service "s" gives "u1@s".
                    String jid = confirm.getUser() + "@" + connection.getServiceName();

                    // A read value of 0 means unread; any other value counts as read.
                    if (confirm.getRead() == 0) {
                        notReadList.add(jid);
                    } else {
                        readedList.add(jid);
                    }
                }
            }
        }

        // Header and adapter updates are each posted to the UI thread in call order, so a section
        // becomes visible with its count before its grid is filled.
        if (notReadList.size() > 0) {
            showUnread(notReadList);
            notifyAdapter(notReadList, unreadAdapter);
        } else {
            hideUnread(View.GONE);
        }

        if (readedList.size() > 0) {
            showReaded(readedList);
            notifyAdapter(readedList, readAdapter);
        } else {
            hideReaded(View.GONE);
        }
    }

    @UiThread
    void hideReaded(int visibility) {
        readedHeader.setVisibility(visibility);
        readedGrid.setVisibility(visibility);
    }

    /**
     * Makes the section visible through hideReaded and puts the list size into the readed format
     * string, e.g. three jids fill its placeholder with 3.
     */
    @UiThread
    void showReaded(List<String> list) {
        hideReaded(View.VISIBLE);
        readedHeader.setText(String.format(readed, list.size()));
    }

    @UiThread
    void hideUnread(int visibility) {
        unReadHeader.setVisibility(visibility);
        unReadGrid.setVisibility(visibility);
    }

    @UiThread
    void showUnread(List<String> list) {
        hideUnread(View.VISIBLE);
        unReadHeader.setText(String.format(unread, list.size()));
    }

    @UiThread
    void notifyAdapter(List<String> list, ContactChooseAdapter chooseAdapter) {
        chooseAdapter.addData(list);
        chooseAdapter.notifyDataSetChanged();
    }

    /**
     * Main-thread event handler: when a user's head image, nickname or group changes and that jid
     * is in a grid, that grid's adapter is refreshed so its cell shows the change; other changes
     * are ignored.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isGroupChanged()) {
            if (readAdapter.getDatas().contains(event.getJid()))
                adapterBean.refreshView(readAdapter, true);

            if (unreadAdapter.getDatas().contains(event.getJid()))
                adapterBean.refreshView(unreadAdapter, true);
        }
    }
}
