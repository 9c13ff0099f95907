/*
 * Lets the user turn pay-mode ordering on or off and reorder the pay modes by dragging, holding
 * the edits in memory until a payment password check passes. The order loaded from SettingBean is
 * kept in mPayModes, mirrored into a DragSortListView adapter, and updated on each drop, while
 * mIsOpenBefore keeps the switch's starting state. Leaving through the action bar's left button
 * compares both against storage and opens the verification screen if anything differs. The boolean
 * that screen returns decides whether save() writes the enable flag and order before finishing.
 * The options item toggles drag mode, and its title follows that mode.
 */
package com.branoro.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;
import com.branoro.helper.CustomActionBar;
import com.branoro.wallet.adapter.DrapSortAdapter;
import com.branoro.wallet.bean.SettingBean;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.tool.WalletIntentExtra;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.widget.SwitchButton;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

/**
 * 支付方式设置界面
 */
@EActivity(R.layout.activity_wallet_paysetting_mode)
@OptionsMenu(com.branoro.core.R.menu.wallet_edit)
public class PaySettingModeActivity extends MdBaseActivity {
    /**
     * 支付方式排序设置Switch
     */
    @ViewById(R.id.setting_sort)
    SwitchButton settingSortSB;
    /**
     * 可排序ListView
     */
    @ViewById(R.id.sort_list)
    DragSortListView sortListDV;

    @SystemService
    LayoutInflater inflater;
    @Bean
    SettingBean settingBean;
    @Bean
    ApplicationBean mApplicationBean;
    /**
     * Working copy of the pay-mode order; it starts as the stored order, is rewritten by drop(),
     * and is saved as a whole.
     */
    private String[] mPayModes;
    /**
     * Switch state when the screen opened, used by isPayModeOpenChange().
     */
    private boolean mIsOpenBefore;

    private DrapSortAdapter adapter;
    private DropListenerImp listenerImp = new DropListenerImp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingBean is injected before this method runs, so the stored order can be read here.
        // The adapter gets its own ArrayList copy, so remove and insert on it do not touch the
        // mPayModes array.
        mPayModes = settingBean.getPayMode();
        List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(mPayModes));
        adapter = new DrapSortAdapter<String>(this, R.layout.view_common_wallet_sort_item, R.id.text, list);
        // The adapter asks this filter for the current drag state. It reads sortListDV only when
        // called, so the view need not exist yet.
        adapter.setFilter(new DrapSortAdapter.Filter() {
            @Override
            public boolean apply() {
                return sortListDV.isDragEnabled();
            }
        });
    }

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.wallet_pay_setting_mode_title));
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
            @Override
            public void leftClick() {
                back();
            }
        });
        settingSortSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sortListDV.setVisibility(View.VISIBLE);
                    // The enable flag is written to SettingBean only by save() after verification.
                    // mIsOpenBefore keeps the original value so back() can see the change.
                } else {
                    sortListDV.setVisibility(View.GONE);
                }
                // Any switch change leaves edit mode, and the menu is rebuilt so its item shows or
                // hides with the list.
                sortListDV.setDragEnabled(false);
                adapter.notifyDataSetChanged();
                getCustomActionBar().invalidateOptionsMenu();

            }
        });
        sortListDV.setDropListener(listenerImp);
        sortListDV.setRemoveListener(listenerImp);
        sortListDV.setDragScrollProfile(listenerImp);
        sortListDV.setAdapter(adapter);
        // The change listener is attached above, so checking the switch here can also run it.
        // mIsOpenBefore records the stored flag as the baseline for back().
        if (settingBean.isPayModeEnable()) {
            sortListDV.setVisibility(View.VISIBLE);
            settingSortSB.setChecked(true);
            mIsOpenBefore = true;
        } else {
            sortListDV.setVisibility(View.GONE);
            settingSortSB.setChecked(false);
            mIsOpenBefore = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem moreItem = menu.findItem(com.branoro.core.R.id.item);
        // A hidden list hides the item; a visible list shows it, titled complete while dragging
        // and edit otherwise.
        if (sortListDV.getVisibility() == View.VISIBLE) {
            if (sortListDV.isDragEnabled()) {
                moreItem.setTitle(getString(R.string.wallet_pay_complete));
            } else {
                moreItem.setTitle(getString(R.string.wallet_pay_edit));
            }
            if (!moreItem.isVisible()) {
                moreItem.setVisible(true);
            }
        } else {
            moreItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.item)
    void optionFunction() {
        // Flips drag mode; the rebuilt menu swaps the title and the adapter redraws its rows
        // through its filter.
        if (sortListDV.isDragEnabled()) {
            sortListDV.setDragEnabled(false);
            getCustomActionBar().invalidateOptionsMenu();
        } else {
            sortListDV.setDragEnabled(true);
            getCustomActionBar().invalidateOptionsMenu();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks the stored order by index and returns true at the first position whose entry differs
     * from mPayModes; for example, stored A,B,C against working B,A,C differs at index 0.
     */
    private boolean isPayModeTurnChange() {
        String[] mNow = settingBean.getPayMode();
        for (int i = 0; i < mNow.length; ++i) {
            if (!TextUtils.equals(mPayModes[i], mNow[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean isPayModeOpenChange() {
        return !(mIsOpenBefore == settingSortSB.isChecked());
    }

    private void back() {
        // Any change in the switch or the order must pass password verification first; with no
        // change, the screen just closes.
        if (isPayModeOpenChange() || isPayModeTurnChange()) {
            startActivityForResult(WalletIntentBuilder.buildVerifyPaysettingPassword(), WalletIntentExtra.INTENT_EXTRA_VERIFY_SETTING_PASSWORD_REQUEST_CODE);
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results that are not OK, carry another request code, have no data, or lack the
        // verification extra.
        if (resultCode != Activity.RESULT_OK || requestCode != WalletIntentExtra.INTENT_EXTRA_VERIFY_SETTING_PASSWORD_REQUEST_CODE
                || data == null || !data.getExtras().containsKey("intent_extra_verify_setting_password_result")) {
            return;
        }
        boolean result = data.getExtras().getBoolean("intent_extra_verify_setting_password_result");
        // A failed check closes without saving the order or the enable flag.
        if (result) {
            // Only a passed check saves and confirms with a toast; either way the screen then
            // closes.
            save();
            mApplicationBean.showToast(R.string.wallet_pay_setting_save_current_success);
            finish();
        } else {
            finish();
        }
    }

    private void save() {
        // The order and the enable flag are saved here.
        settingBean.setPayModeEnable(settingSortSB.isChecked());
        settingBean.savePayMode(mPayModes);
    }

    /**
     * Serves the list's drop, remove and drag-scroll callbacks through one object.
     */
    private class DropListenerImp implements DragSortListView.DragScrollProfile, DragSortListView.RemoveListener, DragSortListView.DropListener {

        @Override
        public void remove(int i) {
            adapter.remove(adapter.getItem(i));
        }

        @Override
        public float getSpeed(float w, long l) {
            // Scroll speed from the drag weight w: above 0.8 it is the item count divided by
            // 0.001, so 4 items give 4000; otherwise it is ten times w, so 0.5 gives 5.
            if (w > 0.8f) {
                return adapter.getCount() / 0.001f;
            } else {
                return 10.0f * w;
            }
        }

        @Override
        public void drop(int from, int to) {
            // Moves the dragged entry in the adapter by removing it and inserting it at the drop
            // index. The same move is then applied to mPayModes through WalletUtils.swarp, so
            // isPayModeTurnChange() and save() see it.
            String item = (String) adapter.getItem(from);
            adapter.notifyDataSetChanged();
            adapter.remove(item);
            adapter.insert(item, to);
            mPayModes = WalletUtils.swarp(mPayModes, from, to);
        }
    }

}
