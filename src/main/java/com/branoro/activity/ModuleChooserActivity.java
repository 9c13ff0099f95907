/*
 * Lets the user pick applications across chooser fragments and returns only the ones newly picked.
 * The incoming "wids" extra seeds the working list, fragments call addWid and removeWid, and the
 * done action strips the original ids before setting the result. Fragments are swapped through
 * changeFragment, which keeps a back stack.
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.CategoryChooseFragment_;
import com.branoro.fragment.MdBaseChooserFragment;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;

/**
 * 选择应用activity
 */
@EActivity(R.layout.activity_module_chooser)
public class ModuleChooserActivity extends MdBaseActivity {

    public static final int RESULT_CODE = 1;

    @Bean
    ApplicationBean applicationBean;

    /**
     * Ids already chosen before this screen opened.
     */
    @Extra("wids")
    ArrayList<String> wids;
    @Extra("isChoonse")
    boolean isChoonse;
    /**
     * 用户新选中的应用集合
     */
    ArrayList<String> widList;
    private MdBaseChooserFragment currentFragment;

    @AfterViews
    void afterViews() {
        // Starts as a copy of the original ids so they count as picked while the user browses.
        widList = new ArrayList<String>();
        if (wids != null) {
            widList.addAll(wids);
        }
        getCustomActionBar().setTitle(getString(R.string.app_chooser));
        currentFragment = CategoryChooseFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), currentFragment, R.id.container);
    }

    @OptionsItem(R.id.action_done)
    void clickOk() {
        if (!widList.isEmpty()) {
            // Only additions are returned. Example: original [a, b], working [a, b, c] gives
            // ["c"]; if nothing was added, an empty array is still returned with RESULT_OK.
            widList.removeAll(getOriginalWids());
            Intent intent = new Intent();
            intent.putExtra("wids", widList.toArray(new String[widList.size()]));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Shown when the working list is empty, as after removing every id; the screen then
            // stays open.
            applicationBean.showToast(getString(R.string.tips_module_choose_null));
        }
    }

    public ArrayList<String> getWidList() {
        return widList;
    }

    /**
     * Replaces a missing extra with an empty list so removeAll never receives null.
     */
    public List<String> getOriginalWids(){
        if (wids == null){
            wids = new ArrayList<String>();
        }
        return wids;
    }

    public void addWid(String wid) {
        // The contains check keeps ids unique when a fragment adds the same one twice.
        if (!widList.contains(wid)) {
            widList.add(wid);
        }
    }

    public void removeWid(String wid) {
        if (widList.contains(wid)) {
            widList.remove(wid);
        }
    }

    public boolean getIsChoonse() {
        return isChoonse;
    }

    public void changeFragment(MdBaseChooserFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        // Pushed on the back stack so Back returns to the previous chooser fragment;
        // commitAllowingStateLoss lets the swap go through even after state has been saved.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        currentFragment = fragment;
    }

}
