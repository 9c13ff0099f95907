/*
 * Shows the wallet's modules in a draggable three-column grid and opens the one tapped. afterViews
 * wires the grid's listeners and calls handleData. handleData loads the modules of the wallet
 * category on a background thread, pads the list with nulls to fill the last row, and hands it to
 * refreshView on the UI thread. Each tap goes through WalletAuthBean.checkNameAuthAndHasPayPwd,
 * whose callback does the work. Module events either reload the list or update one cell's progress
 * bar.
 */
package com.branoro.wallet.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.adapter.FavoriteAdapter;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.luckymoney.activity.MainActivity_;
import com.branoro.model.ModuleInfo;
import com.branoro.wallet.activity.ReceiptActivity_;
import com.branoro.wallet.activity.RechargeModileActivity_;
import com.branoro.wallet.activity.WalletActivity;
import com.branoro.wallet.adapter.WalletGridAdapter;
import com.branoro.wallet.bean.WalletAuthBean;
import com.branoro.widget.dynamicgrid.DynamicMideaGridView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_app_favorite)
public class WalletAppFragment extends MdBaseFragment {
    @ViewById
    DynamicMideaGridView dynamicGridView;

    @Bean
    WalletGridAdapter adapter;
    @Bean
    ModuleDao moduleDao;
    @Bean
    RyConfigBean configBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    WalletAuthBean mWalletAuthBean;
    /**
     * Set true when a progress event arrives and false when a module change or failure event ends
     * the update.
     */
    boolean isUpdating;
    /**
     * Injected from the string resource of the same name; this is the category id passed to
     * queryForWallet.
     */
    @StringRes
    String wallet_category_id;

    /**
     * Last position reported by a drag; it becomes the selected item when edit mode ends.
     */
    private int curPostion;

    @AfterViews
    void afterViews() {
        // Must match n = 3 in handleData, so the padding fills exactly one grid row.
        adapter.setColumnCount(3);
        dynamicGridView.setWobbleInEditMode(false);
        dynamicGridView.setOnEditModeChangeListener(new DynamicMideaGridView.OnEditModeChangeListener() {

            @Override
            public void onEditModeChanged(boolean inEditMode) {
                // When the grid leaves edit mode, the adapter is switched to its edit state with
                // the dragged item selected.
                if (inEditMode == false){
                    adapter.setIsEdit(true);
                    adapter.setSelected(curPostion);
                    adapter.notifyDataSetChanged();
                }

            }
        });

        dynamicGridView.setAdapter(adapter);
        dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    long id) {

                mWalletAuthBean.checkNameAuthAndHasPayPwd((MdBaseActivity)mActivity, new WalletAuthBean.ActionCallback() {
                    @Override
                    public void action() {
                        // cancelEdit returns true if edit mode was on, and then the tap only
                        // leaves edit mode.
                        if (cancelEdit()){
                        } else {
                            // Padding cells hold null items, so the null check makes taps on them
                            // do nothing.
                            ModuleInfo m = (ModuleInfo) parent.getAdapter().getItem(position);
                            if (m!=null){
                                // Fixed identifiers open built-in screens; any other module is
                                // either upgraded or opened as a web page.
                                if (TextUtils.equals("com.branoro.wallet.receipt", m.getIdentifier())) {
                                    ReceiptActivity_.intent(mActivity)
                                            .start();
                                }else if (TextUtils.equals("com.branoro.wallet.topup", m.getIdentifier())){
                                    RechargeModileActivity_.intent(mActivity)
                                            .start();
                                }else if (TextUtils.equals("com.branoro.wallet.transfer", m.getIdentifier())){
                                    ((WalletActivity) mActivity).selectPersonToTransfer();
                                }else if (TextUtils.equals("com.branoro.wallet.luckymoney",m.getIdentifier())){
                                    MainActivity_.intent(mActivity).start();
                                }
                                else {
                                    // An updatable module is upgraded instead of opened.
                                    if (m.isUpdatable()) {
                                        moduleBean.upgrade(m);
                                    } else {
                                        // Opens the module's "main" web page through an intent
                                        // from ConnectIntentBuilder.
                                        startActivity(ConnectIntentBuilder.buildModuleWeb("main",
                                                m.getIdentifier()));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        dynamicGridView.setOnDragListener(new DynamicMideaGridView.OnDragListener() {

            @Override
            public void onDragStarted(int position) {
                // A drag records its start position and turns off the adapter's edit flag so the
                // grid redraws.
                curPostion = position;
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                curPostion = newPosition;
            }
        });
        dynamicGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the long press so it does not also fire the item click listener.
                return true;
            }
        });
        dynamicGridView.setSelector(com.branoro.core.R.drawable.selector_list_item);

        // Runs on a background thread, so the list is loaded off the UI thread.
        handleData();
    }

    @Background
    public void handleData() {
        List<ModuleInfo> lists = null;
        try {
            lists = moduleDao.queryForWallet(wallet_category_id);

            // Padding example: 7 modules gives 7 % 3 = 1, so newSize = (7 / 3 + 1) * 3 = 9 and two
            // nulls are added; 6 modules are left as they are.
            int n = 3;
            if (lists != null) {
                int oldSize = lists.size();
                int newSize = oldSize;
                if (oldSize % n != 0) {

                    newSize = (oldSize / n + 1) * n;
                    for (int i = 0; i < newSize - oldSize; i++) {
                        lists.add(null);
                    }
                }
            }

        } catch (Exception e) {

            // On a failure, lists keeps whatever it held, possibly null, and the finally block
            // still passes it to refreshView.
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }

    }

    public boolean cancelEdit() {

        boolean isEdit = false;
        if (adapter != null) {
            isEdit = adapter.getIsEdit();
            if (isEdit) {
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }
        }
        return isEdit;
    }

    /**
     * REUSE runs the method directly when it is already on the UI thread and posts it there
     * otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> lists) {
        adapter.set(lists);
        adapter.notifyDataSetChanged();
        // After each reload, the grid is taken out of edit mode.
        cancelEdit();
    }

    /**
     * A finished module update triggers a full reload of the list.
     */
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        isUpdating = false;
        handleData();
    }

    /**
     * A failed update also reloads the list, clearing any progress state.
     */
    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating = false;
        handleData();
    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {

        ModuleInfo m = event.getModule();

        if (m != null) {
            isUpdating = true;
            // Looks up the cell whose tag equals the module identifier; if no such view is found,
            // nothing changes.
            View v = dynamicGridView.findViewWithTag(m.getIdentifier());

            if (v != null) {
                // The holder wraps the found view, so its null check always passes.
                FavoriteAdapter.ViewHolder holder = new FavoriteAdapter.ViewHolder(v);

                if (holder != null) {
                    //更新进度
                    if ((m.getModuleType()==1|| m.getModuleType()==5)&& holder.progress_bar != null) {
                        // For module types 1 and 5, the bar is shown and set to the event's
                        // progress value.
                        holder.progress_bar.setVisibility(View.VISIBLE);
                        holder.progress_bar.setProgress(event.getProgress());
                    }
                    //更新完成
                    else if ((m.getModuleType()==2 || m.getModuleType()==0) && holder.progress_bar != null) {
                        // For module types 2 and 0, the bar is hidden and reset to 0.
                        holder.progress_bar.setVisibility(View.GONE);
                        holder.progress_bar.setProgress(0);
                    }
                }
            }
        }
    }

}
