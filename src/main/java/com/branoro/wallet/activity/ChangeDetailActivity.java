/*
 * Shows one balance-change record passed as the change_datail_data extra, and finishes at once
 * when none is given. Positive amounts are shown in green as income, other amounts in black as
 * their absolute value, alongside the trade info, type, time and order number.
 */
package com.branoro.wallet.activity;

import android.graphics.Color;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.rest.result.PaymentRecordResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

/**
 * 零钱流水详情
 */
@EActivity(R.layout.activity_change_detail)
public class ChangeDetailActivity extends MdBaseActivity {
    @Extra("change_datail_data")
    PaymentRecordResult.content content;
    @ViewById(R.id.price)
    TextView priceTV;
    @ViewById(R.id.good_name)
    TextView goodNameTV;
    @ViewById(R.id.pay_type)
    TextView payTypeTV;
    @ViewById(R.id.state)
    TextView stateTV;
    @ViewById(com.branoro.core.R.id.time)
    TextView timeTV;
    @ViewById(R.id.order_number)
    TextView orderNumberTV;

    @ColorRes(R.color.wl_money_green)
    int mColorGreen;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.mc_wlt_change_detail));

        if (content == null) {
            finish();
        } else {
            refreshView();
        }
    }

    /**
     * Zero is not income, so an amount of 0.0 is shown in black.
     */
    private boolean isIncome(double price) {

        return price > 0;
    }

    private void refreshView() {
        if (isIncome(content.getTradePrice())) {
            priceTV.setTextColor(mColorGreen);
            priceTV.setText("￥" + content.getTradePrice());
        } else {
            priceTV.setTextColor(Color.BLACK);
            // Math.abs drops the sign, so -12.5 is shown as ￥12.5.
            priceTV.setText("￥" + Math.abs(content.getTradePrice()));
        }
        goodNameTV.setText(content.getTradeInfo());
        stateTV.setText(content.getTradeType());
        timeTV.setText(TimeUtil.formatDateToYMDHM(content.getTime()));
        orderNumberTV.setText(content.getOrderNo());
    }
}
