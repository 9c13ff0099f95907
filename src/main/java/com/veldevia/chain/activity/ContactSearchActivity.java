/*
 * Searches users on the server by keyword as the user types, and lists them with a load-more
 * footer. Each text change stores the keyword and starts a background search for page 1.
 * searchMideaUsers drops results whose keyword is no longer current. refreshMideaUsers replaces
 * the list for the first page and appends for later ones. Tapping a user posts a ShareChoosedEvent
 * with the user's jid and closes when opened with isFromChoose; otherwise it opens that user's
 * card.
 */
package com.veldevia.chain.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.RyConfigBean;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.widget.DrawableEditText;
import com.veldevia.chain.adapter.MideaUserAdapter;
import com.veldevia.chain.bean.ChainRestBean;
import com.veldevia.chain.rest.request.SearchMideaUserRequest;
import com.veldevia.chain.rest.result.MideaUserResult;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_search)
public class ContactSearchActivity extends MdBaseActivity implements AdapterView.OnItemClickListener {
    @Extra
    boolean            isFromChoose;
    @App
    ConnectApplication application;
    @Bean
    ChainRestBean      chainRestBean;
    /**
     * Session key sent with every search request; it stays null when no user jid is configured.
     */
    private String sessionKey;

    @Bean
    MideaUserAdapter adapter;
    @ViewById
    ListView         listView;

    @SystemService
    LayoutInflater inflater;
    View loadMore;
    private ProgressBar progressBar;
    private TextView    loadTextView;
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText    searchView;
    @Bean
    RyConfigBean        configBean;
    /**
     * Page size sent with each request, and also the full-page threshold that decides whether the
     * footer shows.
     */
    private int pageSize = 30;

    /**
     * Written on the UI thread by the text watcher and read by background searches, hence
     * volatile.
     */
    private volatile String keyWord;
    /**
     * Last successful result; clickLoadMore needs it to build the next request and does nothing
     * while it is null.
     */
    private MideaUserResult mideaUserResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        adapter.setActivity(this);
        adapter.setIsFromChoose(isFromChoose);
        if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            sessionKey = configBean.getConfiguration().getString("user_sessionkey");
        }

        // The footer is added before setAdapter and stays hidden until a full page arrives;
        // tapping it asks for the next page.
        loadMore = inflater.inflate(R.layout.chain_list_loading_more, null);
        progressBar = (ProgressBar) loadMore.findViewById(R.id.progressBar);
        loadTextView = (TextView) loadMore.findViewById(R.id.tv_loading);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLoadMore();
            }
        });
        listView.addFooterView(loadMore);
        loadMore.setVisibility(View.GONE);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, clearing the field included, starts a new page-1 search. Earlier
                // requests keep running, but their results are dropped once they return.
                keyWord = s.toString();
                searchMideaUsers(keyWord, 1);
            }
        });
    }

    /**
     * Runs off the UI thread. A failed request leaves result null, which refreshMideaUsers treats
     * as no data.
     */
    @Background
    void searchMideaUsers(String searchKey, int pageNo) {
        MideaUserResult result = null;
        try {
            SearchMideaUserRequest request = new SearchMideaUserRequest();
            request.setKeyword(searchKey);
            request.setPageno("" + pageNo);
            request.setPagesize("" + pageSize);

            result = chainRestBean.getClient().searchMideaUser(request, sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Results for a keyword that has since been replaced are dropped.
        if (TextUtils.equals(searchKey, keyWord)) {
            refreshMideaUsers(result, pageNo);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshMideaUsers(MideaUserResult result, int pageNo) {
        progressBar.setVisibility(View.GONE);
        loadTextView.setText(R.string.chain_search_loading_more);
        loadMore.setVisibility(View.GONE);
        if (result != null && result.isResult()) {
            mideaUserResult = result;
            if (result.getContent().getUsers().length >= pageSize) {
                loadMore.setVisibility(View.VISIBLE);
            }
            if (pageNo <= 1) {
                adapter.getDatas().clear();
                adapter.setData(result.getContent().getUsers());
            } else {
                adapter.addData(result.getContent().getUsers());
            }

        } else if (pageNo == 1) {
            adapter.getDatas().clear();

        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the parent's adapter, which for a list with a footer is the
        // wrapping adapter, so the position lines up with the rows.
        MideaUserResult.User user = (MideaUserResult.User) parent.getAdapter().getItem(position);
        if (isFromChoose) {
            EventBus.getDefault().post(new ConnectEvent.ShareChoosedEvent(user.getJid()));
            finish();
        } else {
            VCardActivity_.intent(this).jid(user.getJid()).start();
        }

    }

    private void clickLoadMore() {
        // A visible spinner means a load is already running, which blocks a second request;
        // nothing happens before the first successful search.
        if (progressBar.getVisibility() != View.VISIBLE && mideaUserResult != null
                && mideaUserResult.getContent().getPagesize() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            loadTextView.setText(R.string.chain_search_loading);
            searchMideaUsers(keyWord, mideaUserResult.getContent().getPagesize() + 1);

        }
    }

    @Click(R.id.tv_cancel)
    void clickCancel() {
        finish();
    }
}
