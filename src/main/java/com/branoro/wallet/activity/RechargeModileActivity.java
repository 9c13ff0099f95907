/*
 * Lets the user enter or pick a mobile number and pick a top-up amount, then hands the order to
 * PayActivity. Every text change runs checkNum. When the text is exactly 11 characters, checkNum
 * closes the history popup, shows loading and queries the number's info on a background thread.
 * refreshFeeView then shows the region and updates prices in the fee grid on the UI thread. A fee
 * click goes ahead only when the adapter's number flag is set and mobileInfo is non-null. It saves
 * the number at the front of a comma-separated history string in configuration before starting
 * payment, and a successful TOPUP PayEvent finishes the activity.
 */
package com.branoro.wallet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.wallet.adapter.FeeCatAdapter;
import com.branoro.wallet.adapter.RechargeHistoryAdapter;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.FeeCatInfo;
import com.branoro.wallet.model.MobileInfo;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.TradeType;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * @ClassName RechargeModileActivity
 * @Description 充值手机
 */
@EActivity(R.layout.activity_wallet_recharge_mobile)
public class RechargeModileActivity extends MdBaseActivity {

    /**
     * Shows the region from mobileInfo and is hidden when that region is empty.
     */
    @ViewById(R.id.tv_area)
    TextView tv_area;
    @ViewById(R.id.et_num)
    EditText et_num;
    @ViewById(R.id.gv_fee_cate)
    GridView gv_fee_cate;
    /**
     * Backs the fee grid and holds the isNum flag, which gates both the info fetch and payment.
     */
    @Bean
    FeeCatAdapter commonAdapter;

    @Bean
    WalletBean mWalletBean;
    @Bean
    ApplicationBean applicationBean;

    @Bean
    RechargeHistoryAdapter historyAdapter;// 最近充值记录

    /**
     * Dropdown view built once in initHistoryView; initPop wraps it in the popup on first show.
     */
    View mHistory;

    // 自己的绑定电话
    String bindedPhone = null;

    // 被充值手机号码的信息
    private MobileInfo mobileInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.recharge_mobile);

// 默认填入自己绑定的手机号码
        try {
            // A null user ends in the catch with bindedPhone still null, so initHistoryView
            // prepends no bound entry.
            bindedPhone = application.getCurrentUser().getMobile();
            et_num.setText(bindedPhone);
            et_num.setSelection(bindedPhone.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

// 设置EditText内容改变的监听者
        et_num.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every change, including setText from a history pick or the contact picker,
            // so those also trigger the 11-character check and fetch.
            @Override
            public void afterTextChanged(Editable str) {
                // 检查输入的是否正确
                checkNum(str);
                // 根据输入过滤历史号码
                historyAdapter.filterData(str.toString());
                // 没有匹配的历史号码时关闭弹窗
                if (historyAdapter.getCount() == 0) {
                    // Only closes the popup here; it is opened only by a click on the field.
                    closePop();
                }
            }

        });
// 点击EditText后，显示充值记录
        et_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPop();
            }
        });

// 商品被点击后
        commonAdapter.setMyClickListener(new FeeCatAdapter.MyClickListener() {
            @Override
            public void onMyClickListener(View v, FeeCatInfo item) {
                toPay(item);
            }
        });
        // GridView的适配器，商品信息的显示
        gv_fee_cate.setAdapter(commonAdapter);
        // The bound number was filled in before the watcher was attached, so this explicit check
        // starts the first fetch for it.
        checkNum(et_num.getText());
// 输入法动作的监听者
        et_num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the default editor action handling in place after the
                // keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    SystemUtil.hideSoftInput(RechargeModileActivity.this);
                }
                return false;
            }
        });

        // Must run after bindedPhone is set above, because the history list puts it first.
        initHistoryView();
    }

    /**
     * 执行支付
     *
     * @param select_fee 选择的面额
     */
    private void toPay(FeeCatInfo select_fee) {
        if (commonAdapter.isNum() && mobileInfo != null) {

            // 保存最近使用的号码
            String historyMobile = configuration.getString("user_recharge_mobile_history");
            // Keeps digits only, e.g. "138 0013 8000" becomes "13800138000", which is what the
            // history and the order receive.
            String num = et_num.getText().toString().replaceAll("\\D", "");
            // A stored "false" is treated like no history at all.
            if (TextUtils.isEmpty(historyMobile) || "false".equals(historyMobile)) {
                historyMobile = num;
            } else {// 把新手机号码放到最前面
                // 如果历史记录里有，就去掉
                if (historyMobile.contains(num)) {
                    // Moves an existing entry to the front, e.g. history "111,222,333" with num
                    // "222": removing ",222" gives "111,333", and prepending gives "222,111,333";
                    // if num is first, as in "222,111", the second pattern removes "222," instead.
                    historyMobile = historyMobile.replaceAll("," + num, "").replaceAll(num + ",?", "");
                }
                historyMobile = num + "," + historyMobile;
            }
            configuration.edit().putString("user_recharge_mobile_history", historyMobile).apply();


            placeOrder(num, select_fee);
        }
    }

    void placeOrder(String num, FeeCatInfo select_fee) {
        // The face value and the price actually charged come from the chosen FeeCatInfo;
        // mobileInfo is non-null here because toPay checks it.
        PayActivity_.intent(this)
                .mTradeType(TradeType.TOPUP)// 交易类型为充值
                .mTopUpMobileNo(num)// 要充值的手机号码
                .mAmount(String.valueOf(select_fee.getFee_value()))// 充值的面值
                .mTopUpRealAmount(String.valueOf(select_fee.getFee_price()))// 实际支付的金额
                .mTopUpArea(mobileInfo.getArea())// 被充值的手机的地区
                .start();
        // Zero animations so PayActivity appears without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * 校验输入的手机号码是否正确
     */
    private boolean checkNum(Editable num) {
        // Counts the raw text, spaces included, with no digit check: "13800138000" passes, while
        // "138 0013 8000" has 13 characters and fails.
        boolean isMobileNumber = (num.toString().length() == 11);

        // The grid is redrawn only when the flag flips, not on every keystroke.
        if (commonAdapter.isNum() != isMobileNumber) {
            commonAdapter.setNum(isMobileNumber);
            commonAdapter.notifyDataSetChanged();
        }

        // Every time the text reaches 11 characters a new fetch starts, even for a number already
        // queried.
        if (commonAdapter.isNum()) {
            SystemUtil.hideSoftInput(this);
            closePop();
            showLoading();
            handlerFeeInfo();
        }
        return commonAdapter.isNum();
    }

    /**
     * 从服务器获取商品信息
     */
    @Background
    void handlerFeeInfo() {
        // The number sent is whatever the field holds when the background task runs.
        try {
            StringBuffer sb = new StringBuffer();
            // Joins the fee categories with a trailing comma, e.g. two categories give "x,y,".
            for (int i = 0; i < FeeCatAdapter.FEE_CATES.length; i++) {
                sb.append(FeeCatAdapter.FEE_CATES[i] + ",");
            }
        // 根据用户输入的手机号码，从服务器获取该号码的信息
            mobileInfo = mWalletBean.queryMobile(et_num.getText().toString(), sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            mobileInfo = null;
        }
        // Kept outside the try so the loading indicator is hidden even when the query throws. In
        // that case mobileInfo is cleared, so the previous number's info cannot be paid with.
        refreshFeeView();// 刷新商品显示界面
    }

    /**
     * 更新号码归属地和商品价格
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshFeeView() {
        // Pairs with showLoading in checkNum. When mobileInfo is null, the region and prices keep
        // their previous values.
        hideLoading();
        if (mobileInfo != null) {// 如果获取到号码信息
            if (!TextUtils.isEmpty(mobileInfo.getArea())) {// 手机归属地名字
                tv_area.setText(mobileInfo.getArea());
                tv_area.setVisibility(View.VISIBLE);
            } else {
                tv_area.setText("");
                tv_area.setVisibility(View.GONE);
            }
            commonAdapter.refreshPrice(mobileInfo);// 刷新商品价格
        }
    }

    @Click(R.id.iv_pick)
    void selectNum() {
        SystemUtil.hideSoftInput(this);
        delayPickContract();
    }

    /**
     * 100毫秒后打开通讯录选择联系人
     */
    @UiThread(delay = 100, propagation = UiThread.Propagation.REUSE)
    void delayPickContract() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 1000 is the one onActivityResult handles.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                if (Activity.RESULT_OK == resultCode) {
                    try {
                        final Uri uri = data.getData();
                        // The activity manages this cursor, so it is not closed here.
                        final Cursor cursor = managedQuery(uri, null, null, null, null);
                        cursor.moveToFirst();
                        String num = getContactPhone(cursor);
                        // Strips everything but digits and then a leading 86, e.g. "+86
                        // 138-0013-8000" becomes "8613800138000" and then "13800138000". Setting
                        // the text then fires the watcher and the fetch.
                        num = num.replaceAll("\\D", "").replaceAll("\\+86", "");
                        if (num.startsWith("86")) {
                            num = num.substring(2);
                        }
                        et_num.setText(num);
                        et_num.setSelection(num.length());
                    } catch (final Exception e) {
                        // Any exception while reading the contact, such as a missing contacts
                        // permission, leads to the authorization dialog.
                        e.printStackTrace();
                        toAppSetting();
                    }
                }
                break;
        }
    }

    private void toAppSetting() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("没有获得联系人授权。").setPositiveButton(
                "去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton("取消", null).create();
        dialog.show();

    }

    /**
     * 获取联系人的电话号码
     */
    private String getContactPhone(Cursor cursor) {
        // A contact without a phone number yields "", which clears the field.
        int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String result = "";
        if (phoneNum > 0) {
            // 获得联系人的ID号
            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(idColumn);
            // 获得联系人电话的cursor
            Cursor phone = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                    null,
                    null);
            // Each phone row overwrites result, so the number from the last row is returned.
            if (phone.moveToFirst()) {
                for (; !phone.isAfterLast(); phone.moveToNext()) {
                    int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeindex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    phone.getInt(typeindex);
                    String phoneNumber = phone.getString(index);
                    result = phoneNumber;
                }
                if (!phone.isClosed()) {
                    phone.close();
                }
            }
        }
        return result;
    }

    private void initHistoryView() {
        // 显示最近使用的号码
        List<String> historyMobiles = new ArrayList<String>();
        String historyMobile = configuration.getString("user_recharge_mobile_history");
        // Example: a stored "222,111" with a bound phone "999" gives the list "999", "222", "111".
        if (!TextUtils.isEmpty(historyMobile) && !"false".equals(historyMobile)) {
            for (String t : historyMobile.split(",")) {
                historyMobiles.add(t);
            }
        }
        // The bound phone, when there is one, is always the first entry, ahead of the stored history.
        if (!TextUtils.isEmpty(bindedPhone)) {
            historyMobiles.add(0, bindedPhone);
        }
        // 充值记录的下拉视图
        mHistory = LayoutInflater.from(this).inflate(R.layout.view_wallet_recharge_mobile_drop, null);
        ListView lv_history = (ListView) mHistory.findViewById(R.id.lv_history);
        historyAdapter.setMyClickListener(new RechargeHistoryAdapter.MyClickListener() {
            @Override
            public void onMyClickListener(View v, String item) {
                // Setting the text fires the watcher, so an 11-character entry starts the info
                // fetch.
                et_num.setText(item);
                et_num.setSelection(item.length());
                closePop();
            }
        });

        // 设置数据
        historyAdapter.setOrgList(historyMobiles);
        lv_history.setAdapter(historyAdapter);

        // 清除历史
        View tv_clear = mHistory.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the stored history string and the adapter's entries, then hides the
                // popup.
                configuration.edit().putString("user_recharge_mobile_history", null).apply();
                historyAdapter.clearData();
                closePop();
            }
        });

        // 点击外侧关闭
        mHistory.findViewById(R.id.ll_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });
    }

    private PopupWindow pop;

    /**
     * 初始化PopupWindow
     */
    private void initPop() {
        if (pop == null) {
            // Not focusable, so the field keeps focus and typing keeps filtering the list while it
            // shows.
            pop = new PopupWindow(mHistory, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * 显示充值记录部分
     */
    private void showPop() {
        // The popup opens only when the filtered history has entries; otherwise any open one is
        // closed.
        if (historyAdapter != null && historyAdapter.getCount() != 0) {
            initPop();
            if (pop != null) {
                // The negative y offset pulls the dropdown 2 pixels up against the field.
                pop.showAsDropDown(et_num, 0, -2);
            }

        } else {
            closePop();
        }
    }

    /**
     * 关闭充值记录的显示
     */
    private void closePop() {
        if (pop != null) {
            pop.dismiss();
        }
    }

    // 当支付成功之后，结束掉自己
    public void onEventMainThread(WalletEvent.PayEvent event) {
        // Only a successful TOPUP closes this screen; other results and trade types are ignored.
        switch (event.mPayResult) {
            case SUCCESS:
                switch (event.mTradeType) {
                    case TOPUP:
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first closes an open popup and consumes the key; the next back goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && pop != null && pop.isShowing()) {
            closePop();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
