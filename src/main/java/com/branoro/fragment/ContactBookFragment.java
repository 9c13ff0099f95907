/*
 * Shows the phone's contacts in a sticky-header list with checkboxes, sorted by pinyin, inside
 * ContactBookChooserActivity, whose selection list is handed to the adapter. Once the views are
 * bound, it either sorts a list passed in as a fragment argument or queries the contacts provider
 * on a background thread. Both paths end in refreshView on the UI thread, which fills the adapter
 * and sizes the letter sidebar. Tapping a row flips its checkbox and adds or removes that contact
 * in the activity. The search entry swaps in ContactBookSearchFragment with the loaded list, and
 * that fragment's cancel passes the list back as the argument, so the provider is not queried
 * again.
 */
package com.branoro.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.ContactBookChooserActivity;
import com.branoro.adapter.ContactBookAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.ContactSortModel;
import com.branoro.widget.sidebar.PinyinComparator;
import com.branoro.widget.sidebar.SortModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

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

/**
 * 手机通讯录
 */
@EFragment(R.layout.fragment_contact_book)
public class ContactBookFragment extends MdBaseChooserFragment {
    @ViewById(R.id.access_layout)
    LinearLayout access_layout;
    @ViewById(R.id.call_frame)
    FrameLayout call_frame;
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
    /**
     * When this argument is non-null at creation, it is shown instead of querying the contacts
     * provider, and it is sorted in place.
     */
    @FragmentArg("extra_address_books")
    ArrayList<ContactSortModel> mAddressBooks;

    /**
     * 排序辅助类
     */
    private PinyinComparator pinyinComparator;

    /**
     * 通讯录联系人list
     */
    private ArrayList<ContactSortModel> mAllContactsList;

    /**
     * Runs once the layout is bound. The cast of getActivity() assumes ContactBookChooserActivity
     * and throws a ClassCastException under any other activity.
     */
    @AfterViews
    void afterViews(){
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
                // -1 means no entry is filed under that letter, so the list is left where it is.
                if (position != -1) {
                    lv_contacts.setSelection(position);
                }
            }

        });
        lv_contacts.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list moves and resumed once it stops, so
                // images are fetched only for rows that come to rest.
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


        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        ContactSortModel item = (ContactSortModel) adapterView.getAdapter().getItem(position);
                        if(item!=null&&getActivity()instanceof ContactBookChooserActivity)
                            onSelect(item,view);
            }
        });

        sidebar.setDialog(dialog_tv);
        // On the argument path mAllContactsList ends up as the passed list itself, so a later
        // search receives the same data.
        if (mAddressBooks != null) {
            mAllContactsList = new ArrayList<ContactSortModel>();
            mAllContactsList = mAddressBooks;
            resumeHandleData();
        }else{
            handleData();
        }
    }

    /**
     * The checkbox state after toggling, not any stored flag, decides whether the contact is added
     * or removed, so the row's checkbox must match the activity's selection when tapped. The
     * activity then updates its selected display.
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
     * Runs on a background thread and builds a fresh mAllContactsList with one entry per
     * phone-number row in the contacts provider, so a contact with two numbers appears twice. Rows
     * with an empty number are skipped. Any exception is logged and ends the load without calling
     * refreshView or showNoContacts.
     */
    @Background
    void handleData(){
        mAllContactsList = new ArrayList<ContactSortModel>();
        showLoading(false);
        try {
            ContentResolver resolver =  getActivity().getApplicationContext().getContentResolver();
            String[] PHONES_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};
            // 获取手机联系人
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
            // A null cursor, or one with no rows, shows the access layout and hides the call frame
            // instead of a list.
            if (phoneCursor != null&& phoneCursor.getCount() != 0) {
                int PHONES_NUMBER_INDEX = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int PHONES_DISPLAY_NAME_INDEX = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int SORT_KEY_INDEX = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);


                if (phoneCursor.getCount() > 0) {
                    while (phoneCursor.moveToNext()) {
                        // 得到手机号码
                        String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                        // 当手机号码为空的或者为空字段 跳过当前循环
                        if (TextUtils.isEmpty(phoneNumber))
                            continue;
                        // 得到联系人名称
                        String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                        ContactSortModel contactSortModel = new ContactSortModel();

                        SortModel sortModel = new SortModel();

                        sortModel.setName(contactName);

                        // Uppercase toneless pinyin with no separator. Its first character becomes
                        // the section letter, so a pinyin beginning with Z files the contact under
                        // Z. A null display name throws here and is caught below, which ends the
                        // whole load.
                        String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName().trim(), "", PinyinFormat.WITHOUT_TONE).toUpperCase();
                        //拼音转化首字母
                        String sortString = "";
                        if(!TextUtils.isEmpty(pinyin) && pinyin.length()>0){
                            sortString = pinyin.substring(0,1);
                        }

                        sortModel.setPinyin(pinyin);

                        // The byte sum of the pinyin is stored on the sort model as its number;
                        // see letterToNum.
                        int lToNum = letterToNum(pinyin);
                        Log.i("lToNum",""+lToNum);

                        sortModel.setNum(lToNum);

                        sortModel.setLetters(sortString);

                        contactSortModel.setSortModel(sortModel);

                        contactSortModel.setNumber(phoneNumber);

                        mAllContactsList.add(contactSortModel);

                    }

                }

                phoneCursor.close();
                // 根据a-z进行排序源数据
                Collections.sort(mAllContactsList, new Comparator<ContactSortModel>() {
                    @Override
                    public int compare(ContactSortModel lhs, ContactSortModel rhs) {
                        return pinyinComparator.compare(lhs.getSortModel(),rhs.getSortModel());
                    }
                });
                refreshView(mAllContactsList);
            }else{
                showNoContacts();
            }
        } catch (Exception e) {
            FxLog.e(e.toString());
        }
    }

    /**
     * REUSE runs the body at once when already on the UI thread and otherwise posts it there.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showNoContacts(){
        hideLoading();
        access_layout.setVisibility(View.VISIBLE);
        call_frame.setVisibility(View.GONE);
    }

    /**
     * Adds the values of the string's bytes in the platform default charset. For ASCII pinyin "AB"
     * that is 65 + 66 = 131. Different strings can share a sum: "AD" and "BC" both give 133. Bytes
     * above 127 count as negative because Java bytes are signed.
     */
    public int letterToNum(String pinyin){
        byte[] bytes = pinyin.getBytes();
        int count = 0;
        for(byte b:bytes){
            count +=b;
        }
        return count;
    }

    /**
     * Sorts the argument list in place on a background thread with the same comparator handleData
     * uses, then shows it. mAllContactsList refers to this same list.
     */
    @Background
    void resumeHandleData(){
        Collections.sort(mAddressBooks, new Comparator<ContactSortModel>() {
            @Override
            public int compare(ContactSortModel lhs, ContactSortModel rhs) {
                return pinyinComparator.compare(lhs.getSortModel(),rhs.getSortModel());
            }
        });
        refreshView(mAddressBooks);

    }

    /**
     * Replaces the adapter data and shows the empty view when the adapter count is zero. It then
     * rebuilds the sidebar from the distinct values StringUtil.getLetter returns for each
     * contact's section letter, kept in list order.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactSortModel> lists){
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
        // The sidebar is 30dp wide and 20dp tall per letter, centred on the right edge; five
        // distinct letters give a bar 100dp tall.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getActivity().getBaseContext(), 30),
                ScreenUtil.dip2px(getActivity().getBaseContext(), 20)*letters.size());
        lp.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[]{}));
    }

    @Click(R.id.search_layout)
    void clickSearch(){
        // Hands the loaded list to the search fragment as its extra_address_books argument, so the
        // search filters that list rather than querying the provider.
        if(getActivity()instanceof ContactBookChooserActivity)
            ((ContactBookChooserActivity)getActivity()).changeFragment(ContactBookSearchFragment_.builder().mAddressBooks(mAllContactsList).build());
    }

    /**
     * Passes the activity's current selection list to the adapter and redraws the rows, so the
     * checkboxes follow the selection kept in the activity.
     */
    @Override
    public void refresh() {
        List<ContactSortModel> jids = ((ContactBookChooserActivity)getActivity()).getJidList();
        adapter.setJids(jids);
        adapter.notifyDataSetChanged();
    }


}
