/*
 * Searches the locally stored supplier users as the user types and lists matches with checkboxes
 * tied to the host activity's chosen list. Text changes are debounced: each change bumps a counter
 * and schedules handleDelay one second later, and only the call that brings the counter to zero
 * acts. The query runs in the background with LIKE on name, py and pyinitials, and each row is
 * mapped to a SupplierUserInfo. The results go back to refreshView on the UI thread. The host must
 * be SupplierOrgChooseActivity, which receives item taps and cancel. The keyboard opens on start
 * and is hidden on cancel, pause and destroy.
 */
package com.branoro.groupassistant.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.j256.ormlite.dao.GenericRawResults;
import com.branoro.adapter.SupplierOrgAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.SupplierUserDao;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.groupassistant.activity.SupplierOrgChooseActivity;
import com.branoro.model.SupplierUserInfo;
import com.branoro.widget.DrawableEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_contact_search)
public class SupplierSearchFragment extends MdBaseFragment {

    @ViewById
    DrawableEditText search;

    @ViewById
    ListView listView;
    @ViewById
    View empty_layout;

    @Bean
    SupplierOrgAdapter adapter;
    @SystemService
    LayoutInflater inflater;
    @ViewById
    Button cancel;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    SupplierUserDao supplierUserDao;
    @Bean
    SpeakBean mSpeakBean;

    /**
     * When true, voice input starts as soon as the views are set up.
     */
    @FragmentArg
    boolean isAutoSpeakMode;

    /**
     * Number of text changes whose delayed handleDelay has not run yet. It is only touched on the
     * UI thread, from afterTextChanged and handleDelay.
     */
    private int count;

    @AfterViews
    void afterViews() {
        // Focusing and clicking the field before SHOW_FORCED makes the keyboard appear immediately
        // on open.
        search.setFocusable(true);
        search.requestFocus();
        search.performClick();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, InputMethodManager.SHOW_FORCED);
        //始终显示多选框
        adapter.setShowCheckBox(true);
        // The adapter shares the host's choosedDataList, so checkboxes reflect selections made in
        // the activity. The cast fails if the fragment is hosted by any other activity.
        adapter.setJids(((SupplierOrgChooseActivity)getActivity()).choosedDataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are SupplierUserInfo objects set by refreshView; a null item is ignored.
                Object info = parent.getAdapter().getItem(position);
                if (info != null) {
                    SupplierUserInfo userInfo = (SupplierUserInfo) info;
                    //转调到onSelect方法，进行选择处理
                    ((SupplierOrgChooseActivity)getActivity()).onSelect(userInfo, view);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses while the list is moving and resumes once it settles,
                // keeping scrolling smooth.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" then "b" quickly raises count to 2. The first delayed call lowers it
                // to 1 and does nothing, and the second lowers it to 0 and searches "ab".
                count++;
                handleDelay(s.toString());
            }
        });

        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Only drawable position 2 reacts; it starts voice input into the search field.
                switch (position) {
                    case 2://语音输入
                        mSpeakBean.start(getActivity(), search);
                        break;
                }
            }
        });

        if (isAutoSpeakMode) {
            mSpeakBean.start(getActivity(), search);
        }
    }

    /**
     * Runs on the UI thread one second after the text change that scheduled it.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String keyword) {
        count--;
        // Acts only when no later change is still pending. An empty keyword clears the list
        // without querying the database.
        if (count <= 0) {
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(keyword);
                // Resets the counter once a query has been issued.
                count = 0;
            }
        }
    }

    /**
     * Runs off the UI thread so the database query does not block the screen.
     */
    @Background
    void search(String key) {
        List<SupplierUserInfo> list = new ArrayList<>();
        try {
            // The key "li" becomes "%li%", matching any value containing "li". The key is passed
            // as a bound parameter rather than spliced into the SQL, but % or _ typed by the user
            // still act as wildcards.
            String likeStr = "%" + key + "%";
            String sql = "SELECT * FROM `SupplierUserTable` WHERE `name` LIKE ? OR `py` LIKE ? OR `pyinitials` LIKE ?;";
            GenericRawResults<String[]> rawResults = supplierUserDao.getDao().queryRaw(sql, likeStr, likeStr, likeStr);
            List<String[]> results = rawResults.getResults();
            // Rows arrive as string arrays; fields are matched by column name, so column order
            // does not matter and unknown columns are ignored.
            String[] columnNames = rawResults.getColumnNames();
            if (results != null && !results.isEmpty()) {
                int namesLength = columnNames.length;
                for (String[] r : results) {
                    SupplierUserInfo userInfo = new SupplierUserInfo();
                    for (int i = 0; i < namesLength; i++) {
                        String name = columnNames[i];
                        if (TextUtils.equals(name, "email")) {
                            userInfo.setEmail(r[i]);
                        } else if (TextUtils.equals(name, "extra")) {
                            userInfo.setExtra(r[i]);
                        } else if (TextUtils.equals(name, "id")) {
                            // A non-numeric id throws and jumps to the catch below, which ends the
                            // loop with the users collected so far.
                            userInfo.setId(Integer.parseInt(r[i]));
                        } else if (TextUtils.equals(name, "jid")) {
                            userInfo.setJid(r[i]);
                        } else if (TextUtils.equals(name, "mobile")) {
                            userInfo.setMobile(r[i]);
                        } else if (TextUtils.equals(name, "name")) {
                            userInfo.setName(r[i]);
                        } else if (TextUtils.equals(name, "number")) {
                            userInfo.setNumber(r[i]);
                        } else if (TextUtils.equals(name, "phone")) {
                            userInfo.setPhone(r[i]);
                        } else if (TextUtils.equals(name, "position")) {
                            userInfo.setPosition(r[i]);
                        } else if (TextUtils.equals(name, "py")) {
                            userInfo.setPy(r[i]);
                        } else if (TextUtils.equals(name, "pyinitials")) {
                            userInfo.setPyinitials(r[i]);
                        }
                    }
                    // Skips rows equal to one already collected, by SupplierUserInfo.equals.
                    if (!list.contains(userInfo)) {
                        list.add(userInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the finally block still hands whatever was collected,
            // possibly an empty list, to refreshView.
            FxLog.e(e.getMessage());
        } finally {
            refreshView(list);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<SupplierUserInfo> list) {
        // Unchecked cast because the adapter holds plain Objects; the elements are
        // SupplierUserInfo.
        adapter.setData((Collection<Object>) (Collection) list);
        adapter.notifyDataSetChanged();
        // Shows the empty placeholder when the search found nothing.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the host to hide this fragment, then dismisses the keyboard.
     */
    @Click
    void cancel() {
        ((SupplierOrgChooseActivity)getActivity()).hideSearchFragment();
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Lets the host dismiss the keyboard without closing the search.
     */
    public void hideSoft() {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        // Also hides the keyboard on destroy in case it is still showing.
        super.onDestroy();
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

}
