/*
 * Lets the user pick up to eight phone contacts and returns them to the caller as JSON.
 * ContactBookFragment_ fills the container and picks are added or removed through addJid and
 * removeJid. refreshSelected then redraws the horizontal strip of picks, refreshes the current
 * fragment and enables ok only when something is picked. Pressing ok copies the picks, serialises
 * them off the UI thread and finishes with RESULT_OK.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.branoro.adapter.ContactBookChooseHorizontalAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.ContactBookFragment_;
import com.branoro.fragment.MdBaseChooserFragment;
import com.branoro.helper.CustomActionBar;
import com.branoro.widget.sidebar.ContactSortModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_book_chooser)

public class ContactBookChooserActivity extends MdBaseActivity {

    @Bean
    ApplicationBean applicationBean;

    @ViewById
    Button ok;

    @Bean
    ContactBookChooseHorizontalAdapter adapter;

    @ViewById
    RecyclerView selected;

    /**
     * Current picks in the order they were added. The strip adapter is given this list through
     * getJidList.
     */
    List<ContactSortModel> contactList;

    private List<ContactSortModel> pendingList;

    private MdBaseChooserFragment currentFragment;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle("手机通讯录");
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
            @Override
            public void leftClick() {
                finish();
            }
        });


        contactList = new ArrayList<ContactSortModel>();
        adapter.setData(getJidList());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected.setLayoutManager(manager);
        selected.setHasFixedSize(true);
        selected.setAdapter(adapter);
        // The pick list starts empty, so ok starts disabled.
        setEnabled(adapter.getItemCount());
        adapter.setOnItemClickListener(new ContactBookChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Tapping a pick in the strip removes it, then refreshes both the strip and the
                // fragment.
                ContactSortModel item = adapter.getDatas().get(position);
                contactList.remove(item);
                refreshSelected();
            }
        });
        currentFragment = ContactBookFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), currentFragment, com.branoro.core.R.id.container);
    }


    void setEnabled(int count) {
        if (count > 0) {
            ok.setEnabled(true);
        } else {
            ok.setEnabled(false);
        }
    }

    /**
     * Replaces the container content and records it on the back stack. commitAllowingStateLoss
     * lets the commit go through even after state was saved. currentFragment is updated so
     * refreshSelected refreshes the visible fragment.
     */
    public void changeFragment(MdBaseChooserFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.branoro.core.R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        currentFragment = fragment;
    }


    public List<ContactSortModel> getJidList() {
        if (contactList == null) {
            contactList = new ArrayList<ContactSortModel>();
        }
        return contactList;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        adapter.setData(getJidList());
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() > 0) {
            // Scrolls to the last pick, which addJid appends at the end.
            selected.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
        if (currentFragment != null) {
            currentFragment.refresh();
        }
        setEnabled(adapter.getItemCount());

    }

    /**
     * Only edits the list. The caller must call refreshSelected to update the strip and the ok
     * button.
     */
    public void removeJid(ContactSortModel jid) {
        if (contactList.contains(jid)) {
            contactList.remove(jid);
        }

    }

    /**
     * Refuses the add once 8 contacts are picked (size > 7) and shows the limit 8 in a toast. A
     * duplicate is ignored. Like removeJid, it leaves refreshing to the caller.
     */
    public void addJid(ContactSortModel jid) {
        if (getJidList().size() > 7) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), 8));
            return;
        }
        if (!contactList.contains(jid)) {
            contactList.add(jid);
        }
    }

    @Click(R.id.ok)
    void ClickOk(){
        // Copies the picks so that changes made while the background work runs do not alter the
        // result.
        pendingList = new ArrayList<ContactSortModel>(contactList);
        getUserList();
    }

    /**
     * Builds a JSON array with one object per pick, holding mobile and name keys, such as
     * [{"mobile":"13800138000","name":"A"}].
     */
    @Background
    void getUserList() {
        List<Map> list = new ArrayList<Map>();
        for (ContactSortModel model : pendingList) {
            Map<String, String> map = new HashMap<>();
            map.put("mobile", model.getNumber());
            map.put("name", model.getSortModel().getName());
            list.add(map);
        }
        result(new Gson().toJson(list));

    }

    /**
     * Returns the JSON under EXTRA_CHOOSE_USER with RESULT_OK and closes the screen.
     */
    @UiThread
    void result(String json) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(json)) {
            intent.putExtra("EXTRA_CHOOSE_USER", json);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The first back press finishes the whole activity without setting a result, so fragments
     * added by changeFragment are not popped one by one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
