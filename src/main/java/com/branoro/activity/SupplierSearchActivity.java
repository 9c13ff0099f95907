/*
 * Searches locally stored supplier users as the user types, lists the matches, and opens a user's
 * detail screen on tap. Each text change bumps a counter and schedules handleDelay about a second
 * later; only the call that brings the counter back to zero acts, so a burst of typing yields one
 * search. search runs a LIKE query on a background thread and builds SupplierUserInfo objects from
 * the raw columns. It then always hands the list to refreshView on the UI thread, which also
 * toggles the empty view.
 */
package com.branoro.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import com.branoro.model.SupplierUserInfo;
import com.branoro.widget.DrawableEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_search)
public class SupplierSearchActivity extends MdBaseActivity {

    @Extra
    boolean isAutoSpeakMode;

    @ViewById
    DrawableEditText search;

    @ViewById
    Button cancel;

    @SystemService
    LayoutInflater inflater;

    @Bean
    SupplierOrgAdapter adapter;

    @Bean
    SupplierUserDao supplierUserDao;

    @Bean
    ConnectApplicationBean applicationBean;

    @ViewById
    ListView listView;

    @ViewById
    View empty_layout;

    @Bean
    SpeakBean mSpeakBean;

    /**
     * Counts text changes whose delayed handleDelay has not run yet. It is only touched from the
     * text watcher and from handleDelay, both of which run on the UI thread.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        // noActionBar is set first so the base class's onCreate already sees it.
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // A null item makes the tap do nothing. Otherwise the item is one of the
                // SupplierUserInfo objects set by refreshView.
                Object obj = adapterView.getAdapter().getItem(position);
                if (obj != null) {
                    SupplierUserInfo userInfo = (SupplierUserInfo) obj;
                    SupplierUserActivity_.intent(SupplierSearchActivity.this)
                            .userInfo(userInfo)
                            .start();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader is paused while the list is moving and resumed only when
                // scrolling settles to idle.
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

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" then "b" within a second makes count 2. The first delayed
                // call drops it to 1 and does nothing; the second drops it to 0 and searches "ab".
                count++;
                handleDelay(s.toString());
            }
        });

        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Only the compound drawable reported at position 2 starts mSpeakBean on the
                // search field; taps on other drawables are ignored.
                switch (position) {
                    case 2:
                        mSpeakBean.start(SupplierSearchActivity.this, search);
                        break;
                    default:
                        break;
                }
            }
        });

        // isAutoSpeakMode comes from the launching intent and starts mSpeakBean at once, without a
        // tap.
        if (isAutoSpeakMode) {
            mSpeakBean.start(this, search);
        }
    }

    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String key) {
        count--;
        // A count above zero means a newer change is still waiting, so this call leaves the work
        // to that later one.
        if (count <= 0) {
            // An empty key clears the list straight away without querying the database.
            if (TextUtils.isEmpty(key)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(key);
                count = 0;
            }
        }
    }

    @Background
    void search(String key) {
        // Filled across the whole try, so rows collected before a failure are still shown by the
        // finally block.
        List<SupplierUserInfo> allUserInfos = new ArrayList<SupplierUserInfo>();
        try {
            // The key is wrapped in % on both sides, so it matches anywhere in name, py or
            // pyinitials; any % or _ the user types also acts as a LIKE wildcard. The same bound
            // value fills all three placeholders.
            String val = "%" + key + "%";
            String sql = "SELECT * FROM `SupplierUserTable` WHERE `name` LIKE ? OR `py` LIKE ? OR `pyinitials` LIKE ?;";
            GenericRawResults<String[]> rawResults = supplierUserDao.getDao()
                    .queryRaw(sql, val, val, val);
            List<String[]> results = rawResults.getResults();
            String[] columnNames = rawResults.getColumnNames();
            if (results != null && !results.isEmpty()) {
                // Values are assigned by column name rather than by position, so the table's
                // column order does not matter; columns not listed below are skipped.
                int nameLenght = columnNames.length;
                for (String[] result : results) {
                    SupplierUserInfo userInfo = new SupplierUserInfo();

                    for (int i = 0; i < nameLenght; i++) {
                        String name = columnNames[i];
                        if (TextUtils.equals(name, "email")) {
                            userInfo.setEmail(result[i]);
                        } else if (TextUtils.equals(name, "extra")) {
                            userInfo.setExtra(result[i]);
                        } else if (TextUtils.equals(name, "id")) {
                            // A null or non-numeric id makes parseInt throw, which ends the whole
                            // loop and jumps to the catch.
                            userInfo.setId(Integer.parseInt(result[i]));
                        } else if (TextUtils.equals(name, "jid")) {
                            userInfo.setJid(result[i]);
                        } else if (TextUtils.equals(name, "mobile")) {
                            userInfo.setMobile(result[i]);
                        } else if (TextUtils.equals(name, "name")) {
                            userInfo.setName(result[i]);
                        } else if (TextUtils.equals(name, "number")) {
                            userInfo.setNumber(result[i]);
                        } else if (TextUtils.equals(name, "phone")) {
                            userInfo.setPhone(result[i]);
                        } else if (TextUtils.equals(name, "position")) {
                            userInfo.setPosition(result[i]);
                        } else if (TextUtils.equals(name, "py")) {
                            userInfo.setPy(result[i]);
                        } else if (TextUtils.equals(name, "pyinitials")) {
                            userInfo.setPyinitials(result[i]);
                        }
                    }

                    // Duplicates are dropped using SupplierUserInfo.equals, at the cost of a
                    // linear scan of the list for each row.
                    if (!allUserInfos.contains(userInfo)) {
                        allUserInfos.add(userInfo);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged. The user sees the rows gathered so far, or the empty view
            // if there are none.
            FxLog.e(e.getMessage());
        } finally {
            // Placed in finally so the list and empty view are refreshed on success and on failure
            // alike.
            refreshView(allUserInfos);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<SupplierUserInfo> userInfos) {
        // The raw double cast turns List<SupplierUserInfo> into the Collection<Object> that
        // setData takes; it is unchecked at compile time.
        adapter.setData((Collection<Object>) (Collection) userInfos);
        adapter.notifyDataSetChanged();
        // The empty view shows whenever the adapter reports no rows, which includes the case after
        // a failed query.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Click
    void cancel() {
        finish();
    }

}
