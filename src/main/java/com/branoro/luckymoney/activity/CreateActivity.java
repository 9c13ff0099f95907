/*
 * Runs the form for creating a red envelope of one of three kinds (Lucky, Common, Direct) and then
 * hands it to payment and delivery. Text watchers re-run check() or checkForLeader() on every
 * edit; these parse the count and amount into quantity, total and sum and enable the submit button
 * only when the input passes. Submitting turns that state into a GenerateRedEnvelopeRequest and
 * opens the payment screen. A successful pay event stores lmInfo and opens the pack screen with
 * request code 100. Its result calls handleChat or handleAgain on a background thread, which post
 * the chat message and close the screen. Each step depends on the state the step before it set, so
 * sum must be validated before submit and lmInfo must be set before either background task does
 * anything.
 */
package com.branoro.luckymoney.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.StringUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.luckymoney.adapter.GreetListAdapter;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.GreetInfo;
import com.branoro.luckymoney.model.LMData;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMSendAgainInfo;
import com.branoro.luckymoney.model.LMType;
import com.branoro.luckymoney.rest.request.GenerateRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.SendRedEnvelopeRequest;
import com.branoro.wallet.activity.PayActivity_;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.TradeType;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * AndroidAnnotations generates a CreateActivity_ subclass that injects the views, extras, beans
 * and resources below before afterViews runs; other screens start it through that generated class.
 */
@EActivity(R.layout.activity_lm_create)
public class CreateActivity extends MdBaseActivity {

    @ViewById
    ScrollView lm_create_sv;

    @ViewById
    TextView type1_tv, type2_tv, type3_tv, error_tv, quantity_tv, quantity_tips_tv, total_tv, total_tips_tv, sum_tv;

    @ViewById
    TextView lm_create_yuan_tv, lm_create_ge_tv;

    @ViewById
    EditText quantity_et, total_et;

    @ViewById
    EmojiconEditText greeting_et;

    @ViewById
    View change_layout, quantity_layout;

    @ViewById
    ImageView total_iv;


    @ViewById
    Button summit_btn;

    /**
     * change shows change_layout; isSingle hides the count row and fixes the count at 1; isLeader
     * switches validation to checkForLeader and sends src "mxp" with the request.
     */
    @Extra
    boolean change, isSingle, isLeader;

    /**
     * Receiver passed as received_id and to the pack screen; a non-empty value with no selected
     * jids list sends the result down the one-to-one path in onActivityResult.
     */
    @Extra
    String jid;

    /**
     * Only a positive value shows the count tip, with the number filled into the format string.
     */
    @Extra
    int limit;//限制的人数

    @Bean
    ConnectApplicationBean applicationBean;


    /**
     * afterViews reads indexes 0 to 4 of both arrays in pairs, so each needs at least five
     * entries; lm_greeting_arr[0] is the default greeting.
     */
    @StringArrayRes
    String[] lm_greeting_type_arr, lm_greeting_arr;

    @StringRes
    String lm_directional_luckymoney, lm_fightluck_luckymoney, lm_common_luckymoney, lm_total_money, lm_individual_amount, lm_luckymoney;

    /**
     * total is the parsed amount field, meaning the per-envelope amount for Common and Direct and
     * the whole amount for Lucky; sum is the amount to pay and is updated only when a validation
     * pass succeeds, e.g. Common 5 × 4 envelopes gives 20.
     */
    private BigDecimal total, sum;

    /**
     * Selected kind; it drives the title, the visible tabs, the amount label and tips, and the
     * limits in check(), and the click handlers below change it.
     */
    @Extra
    LMType type;

    @Bean
    LMBean lmBean;

    @App
    ConnectApplication application;

    @Bean
    RyConfigBean configBean;

    @Bean
    GreetListAdapter greetAdapter;

    /**
     * Created in afterViews and shown from clickChoose; item clicks and the cancel text close it
     * through hideChoose.
     */
    private PopupWindow greetPopu;

    /**
     * Null until a successful pay event arrives; both background senders return without doing
     * anything while it is null.
     */
    private LMRedEnvelopeInfo lmInfo;

    private int quantity;

    /**
     * Set from the pay result and replaced by the resend result; handleChat adds it to the message
     * extras only when it is positive.
     */
    private int curSendRecordId;


    @AfterViews
    public void afterViews() {
        // Clearing first keeps the list at five items when afterViews runs again after a kind
        // switch.
        greetAdapter.clearData();
        for (int i = 0; i < 5; i++) {
            greetAdapter.addData(new GreetInfo(lm_greeting_type_arr[i], lm_greeting_arr[i]));
        }

        View contentView = View.inflate(this, R.layout.view_greetings_popu, null);
        ListView lm_greet_listview = (ListView) contentView.findViewById(R.id.lm_greet_listview);
        lm_greet_listview.setAdapter(greetAdapter);
        lm_greet_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row copies that greeting into the input and closes the popup.
                GreetInfo info = (GreetInfo) adapterView.getItemAtPosition(i);
                if (info != null){
                    greeting_et.setText(info.getName());
                }
                hideChoose();
            }
        });
        TextView lm_greets_cancle = (TextView) contentView.findViewById(R.id.lm_greets_cancle);
        lm_greets_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideChoose();

            }
        });

        // The focusable flag lets the popup take touches and the back key; its height wraps the
        // list.
        greetPopu = new PopupWindow(contentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        // Resetting to zero means clickSummit rejects submission until a validation pass sets sum
        // again, including after a kind switch.
        total = new BigDecimal(0);
        sum = new BigDecimal(0);
        // On the first call the quantity watcher is not attached yet, so setting "1" here starts
        // no validation; the kind-switch handlers call check() themselves afterwards.
        if (isSingle) {
            quantity_layout.setVisibility(View.GONE);
            quantity_et.setText("1");
            total_et.requestFocus();
        }
        greeting_et.setText(lm_greeting_arr[0]);
        // Each kind hides its own tab and shows the other two, so the visible tabs are the kinds
        // the user can switch to (type1 is Lucky, type2 Common, type3 Direct).
        switch (type) {
            case Lucky:
                getCustomActionBar().setTitle(lm_fightluck_luckymoney);
                type1_tv.setVisibility(View.GONE);
                type2_tv.setVisibility(View.VISIBLE);
                type3_tv.setVisibility(View.VISIBLE);
                break;
            case Common:
                getCustomActionBar().setTitle(lm_common_luckymoney);
                type1_tv.setVisibility(View.VISIBLE);
                type2_tv.setVisibility(View.GONE);
                type3_tv.setVisibility(View.VISIBLE);
                break;
            case Direct:
                getCustomActionBar().setTitle(lm_directional_luckymoney);
                type1_tv.setVisibility(View.VISIBLE);
                type2_tv.setVisibility(View.VISIBLE);
                type3_tv.setVisibility(View.GONE);
                break;
        }

        // For Lucky the amount field is the total to be split at random; for the others it is the
        // amount per envelope, with tips matching the caps check() enforces (200 for Common, 1000
        // for Direct).
        if (type == LMType.Lucky) {
            total_tv.setText(lm_total_money);
            total_iv.setVisibility(View.VISIBLE);
            total_tips_tv.setText(getString(R.string.lm_everyone_get_one_random));
        } else {
            total_tv.setText(lm_individual_amount);
            total_iv.setVisibility(View.GONE);
            if (type == LMType.Common) {
                total_tips_tv.setText(getString(R.string.lm_amount_each_max200));
            } else if (type == LMType.Direct) {
                total_tips_tv.setText(getString(R.string.lm_amount_each_max1000));
            }
        }

        if (sum.doubleValue() > 0 && quantity > 0) {
            sum_tv.setText("¥" + StringUtil.formatDecimal(sum.doubleValue()));//总额
            if (type == LMType.Lucky) {
                total_et.setText(StringUtil.formatDecimal(sum.doubleValue()));
            } else {
                total_et.setText(StringUtil.formatDecimal((sum.doubleValue() / quantity)));
            }
        }


        change_layout.setVisibility(change ? View.VISIBLE : View.GONE);
        if (limit > 0) {
            quantity_tips_tv.setVisibility(limit > 0 ? View.VISIBLE : View.GONE);
            quantity_tips_tv.setText(String.format(getString(R.string.lm_group_total_people), limit));
        }

        // onTextChanged clears the message first; afterTextChanged then validates the whole form
        // again, with the leader rules when isLeader is set.
        quantity_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                error_tv.setVisibility(View.GONE);
                error_tv.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isLeader) {
                    checkForLeader();
                } else {
                    check();
                }

            }
        });
        // Amount edits run the same full validation, because sum depends on both the count and the
        // amount.
        total_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isLeader) {
                    checkForLeader();
                } else {
                    check();
                }
            }
        });
    }


    //切换 手气红包
    @Click(R.id.type1_tv)
    void clickType1() {
        // afterViews resets total and sum and redraws the title, tabs and tips for the new kind;
        // check() then recomputes sum from the fields so the button follows the new limits.
        type = LMType.Lucky;
        afterViews();
        check();
    }

    //切换 普通红包
    @Click(R.id.type2_tv)
    void clickType2() {
        // Same sequence as clickType1; Common then multiplies the per-envelope amount by the
        // count.
        type = LMType.Common;
        afterViews();
        check();
    }

    //切换 定向红包
    @Click(R.id.type3_tv)
    void clickType3() {
        // Same sequence; Direct allows at most 10 envelopes of up to 1000 each.
        type = LMType.Direct;
        afterViews();
        check();
    }

    /**
     * Hides the keyboard, then shows the greeting popup at the bottom of the screen and dims the
     * window behind it.
     */
    @Click(R.id.lm_choose_greeting_tv)
    void clickChoose() {
        //隐藏软键盘
        SystemUtil.hideSoftInput(this);
        //设置popuwindow背景（默认的色彩）
        greetPopu.setBackgroundDrawable(new BitmapDrawable());
        //设置焦点
        greetPopu.setFocusable(true);
        //设置popuwindow外部是否可以点击
        greetPopu.setOutsideTouchable(true);
        View rootview = LayoutInflater.from(this).inflate(R.layout
                .activity_lm_create, null);

        greetPopu.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);

        // Dims the activity window to 60% opacity while the popup is open; poponDismissListener
        // sets it back to full when the popup closes.
        backgroundAlpha(0.6f);
        greetPopu.setOnDismissListener(new poponDismissListener());
    }

    /**
     * Dismisses only when the popup is showing, so calls from the list and the cancel text are
     * harmless when it is already closed.
     */
    void hideChoose() {
        if (greetPopu != null && greetPopu.isShowing()) {
            greetPopu.dismiss();
        }
    }


    //点击生成红包
    @Click(R.id.summit_btn)
    void clickSummit() {
        // sum stays zero until a validation pass succeeds, so an untouched or invalid form stops
        // here with a toast.
        if (sum.doubleValue() <= 0) {//不能小于等于0
            applicationBean.showToast(getString(R.string.lm_error_gt_0));
            return;
        }
        // At 5000 or more the user must confirm first; the dialog cannot be cancelled, and payment
        // starts only on the positive button, e.g. Common 200 × 25 = 5000 asks first.
        if (sum.doubleValue() >= 5000) {//5000 弹框提示
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.lm_tips_max5000);
            builder.positiveText(com.branoro.style.R.string.ok);
            builder.negativeText(com.branoro.style.R.string.cancel);
            builder.cancelable(false);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    handlePay();
                }
            });
            builder.show();
            return;

        }

        handlePay();


    }

    /**
     * Builds the generate request from the state the last validation pass left and opens the
     * payment screen; the outcome comes back through onEventMainThread.
     */
    void handlePay() {
        GenerateRedEnvelopeRequest redEnvelopeRequest = new GenerateRedEnvelopeRequest();
        redEnvelopeRequest.setJid(application.getJid());
        // An empty receiver is sent as an empty string, not left unset.
        if (!TextUtils.isEmpty(jid)) {
            redEnvelopeRequest.setReceived_id(jid);
        } else {
            redEnvelopeRequest.setReceived_id("");
        }

        // Direct sends an empty received_ids here; the chosen receivers go later in the resend
        // request built by handleAgain.
        if (type == LMType.Direct) {
            redEnvelopeRequest.setReceived_ids("");
        }
        redEnvelopeRequest.setMessage(greeting_et.getText().toString().trim());
        redEnvelopeRequest.setQuantity(String.valueOf(quantity));

        // BigDecimal text keeps the scale of the input, e.g. Common "2.50" × 4 is sent as "10.00".
        redEnvelopeRequest.setTotal_amount(String.valueOf(sum));
        redEnvelopeRequest.setType(String.valueOf(type.getType()));
        // Formats the amount from the field: per envelope for Common and Direct, the whole sum for Lucky.
        redEnvelopeRequest.setUnit_amount(StringUtil.formatDecimal(total.doubleValue()));

        // The leader flag is sent as src "mxp"; everyone else sends an empty src.
        if (isLeader) {
            redEnvelopeRequest.setSrc("mxp");
        } else {
            redEnvelopeRequest.setSrc("");
        }
        try {
            // The stored SSO token is URL-encoded as UTF-8 before it goes into the request.
            String ssoToken = configBean.getConfiguration().getString("user_ssotoken");
            redEnvelopeRequest.setSsoToken(URLEncoder.encode(ssoToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The payment screen gets the trade type LUCKY_MONEY and the filled request.
        PayActivity_.intent(this)
                .mTradeType(TradeType.LUCKY_MONEY)
                .mGenerateRedEnvelopeRequest(redEnvelopeRequest)
                .start();

        // Zero animation resources make the switch to the payment screen happen without a
        // transition.
        overridePendingTransition(0, 0);
    }


    //填写有错误
    void showError(Integer resid) {
        // Disables submit and shows the message; the red colouring is applied separately by
        // callers through the ...ToRed helpers.
        summit_btn.setEnabled(false);//生成红包按钮不可用
        error_tv.setVisibility(View.VISIBLE);
        error_tv.setText(getResources().getText(resid));
    }

    //清除错误提示 填写正确
    void hideError() {
        // Resets both rows to black and enables submit; check() calls it first so each pass starts
        // clean, and any later showError disables the button again.
        quantityLayoutToBlack();
        totalLayoutToBlack();
        summit_btn.setEnabled(true);//生成红包按钮变为可用
        error_tv.setVisibility(View.GONE);
        error_tv.setText("");
    }


    @Background
    void handleChat(String jid) {
        // Posts the envelope message on a background thread: a "[lm_luckymoney]" rich-text body
        // with extras that carry the envelope data.
        if (lmInfo == null) return;
        LMData lmData = lmInfo.getData();
        HashMap<String, String> extra = new HashMap<>();
        // The extras carry actionType "2" plus the sender jid, envelope rid, kind and greeting
        // from the generate result.
        extra.put("actionType", "2");
        extra.put("jid", String.valueOf(lmData.getJid()));
        extra.put("rid", String.valueOf(lmData.getRid()));
        extra.put("type", String.valueOf(lmData.getType()));
        extra.put("message", lmData.getMessage());
        if (curSendRecordId > 0)
            extra.put("sendRecordId", String.valueOf(curSendRecordId));
        try {
            List<RyChat.RichObject> richObjects = new ArrayList<>();
            RyChat.RichText richText = new RyChat.RichText("[" + lm_luckymoney + "]");
            richObjects.add(richText);
            // Contacts get a one-to-one chat; any other jid type is sent as a group message.
            if (property.getType(jid) == RyJidProperty.Type.contact) {
                chat.chat(jid, richObjects, false, extra);
            } else {
                chat.groupChat(jid, richObjects, extra);
            }
            // The screen closes only after the send succeeds; a RyXMPPException leaves it open and
            // shows a toast.
            finish();
        } catch (RyXMPPException e) {
            e.printStackTrace();
            applicationBean.showToast("发送红包消息失败");
        }
    }

    @Background
    void handleAgain(String jid, String jids) {
        // Re-sends the created envelope to the receivers picked on the pack screen, and on success
        // posts the chat message.
        if (lmInfo == null) return;
        LMData lmData = lmInfo.getData();
        SendRedEnvelopeRequest sendRedEnvelopeRequest = new SendRedEnvelopeRequest();
        sendRedEnvelopeRequest.setRid(String.valueOf(lmData.getRid()));
        sendRedEnvelopeRequest.setReceived_id(jid);
        // The receivers list is set only when the pack screen returned one.
        if (!TextUtils.isEmpty(jids)) sendRedEnvelopeRequest.setReceived_ids(jids);

        // Blocking network call, which is why this method runs on a background thread.
        LMSendAgainInfo sendAgainInfo = lmBean.sendRedEnvelope(sendRedEnvelopeRequest);

        if (sendAgainInfo != null && sendAgainInfo.isSuccess()) {
            // The new send record replaces the one from the pay result, so the chat extras point
            // at this send.
            curSendRecordId = sendAgainInfo.getData().getSendRecordId();
            handleChat(jid);
        } else {
            applicationBean.showToast("生成红包失败");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 100 is the pack screen started from onEventMainThread after a
            // successful payment.
            if (requestCode == 100) {
                String selectJid = "";
                if (data.hasExtra("jid"))
                    selectJid = data.getStringExtra("jid");
                String jids = "";//转单个 不用用到这个字段
                if (data.hasExtra("jids"))
                    jids = StringUtil.listToString(data.getStringArrayExtra("jids"), ',');
                // A screen opened for a single receiver that came back without a list posts
                // straight to chat; every other case sends the envelope again first.
                if (!TextUtils.isEmpty(this.jid) && TextUtils.isEmpty(jids)) {//一对一发送红包
                    handleChat(selectJid);
                } else {
                    handleAgain(selectJid, jids);
                }
            }
        }
    }

    /**
     * Success with a successful result stores it and opens the pack screen for a result; FAILED
     * shows a toast; other outcomes are ignored.
     */
    public void onEventMainThread(final WalletEvent.PayEvent<LMRedEnvelopeInfo> event) {
        switch (event.mPayResult) {
            case SUCCESS:
                lmInfo = event.mResult;
                if (lmInfo != null && lmInfo.isSuccess()) {
                    curSendRecordId = lmInfo.getData().getSendRecordId();
                    PackActivity_.intent(this)
                            .jid(jid)
                            .quantity(quantity)
                            .type(type).isLeader(isLeader)
                            .startForResult(100);
                    overridePendingTransition(0, 0);
                }
                break;
            case FAILED:
                applicationBean.showToast("生成红包失败");
                break;
            default:
                break;
            //不处理Canceled等情况
        }
    }

    //检查Quantity和Total tips tv
    private void check() {
        // Checks in order: count present, positive and within its cap, amount present, at least
        // 0.01, at most two decimals, greeting length, the per-kind caps, then the 10000 total;
        // each failure returns with the button disabled.
        try {
            hideError();
            String quantityStr = quantity_et.getText().toString();//数量
            String totalStr = total_et.getText().toString();//金额
            String greetStr = greeting_et.getText().toString().replaceAll("\n", "");//祝福语

            // An empty count shows the error and skips every other check.
            if (TextUtils.isEmpty(quantityStr)) {
                //数量为空
                showError(R.string.lm_error_quantity1);
            } else {
                // A number too large for an int throws here; the outer catch logs it and disables the button.
                quantity = Integer.valueOf(quantityStr);
                if (quantity <= 0) {
                    //数量不能小于等于0
                    quantityLayoutToRed();
                    showError(R.string.lm_error_quantity1);
                } else {
                    // Direct allows at most 10 envelopes; Lucky and Common allow up to 1000.
                    if (type == LMType.Direct) {
                        //定向大于10
                        if (quantity > 10) {//限制10个
                            quantityLayoutToRed();
                            showError(R.string.lm_error_quantity10);
                            return;
                        }
                    } else {
                        if (quantity > 1000) {//限制1000个
                            quantityLayoutToRed();
                            showError(R.string.lm_error_quantity1000);
                            return;
                        }
                    }
                    // An empty amount only disables submit, with no message, so a fresh field does
                    // not show an error.
                    if (TextUtils.isEmpty(totalStr)) {
                        //金额输入框的内容
                        summit_btn.setEnabled(false);
                    } else {
                        // The 0.009 threshold lets "0.01" pass and rejects "0.005".
                        if (Float.valueOf(totalStr) < 0.009) {
                            //金额输入框中不能小于0.01元
                            totalLayoutToRed();
                            showError(R.string.lm_error_min);
                            return;
                        }

                        try {
                            // "1.234" splits into a fractional part of three digits and is
                            // rejected; "5." leaves no fractional element, and the resulting index
                            // exception lands in the catch with the same message.
                            if (isFloat(totalStr)) {
                                //小数位数
                                if (totalStr.split("\\.")[1].length() > 2) {
                                    //验证小数
                                    showError(R.string.lm_error_min_unit);
                                    totalLayoutToRed();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            showError(R.string.lm_error_min_unit);
                            totalLayoutToRed();
                            return;
                        }

                        total = new BigDecimal(totalStr);
                        if (total.doubleValue() < 0.009) {
                            //金额输入框中不能小于0.01元
                            showError(R.string.lm_error_min);
                            totalLayoutToRed();
                            return;
                        }

                        // The length is counted after removing newlines, so line breaks do not
                        // count toward the 30 characters.
                        if (greetStr.length() > 30) {
                            //祝福语不能大于30.
                            showError(R.string.lm_error_maxstr30);
                            return;
                        }

                        switch (type) {
                            case Lucky:
                                //拼手气金额校验
                                BigDecimal avg = total.divide(new BigDecimal(quantity), 10, BigDecimal.ROUND_HALF_UP);
                                double avg_d = avg.doubleValue();
                                if (avg_d < 0.0099) {
                                    totalLayoutToRed();
                                    showError(R.string.lm_error_min);//不能小于0.01元
                                    return;
                                }
                                if (avg_d > 200) {
                                    showError(R.string.lm_error_max200);//每个红包最大金额为200元
                                    totalLayoutToRed();
                                    return;
                                }
                                sum = total;//如果有错则此值不能被赋值；
                                break;
                            case Common:
                                if (total.doubleValue() > 200) {
                                    showError(R.string.lm_error_max200);//每个红包最大金额为200元
                                    totalLayoutToRed();
                                    return;
                                }
                                // Total due is the per-envelope amount times the count, e.g. 200 ×
                                // 60 = 12000, which the 10000 check below rejects.
                                sum = total.multiply(new BigDecimal(quantity));
                                break;
                            case Direct:
                                if (total.doubleValue() > 1000) {
                                    showError(R.string.lm_error_max1000);//每个红包最大金额为1000元
                                    totalLayoutToRed();
                                    return;
                                }
                                sum = total.multiply(new BigDecimal(quantity));
                                break;
                            default:
                                return;
                        }
                        // The 10000 cap applies to the total for every kind, after the
                        // per-envelope caps.
                        if (sum.doubleValue() > 10000) {
                            //总金额最大为10000元
                            showError(R.string.lm_error_total10000);
                            totalLayoutToRed();
                            return;
                        }
                        // Only a fully valid form reaches this point, where the total is shown and
                        // submit is enabled.
                        sum_tv.setText("¥" + StringUtil.formatDecimal(sum.doubleValue()));
                        hideError();
                    }

                }
            }
        } catch (Exception e) {
            // Any parse failure, such as a non-numeric count or amount, is logged and leaves
            // submit disabled.
            FxLog.e(e.getMessage());
            summit_btn.setEnabled(false);
        }

    }

    //检查Quantity和Total tips tv
    private void checkForLeader() {
        try {
            // Leader rules: the count only has to be positive and the amount at least 0.01; there
            // are no count, decimal-place, per-envelope or total caps.
            hideError();
            String quantityStr = quantity_et.getText().toString();//数量
            String totalStr = total_et.getText().toString();//金额
            String greetStr = greeting_et.getText().toString().replaceAll("\n", "");//祝福语

            if (TextUtils.isEmpty(quantityStr)) {
                //数量为空
                showError(R.string.lm_error_quantity1);
            } else {
                // A non-numeric count throws here and ends in the outer catch.
                quantity = Integer.valueOf(quantityStr);
                if (quantity <= 0) {
                    //数量不能小于等于0
                    quantityLayoutToRed();
                    showError(R.string.lm_error_quantity1);
                } else {
                    // An empty amount throws here; the outer catch logs it and disables the button.
                    total = new BigDecimal(totalStr);
                    if (total.doubleValue() < 0.009) {
                        //金额输入框中不能小于0.01元
                        showError(R.string.lm_error_min);
                        totalLayoutToRed();
                        return;
                    }
                    if (greetStr.length() > 30) {
                        //祝福语不能大于30.
                        showError(R.string.lm_error_maxstr30);
                        return;
                    }
                    switch (type) {
                        case Lucky:
                            //拼手气金额校验
                            BigDecimal avg = total.divide(new BigDecimal(quantity), 10, BigDecimal.ROUND_HALF_UP);

                            double avg_d = avg.doubleValue();
                            if (avg_d < 0.0099) {
                                totalLayoutToRed();
                                showError(R.string.lm_error_min);//不能小于0.01元
                                return;
                            }
                            sum = total;//如果有错则此值不能被赋值；
                            sum_tv.setText("¥" + StringUtil.formatDecimal(sum.doubleValue()));
                            hideError();
                            break;
                        default:
                            break;

                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            summit_btn.setEnabled(false);
        }

    }

    /**
     * 判断一个字符串是否含有小数点
     */
    public boolean isFloat(String str) {
        // True whenever the string contains a '.', e.g. "12.5" or "5.".
        return str.lastIndexOf(".") > -1;
    }

    /*
     * 将文字颜色更改为红色
     */
    private void quantityLayoutToRed() {
        // Marks the count row by turning its label, input and unit text red.
        quantity_tv.setTextColor(getResources().getColor(R.color.lm_redwarn));
        quantity_et.setTextColor(getResources().getColor(R.color.lm_redwarn));
        lm_create_ge_tv.setTextColor(getResources().getColor(R.color.lm_redwarn));
    }

    /*
     * 将文字颜色更改为黑色
     */
    private void quantityLayoutToBlack() {
        // Returns the count row to black; hideError runs this at the start of each validation
        // pass.
        quantity_tv.setTextColor(getResources().getColor(com.branoro.core.R.color.black));
        quantity_et.setTextColor(getResources().getColor(com.branoro.core.R.color.black));
        lm_create_ge_tv.setTextColor(getResources().getColor(com.branoro.core.R.color.black));
    }

    /*
     * 将文字颜色更改为红色
     */
    private void totalLayoutToRed() {
        // Marks the amount row by turning its label, input and unit text red.
        total_tv.setTextColor(getResources().getColor(R.color.lm_redwarn));
        total_et.setTextColor(getResources().getColor(R.color.lm_redwarn));
        lm_create_yuan_tv.setTextColor(getResources().getColor(R.color.lm_redwarn));

    }

    /*
     * 将文字颜色更改为黑色
     */
    private void totalLayoutToBlack() {
        // Returns the amount row to black, paired with the count-row reset in hideError.
        total_tv.setTextColor(getResources().getColor(com.branoro.core.R.color.black));
        total_et.setTextColor(getResources().getColor(com.branoro.core.R.color.black));
        lm_create_yuan_tv.setTextColor(getResources().getColor(com.branoro.core.R.color.black));

    }


    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the whole activity window's opacity, from 0.0 (clear) to 1.0 (opaque).
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 选择祝福语的popWin关闭的事件，主要是为了将背景透明度改回来
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // Runs however the popup closes (a row, cancel or a touch outside), so the dim never
            // stays behind.
            backgroundAlpha(1f);
        }
    }

}
