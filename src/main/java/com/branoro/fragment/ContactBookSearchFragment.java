/*
 * Filters a contact list passed in as a fragment argument by a typed query and shows the matches
 * with checkboxes, using the same adapter and sidebar setup as ContactBookFragment. Each text
 * change raises a counter and schedules handleDelay one second later; only the last pending call
 * sees the counter reach zero, so filtering waits for a pause in typing. The filter runs on a
 * background thread and hands its matches to refreshView on the UI thread. Row taps add or remove
 * contacts in ContactBookChooserActivity, and cancel swaps back to ContactBookFragment with the
 * same list.
 */
package com.branoro.fragment;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.ContactBookChooserActivity;
import com.branoro.adapter.ContactBookAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.widget.DrawableEditText;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.ContactSortModel;
import com.branoro.widget.sidebar.PinyinComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.fragment_address_book_search)
public class ContactBookSearchFragment extends MdBaseChooserFragment {
    @ViewById
    Button cancel;
    @ViewById(R.id.call_frame)
    FrameLayout call_frame;
    @ViewById(R.id.access_layout)
    LinearLayout access_layout;
    /**
     * Bound to the same view id as search below, so both fields refer to one edit text.
     */
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText searchView;
    @ViewById
    StickyListHeadersListView lv_contacts;
    @Bean
    ContactBookAdapter adapter;
    @ViewById(R.id.sidebar)
    Sidebar sidebar;
    @ViewById(R.id.dialog_tv)
    TextView dialog_tv;
    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;
    @App
    ConnectApplication application;
    @Bean
    ApplicationBean applicationBean;
    @FragmentArg("extra_address_books")
    ArrayList<ContactSortModel> mAddressBooks;
    @Bean
    SpeakBean mSpeakBean;
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText search;

    /**
     * 排序辅助类
     */
    private PinyinComparator pinyinComparator;

    /**
     * 通讯录联系人list
     */
    private ArrayList<ContactSortModel> mAllContactsList;

    /**
     * Focus is requested, the box is clicked and the soft keyboard is shown so the user can type
     * at once.
     */
    @AfterViews
    void afterViews() {
        searchView.requestFocus();
        mAllContactsList = new ArrayList<ContactSortModel>();
        pinyinComparator = new PinyinComparator();
        List<ContactSortModel> jids = ((ContactBookChooserActivity)getActivity()).getJidList();
        adapter.setJids(jids);
        adapter.setShowCheckBox(true);
        lv_contacts.setAdapter(adapter);
        //始终隐藏纵向滚动条
        lv_contacts.setVerticalScrollBarEnabled(false);
        // 设置右侧SBar触摸监听
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {

            @Override
            public void onTouchingChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s);
                if (position != -1) {
                    lv_contacts.setSelection(position);
                }
            }

        });
        lv_contacts.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE){
                    applicationBean.getImageLoader().resume();
                }else{
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        // Same toggle-on-tap as the main list; the item is null-checked and the activity type
        // checked before onSelect runs.
        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactSortModel item = (ContactSortModel) parent.getAdapter().getItem(position);
                if(item!=null&&getActivity()instanceof ContactBookChooserActivity)
                    onSelect(item, view);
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

            // Each edit adds one to count; the matching decrement in handleDelay turns this into a
            // one-second debounce.
            @Override
            public void afterTextChanged(Editable s) {
                count++;
                handleDelay(s.toString());
            }
        });
        searchView.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Drawable index 2 starts speech input into the search box through SpeakBean; any
                // other drawable index does nothing.
                switch (position) {
                    case 2:
                        mSpeakBean.start(getActivity(),searchView);
                        break;
                    default:
                        break;
                }
            }
        });
        search.setFocusableInTouchMode(true);
        search.requestFocus();
        search.performClick();
        SystemUtil.showSoftInput(getActivity(),search);
    }

    /**
     * Number of edits whose delayed handleDelay calls are still pending. It is changed only on the
     * UI thread, where TextWatcher callbacks run and where handleDelay is posted.
     */
    private int count;
    /**
     * Example: typing three characters within a second raises count to 3. The three delayed calls
     * take it to 2, 1 and 0, and only the third, which carries the full text, acts. An empty query
     * clears the list instead of searching.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String s){
        count--;
        if(count <= 0){
            if(TextUtils.isEmpty(s)){
                adapter.clearData();
                adapter.notifyDataSetChanged();
            }else{
                search(s);
                count = 0;
            }
        }
    }

    /**
     * A contact matches when its name, or its number with spaces removed, contains the query as a
     * case-sensitive substring; query 1234 matches the number 12 34 because the spaces are
     * stripped first. Matches keep mAddressBooks order. A null or empty argument list leaves the
     * current results as they are.
     */
    @Background
    void search(String s) {
        if (!TextUtils.isEmpty(s)) {
            List<ContactSortModel> temp = new ArrayList<>();
            if (mAddressBooks != null && !mAddressBooks.isEmpty()) {
                for (ContactSortModel item : mAddressBooks) {
                    String nickNameStr = item.getSortModel().getName();
                    String number = item.getNumber().replace(" ", "");

                    if (!nickNameStr.contains(s)&&!number.contains(s)){
                        continue;
                    }
                    temp.add(item);
                }
                refreshView(temp);
            }
        } else {
            empty_layout.setVisibility(View.VISIBLE);
            lv_contacts.setVisibility(View.GONE);
        }
    }

    /**
     * As in ContactBookFragment, the toggled checkbox state decides add or remove, and the
     * activity's selected display is then updated.
     */
    public void onSelect(ContactSortModel item,View view){
        if(item!=null){
            CheckBox checkBox = (CheckBox) view.findViewById(com.branoro.core.R.id.checkbox);
            checkBox.toggle();
            if(checkBox.isChecked()){
                addJid(item);
            }else{
                removeJid(item);
            }
            refreshSelected();
        }
    }

    private void refreshSelected(){
        if(getActivity() instanceof ContactBookChooserActivity){
            ((ContactBookChooserActivity)getActivity()).refreshSelected();
        }
    }

    private void addJid(ContactSortModel jid){
        if(getActivity() instanceof ContactBookChooserActivity){
            ((ContactBookChooserActivity)getActivity()).addJid(jid);
        }
    }

    private void removeJid(ContactSortModel jid){
        if(getActivity() instanceof ContactBookChooserActivity){
            ((ContactBookChooserActivity)getActivity()).removeJid(jid);
        }
    }


    /**
     * Returns early once the fragment has no activity, since results posted from the background
     * search can arrive after it is detached. Otherwise it works like the main list's refreshView,
     * including the sidebar height of 20dp per letter.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactSortModel> lists){
        if(getActivity() == null){
            return;
        }
        hideLoading();
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if(adapter.getCount() <= 0){
            empty_layout.setVisibility(View.VISIBLE);
        }else{
            empty_layout.setVisibility(View.GONE);
        }

        List<String> letters = new ArrayList<>();
        for(ContactSortModel contactBook: lists){
            String name = contactBook.getSortModel().getLetters();
            String k= StringUtil.getLetter(name);
            if(!letters.contains(k)) {
                letters.add(k);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getActivity().getBaseContext(), 30),
                ScreenUtil.dip2px(getActivity().getBaseContext(), 20)*letters.size());
        lp.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[]{}));
    }

    /**
     * Keeps the checkboxes in step with the activity's selection list, as in ContactBookFragment.
     */
    @Override
    public void refresh() {
        List<ContactSortModel> jids = ((ContactBookChooserActivity)getActivity()).getJidList();
        adapter.setJids(jids);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns to the full list and passes mAddressBooks back, so ContactBookFragment sorts and
     * shows it without querying contacts again.
     */
    @Click(R.id.cancel)
    void clickCancel(){
        if(getActivity() instanceof ContactBookChooserActivity)
            ((ContactBookChooserActivity)getActivity()).changeFragment(ContactBookFragment_.builder().mAddressBooks(mAddressBooks).build());
    }

}
