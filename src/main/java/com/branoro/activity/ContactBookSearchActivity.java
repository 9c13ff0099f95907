/*
 * Lets the user search a contact list handed in by the launching intent and call a matching
 * contact. Each edit to the search box bumps a pending-edit counter and schedules handleDelay one
 * second later on the UI thread. Only the call that brings the counter back to zero acts, so a
 * burst of typing triggers one search. search filters in the background and hands the matches to
 * refreshView. refreshView fills the adapter, toggles the empty view and rebuilds the side index
 * from the result's letters. Tapping a result opens an action sheet that chooses between two ways
 * of placing the call.
 */
package com.branoro.activity;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.adapter.ContactBookAdapter;
import com.branoro.bean.CallBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.tool.AppUtils;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.DrawableEditText;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.ContactSortModel;
import com.branoro.widget.sidebar.PinyinComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_address_book_search)
public class ContactBookSearchActivity extends MdBaseActivity {
    @ViewById(R.id.lv_contacts)
    StickyListHeadersListView lv_contacts;
    @ViewById(R.id.sidebar)
    Sidebar sidebar;
    @ViewById(R.id.dialog_tv)
    TextView dialog_tv;
    @Bean
    ContactBookAdapter adapter;
    @ViewById(com.branoro.core.R.id.listview_layout)
    FrameLayout listview_layout;
    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    /**
     * Full contact list supplied as an intent extra; search only reads it and never changes it, so
     * every query filters the complete list.
     */
    @Extra("extra_address_books")
    ArrayList<ContactSortModel> mAddressBooks;
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText searchView;
    private PinyinComparator pinyinComparator;
    @ViewById
    Button cancel;
    /**
     * Number of edits whose delayed handleDelay call has not yet run; it rises in afterTextChanged
     * and falls in handleDelay.
     */
    private int count;
    @Bean
    SpeakBean mSpeakBean;
    @Bean
    CallBean callBean;

    @AfterViews
    void afterViews() {
        searchView.requestFocus();
        pinyinComparator = new PinyinComparator();
        lv_contacts.setAdapter(adapter);
        lv_contacts.setVerticalScrollBarEnabled(false);
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {
            @Override
            public void onTouchingChanged(String str) {
                // A result of -1 means the touched letter has no section in the current results,
                // so the list is left where it is.
                int position = adapter.getPositionForSection(str);
                if (position != -1) {
                    lv_contacts.setSelection(position);
                }
            }
        });
        lv_contacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, final int totalItemCount) {
            }
        });

        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model is taken from the list's own adapter at the clicked position; a null
                // item is ignored rather than opening the call sheet.
                ContactSortModel contactModel = (ContactSortModel) parent.getAdapter().getItem(position);
                if (contactModel != null) {
                    selectCallWay(contactModel);
                }
            }
        });
        sidebar.setDialog(dialog_tv);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Qualified with the outer class because the watcher's count parameters shadow the
                // field.
                ContactBookSearchActivity.this.count++;
                handleDelay(s.toString());
            }
        });


        searchView.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {

            @Override
            public void onClick(int position, Drawable drawable) {
                // Only drawable position 2 reacts; taps on any other compound drawable do nothing.
                switch (position) {

                    case 2: // voice input
                        mSpeakBean.start(ContactBookSearchActivity.this, searchView);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Each call arrives one second after its edit. For example, typing "a" then "ab" quickly
     * raises count to 2. The first delayed call drops it to 1 and does nothing. The second drops
     * it to 0 and searches "ab".
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(final String keyword) {
        count--;
        if (count <= 0) {
            // An empty box clears the shown results immediately instead of filtering.
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(keyword);
                // Resetting to zero keeps a counter that went negative from delaying the next
                // search.
                count = 0;
            }
        }
    }

    @Background
    void search(String s) {
        if(!TextUtils.isEmpty(s)) {
            List<ContactSortModel> temp = new ArrayList<>();
            // With no contact list, refreshView is never called, so whatever results are on screen
            // stay unchanged.
            if(mAddressBooks!=null&&!mAddressBooks.isEmpty()) {

                Iterator<ContactSortModel> it = mAddressBooks.iterator();
                ContactSortModel next;
                while(it.hasNext()){
                    next = it.next();
                    String nickNameStr = next.getSortModel().getName();
                    // Spaces are stripped from the stored number before matching, so "12 34"
                    // becomes "1234" and the query "23" matches. Both checks are plain
                    // case-sensitive substring tests.
                    String number = next.getNumber().replace(" ","");
                    if(nickNameStr.contains(s)||number.contains(s)){
                        temp.add(next);
                    }
                }
                refreshView(temp);
            }
        } else {
            empty_layout.setVisibility(View.VISIBLE);
            lv_contacts.setVisibility(View.GONE);
        }
    }


    /***
     * 刷新UI信息
     *
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactSortModel> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout and the list are shown alternately, so exactly one of them is visible
        // after each refresh.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
            lv_contacts.setVisibility(View.GONE);
        } else {
            empty_layout.setVisibility(View.GONE);//将没有搜索结果的空界面设置为隐藏
            lv_contacts.setVisibility(View.VISIBLE);//将ListView进行显示
        }
        // Collects each distinct index letter in the order it first appears in the results, so the
        // sidebar lists only letters that actually have matches.
        List<String> letters = new ArrayList<>();
        for (ContactSortModel item : lists) {
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }

        // The sidebar is 30dp wide and 20dp tall per letter. For example, results under three
        // distinct letters give a 60dp-tall bar, vertically centred on the right edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT; // 居中/右
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[0]));
    }

    @Click(R.id.cancel)
    void clickCancel() {
        finish();
    }

    void selectCallWay(final ContactSortModel contactModel) {
        final String tel = contactModel.getNumber();
        final String nickName = contactModel.getSortModel().getName();
        final List<String> list = new ArrayList<>();
        // The order of these titles fixes the indexes the listener receives: index 0 is the
        // special-line entry and index 1 is the normal-line entry.
        list.add(String.format(getString(R.string.special_line), tel));
        list.add(String.format(getString(R.string.normal_line), tel));
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.network_phone);
        drawables.add(R.drawable.cell_phone);
        ActionSheet.ActionSheetListener listener;

        listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Index 0 routes the call through callBean with the contact's name. Any other
                // index passes the raw number to AppUtils.doCallAction.
                if (index == 0) {
                    callBean.TelCall(tel, nickName);
                } else {
                    AppUtils.doCallAction(tel, context);
                }
            }
        };

        // The sheet closes when touched outside; a cancel only reaches onDismiss, which does
        // nothing, so no call is placed.
        ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(list.toArray(new String[]{})).setCancelableOnTouchOutside(true).setListener(listener).build();
        sheet.show();
    }
}
