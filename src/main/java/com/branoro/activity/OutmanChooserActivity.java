/*
 * Collects external meeting attendees, each kept as one string "name,email,phone;". afterViews
 * seeds the list from the "OutMans" extra, the add button validates the three fields and appends
 * an entry, and tapping an entry in the horizontal strip removes it. Each change goes through
 * refreshSelected, which copies the list into the adapter. The OK button returns the entries as a
 * String array under "names".
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.branoro.adapter.OutmanChooseHorizontalAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 外部联系人添加功能
 */
@EActivity(R.layout.activity_outman_chooser)
public class OutmanChooserActivity extends MdBaseActivity {
    /**
     * Passed to setResult instead of a standard result constant, so the caller must check for 11.
     */
    public static final int RESULT_CODE = 11;
    public static final int LIMIT = 100;
    @ViewById(R.id.et_name)
    EditText et_name;
    @ViewById(R.id.et_email)
    EditText et_email;
    @ViewById(R.id.et_phone)
    EditText et_phone;
    @ViewById(R.id.selected)
    RecyclerView recyclerView;
    @Bean
    OutmanChooseHorizontalAdapter adapter;
    @Bean
    ApplicationBean applicationBean;
    @Extra("OutMans")
    ArrayList<String> outmans;
    /**
     * Stays null when the extra is absent or empty, until the first successful add; clickOk relies
     * on that null to tell that nothing was ever added.
     */
    List<String> nameList;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.external_metting_attendees));
        if (outmans != null && !outmans.isEmpty()) {
            nameList = new ArrayList<>();
            nameList.addAll(outmans);
        }
        adapter.setData(getNameList());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OutmanChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                String str = adapter.getDatas().get(position);
                if (str != null) {
                    nameList.remove(str);
                    refreshSelected();
                }
            }
        });
    }

    public List<String> getNameList() {
        return nameList;
    }

    @Click(R.id.btn_add)
    void clickAddMeeting() {
        String name = et_name.getText().toString();
        String email = et_email.getText().toString();
        String num = et_phone.getText().toString();

        // Checks run in order and stop at the first failure, so only one toast is shown: empty
        // fields first, then email format, then phone format.
        if (TextUtils.isEmpty(name)) {
            applicationBean.showToast(getString(R.string.name_not_null));
        } else if (TextUtils.isEmpty(email)) {
            applicationBean.showToast(getString(R.string.email_not_null));
        } else if (TextUtils.isEmpty(num)) {
            applicationBean.showToast(getString(R.string.phone_not_null));
        } else if (!checkEmail(email)) {
            applicationBean.showToast(getString(R.string.email_not_right));
        } else if (!checkNumber(num)) {
            applicationBean.showToast(getString(R.string.phone_not_right));
        } else {//添加参会人员
            if (nameList == null) {
                nameList = new ArrayList<>();
            }
            // Fields are joined with commas and closed with a semicolon; the strip adapter shows
            // the text before the first comma as the name.
            nameList.add(name + "," + email + "," + num + ";");
            refreshSelected();
            et_name.setText("");
            et_email.setText("");
            et_phone.setText("");
        }
    }

    /**
     * With REUSE propagation the call runs at once on the UI thread and is posted otherwise; it
     * scrolls to the last entry so a new addition is in view.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        adapter.setData(getNameList());
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Click(R.id.channel_chooser_now_ok)
    void clickOk() {
        // A list emptied by removals is not null, so OK then returns an empty array.
        if (nameList == null){
            applicationBean.showToast(getString(R.string.meeting_add_external));
        } else {
            Intent intent = new Intent();
            intent.putExtra("names", nameList.toArray(new String[nameList.size()]));
            setResult(RESULT_CODE, intent);
            finish();
        }
    }

    private boolean checkNumber(String number) {
        // Pattern.matches needs the whole string to match: a 1, one character from the bracketed
        // set, then exactly nine digits, 11 characters in all.
        String reg = "1[3|5|7|8|][\\d]{9}";
        return Pattern.matches(reg, number);
    }

    private boolean checkEmail(String email) {
        // The local part is alphanumeric runs with optional separator characters, ending in an
        // alphanumeric; after @ come one or more dot-terminated labels and a final label of at
        // least two letters.
        String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(regex, email);
    }
}
