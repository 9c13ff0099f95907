/*
 * Lets the user search the contact dictionary by keyword and act on a result inside a
 * ContactChooserActivity. Each edit in the search field schedules a delayed UI-thread check, and
 * only the last pending check runs the search on a background thread. refreshView then puts the
 * records into the adapter and toggles the empty view. Tapping a record resolves its keyword to a
 * jid type: a contact is checked or unchecked in the host's selection in choose mode, or opened as
 * a vCard otherwise, while discussions and group chats open a member-list chooser. Selection state
 * lives in the host activity and is reached through the private helper methods at the end.
 */
package com.branoro.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.ContactSearchChooseAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.SelectAble;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_contact_search_choose)
public class ContactSearchChooseFragment extends MdBaseChooserFragment implements SelectAble<RyDictionary.Record> {

    @ViewById(R.id.listView)
    ListView listView;

    @ViewById(R.id.search)
    DrawableEditText search;

    @Bean
    ContactSearchChooseAdapter adapter;

    @ViewById(R.id.empty_layout)
    View empty_layout;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    AdapterBean adapterBean;

    @Bean
    SpeakBean mSpeakBean;

    /**
     * Fragment argument; when true, afterViews starts mSpeakBean on the search field at once,
     * without waiting for a drawable click.
     */
    @FragmentArg
    boolean isAutoSpeakMode;

    @AfterViews
    void afterViews() {
        // Checkboxes are shown only when the host reports choose mode, and the host's current jid
        // list goes to the adapter; outside a ContactChooserActivity these are false and null.
        adapter.setShowCheckBox(getIsChoonse());
        adapter.setJids(getJids());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                RyDictionary.Record contactBean = (RyDictionary.Record) parent
                        .getAdapter()
                        .getItem(
                                position);
                onSelect(contactBean, view);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The shared image loader is paused while the list is moving and resumed once
                // scrolling comes to rest.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false leaves the event
                // unconsumed, so scrolling and item clicks still reach the list.
                SystemUtil.hideSoftInput(getActivity());
                return false;
            }

        });
        /**
         * 联系人搜索事件监听
         */
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit bumps count before scheduling handleDelay, so each delayed call can
                // tell whether newer edits are still pending.
                count++;
                handleDelay(s.toString());
            }
        });
        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Only a click on the drawable at position 2 starts mSpeakBean; clicks on other
                // drawables are ignored.
                switch (position) {
                    case 2:
                        mSpeakBean.start(getActivity(), search);
                        break;
                    default:
                        break;
                }
            }
        });
        if (isAutoSpeakMode) {
            mSpeakBean.start(getActivity(), search);
        }
        // Focus is forced onto the search field and the keyboard is shown, so the user can type
        // straight away.
        search.setFocusableInTouchMode(true);
        search.requestFocus();
        search.performClick();
        SystemUtil.showSoftInput(getActivity(), search);
    }

    /**
     * Handles a tapped search result. The keyboard is hidden first, then the record's keyword is
     * used as the jid; a null record, an empty keyword or a jid with no known type ends here with
     * nothing done.
     */
    @Override
    public void onSelect(RyDictionary.Record item, View view) {

        SystemUtil.hideSoftInput(getActivity());

        if (item == null)
            return;
        String jid = item.getKeyword();

        if (TextUtils.isEmpty(jid)) {
            return;
        }
        // property is inherited from the base chooser, and the type it returns decides between
        // toggling, opening a vCard or moving into a member list.
        RyJidProperty.Type type = property.getType(jid);
        if (type == null)
            return;
        switch (type) {
            case contact:
                if (getIsChoonse()) {
                    // Jids in the host's original list cannot be toggled here; for any other jid
                    // the row's checkbox is flipped, its new state decides whether the jid is
                    // added to or removed from the host selection, and the host then refreshes its
                    // selected display.
                    if (!getOriginalJids().contains(jid)) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                        cb.toggle();
                        if (cb.isChecked()) {
                            addJid(jid);
                        } else {
                            removeJid(jid);
                        }
                        refreshSelected();
                    }
                } else {
                    // Outside choose mode a contact opens its vCard and the whole chooser activity
                    // is closed.
                    startActivity(ConnectIntentBuilder.buildVCard(jid));
                    getActivity().finish();

                }
                break;
            case discuss:
                // Discussions and group chats open as member-list choosers in the host, with the
                // jid passed under the "jid" argument; the cast requires the host to be a
                // ContactChooserActivity.
                MdBaseChooserFragment fnf = new DiscussionMemberListChooserFragment_();
                Bundle dbundle = new Bundle();
                dbundle.putString("jid", jid);
                fnf.setArguments(dbundle);
                ((ContactChooserActivity) getActivity()).changeFragment(fnf);
                break;
            case groupchat:
                MdBaseChooserFragment fgf = new GroupMemberListChooserFragment_();
                Bundle gbundle = new Bundle();
                gbundle.putString("jid", jid);
                fgf.setArguments(gbundle);
                ((ContactChooserActivity) getActivity()).changeFragment(fgf);
                break;

        }
    }

    /**
     * Number of handleDelay calls still pending; a search runs only when the last of them fires.
     */
    private int count;

    /**
     * Runs on the UI thread 1000 ms after each edit. Example: typing a then b quickly raises count
     * to 2; the first delayed call drops it to 1 and does nothing, the second drops it to 0 and
     * searches for "ab". An empty keyword clears the list instead of searching.
     */
    @UiThread(delay = 1000)
    void handleDelay(String keyword) {
        count--;
        if (count <= 0) {
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(keyword);
                count = 0;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases mSpeakBean when the view is torn down, since afterViews or a drawable click may
        // have started it.
        mSpeakBean.destroy();
    }

    @Override
    public void refresh() {
        adapterBean.refreshView(adapter, false);
    }

    /**
     * Runs the dictionary search off the UI thread with fixed arguments. If it throws, the message
     * is logged and records stays null; the finally block still calls refreshView, so the list and
     * empty view reflect the latest attempt.
     */
    @Background
    void search(String keyword) {

        Collection<RyDictionary.Record> records = null;

        try {

            records = dictionary.search(keyword, 100, new int[]{10, 20, 50});

        } catch (Exception e) {

            FxLog.e(e.getMessage());

        } finally {

            refreshView(records);

        }

    }

    /**
     * REUSE runs the body directly when already on the UI thread and posts it there otherwise; the
     * empty view is shown whenever the adapter ends up with no rows.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyDictionary.Record> records) {

        adapter.setData(records);

        adapter.notifyDataSetChanged();

        if (adapter.getCount() <= 0) {

            empty_layout.setVisibility(View.VISIBLE);

        } else {

            empty_layout.setVisibility(View.GONE);

        }

    }

    @Click(R.id.cancel)
    void cancel() {
        popBackStack();
    }

    /**
     * Host helpers: each forwards to ContactChooserActivity when that is the host; otherwise the
     * getters return null or false and the actions do nothing.
     */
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

}
