/*
 * Searches stored modules as the user types and lists the matches, opening a module's detail
 * screen on tap. Each text change raises count and schedules handleDelay one second later on the
 * UI thread. The call that brings count down to zero either empties the list for a blank keyword
 * or calls search. search queries ModuleDao on a background thread and passes the result to
 * refreshView back on the UI thread, which fills the adapter and switches between the list and the
 * empty layout. The two refresh-event handlers rerun the current query when the event's module is
 * among the rows shown.
 */
package com.branoro.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.ModuleListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.widget.DrawableEditText;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_search)
public class ModuleSearchActivity extends MdBaseActivity {
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText search;
    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;
    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;
    @Bean
    ModuleListAdapter adapter;
    @Bean
    ModuleDao moduleDao;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    SpeakBean mSpeakBean;
    /**
     * Number of text changes whose delayed handleDelay call has not run yet; it is raised in
     * onTextChanged and lowered in handleDelay, both on the UI thread.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the flag is already set while the base class's
        // onCreate runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech helper that the search field's drawable click can start.
        mSpeakBean.destroy();
    }

    @Background
    void search(String searchContent) {
        // Stays null if the query throws; the finally block still calls refreshView, so the view
        // is refreshed on failure too and receives null.
        List<ModuleInfo> lists = null;
        try {
            lists = moduleDao.queryForSearch(searchContent);
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
    }

    // Debounces typing: only the last pending call within the delay runs the search
    @UiThread(delay = 1000L, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String keyword) {
        // Example: typing three characters quickly raises count to 3. The three delayed calls then
        // see 2, 1 and 0, so only the last one, carrying the full keyword, acts.
        count--;
        if (count <= 0) {
            // A blank keyword skips the query and empties the adapter directly, without going
            // through refreshView.
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(keyword);
                // Pins count at zero after a search so the next burst of typing counts from there.
                count = 0;
            }
        }
    }

    /**
     * Called from the background search, so the call is posted to the UI thread; with REUSE a
     * caller already on the UI thread runs it directly.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ModuleInfo> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // An empty result shows the empty layout and removes the list background; any rows give
        // the list a white background and hide the empty layout.
        if (adapter.getCount() <= 0) {
            listView.setBackgroundDrawable(null);
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            listView.setBackgroundColor(Color.WHITE);
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Click(R.id.cancel)
    void cancel() {
        finish();
    }

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row from the list's own adapter; a null item opens nothing.
                ModuleInfo item = (ModuleInfo) parent.getAdapter().getItem(position);
                if (item != null) {
                    startActivity(ConnectIntentBuilder.buildModuleDetail(item.getIdentifier()));
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list moves and resumed only once it is idle,
                // so row images are not fetched during scrolling.
                if(scrollState==SCROLL_STATE_IDLE) {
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
                // Qualified because the callback's count parameter hides the field of the same
                // name.
                ModuleSearchActivity.this.count++;
                handleDelay(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Only drawable position 2 starts voice input, which writes into the search field;
                // clicks on other drawables are ignored.
                switch (position) {
                    case 2:
                        mSpeakBean.start(ModuleSearchActivity.this, search);
                        break;
                }
            }
        });
    }

    /**
     * Events without a module are ignored. Otherwise, on the first shown row whose identifier
     * equals the event module's, the search is rerun with the field's current text and the loop
     * stops.
     */
    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        if (event.getModule() != null) {
            ModuleInfo m = event.getModule();
            List<ModuleInfo> datas = adapter.getDatas();
            for (ModuleInfo module : datas) {
                if (module.getIdentifier().equals(m.getIdentifier())) {
                    search(search.getText().toString());
                    return;
                }
            }
        }
    }

    /**
     * Same matching rule as the fail-event handler: a change to any module currently listed reruns
     * the current search once.
     */
    public void onEventMainThread(final MdEvent.RefreshModuleChangeEvent event) {
        if (event.getModule() != null) {
            ModuleInfo m = event.getModule();
            List<ModuleInfo> datas = adapter.getDatas();
            for (ModuleInfo module : datas) {
                if (module.getIdentifier().equals(m.getIdentifier())) {
                    search(search.getText().toString());
                    return;
                }
            }
        }
    }
}
