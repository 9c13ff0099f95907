/*
 * Takes a bank card number, checks it with the server, and passes the card's details on to
 * RealNameCerActivity. change enables the next button once the field is non-empty. A click queues
 * checkCardNo in the background, which loads the supported-bank list if WalletBean has none, looks
 * up the card's bin info, and on a non-null result opens the next page on the UI thread and closes
 * this one. The BindCardType, trade type and mShowParam extras are forwarded unchanged, while
 * mPayWithNewCard is always sent as true.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.CardBinInfo;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_real)
public class RealNameActivity extends MdBaseActivity implements ClearEditTextChangeListener{
    @ViewById(R.id.real_card_no)
    ClearEditText mCardNoET;
    @ViewById(R.id.real_view_support_bank)
    TextView mViewSupportBankTV;
    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    /* 接口调用 */
    @Bean
    WalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    /* 接口调用 */

    @Extra("BindCardType")
    BindCardType mBindCardType;
    @Extra
    TradeType mTradeType;
    @Extra
    String[] mShowParam;
    @Extra
    boolean mPayWithNewCard;

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        }, R.string.mc_wlt_fill_card_no);

        mCardNoET.setClearEditTextChangeListener(this);
        mNextBtn.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    /* 添加监听设置下一步按钮是否可点击 */
    @Override
    public void change(View v, boolean clearIconShown) {
        String CardNoStr = mCardNoET.getText().toString();
        // Any non-empty text enables the button; length and format are left to the server lookup.
        if (!TextUtils.isEmpty(CardNoStr)) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    /* 点击下一步后，访问接口判断输入的银行卡号是否正确 */
    @Click(R.id.verify_code_next)
    void onClickNext() {
        // checkCardNo is a background method, so this call only queues it; exceptions in its body
        // are caught there rather than here.
        try {
            checkCardNo();
        }catch (Exception e){
            FxLog.e(e.getMessage());
            hideLoading();
        }
    }

    @Click(R.id.real_view_support_bank)
    void onClickSupportBank(){
        SupportCardActivity_.intent(this).start();
    }

    @Background
    void checkCardNo() {
        try {
            showLoading();
            // The bank list is loaded before the card lookup, and only when WalletBean reports it
            // as empty.
            if(mWalletBean.isSupportBankDataEmpty()){
                mWalletBean.queryBanks();// 获取手机银行支持的银行卡的信息之数据接口调用
            }
            // Trimmed here, so the number looked up and passed on as CardNo has no surrounding
            // spaces, while change tested the untrimmed text.
            String cardNoStr = mCardNoET.getText().toString().trim();
            CardBinInfo cardBinInfo =  mWalletBean.getCardBinInfo(cardNoStr);// 检查卡是否可用之数据接口调用
            // A null lookup result, like an exception, leaves the user on this page with only the
            // loading indicator hidden.
            if(cardBinInfo != null) {
                goToRealNameCodePage(cardBinInfo, cardNoStr);
            }
        }catch(Exception e){
            FxLog.e(e.getMessage());
        }finally {
            hideLoading();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToRealNameCodePage(CardBinInfo cardBinInfo, String cardNoStr) {
        RealNameCerActivity_.intent(this)
                .extra("CardBinInfo", cardBinInfo)
                .extra("CardNo", cardNoStr)
                .extra("BindCardType", mBindCardType)
                .mTradeType(mTradeType)
                .mPayWithNewCard(true)
                .mShowParam(mShowParam)
                .start();
        // Finishing after the start removes the card-number page, so going back from the next page
        // skips it.
        finish();
    }
}
