package com.veldevia.chain.fragment;

import com.branoro.fragment.MdBaseFragment;

import org.androidannotations.annotations.EFragment;

/**
 * 供应链版工作台页（MainActivity 中创建，工作页现由 FoundFragment 承载）
 */
@EFragment
public class WorkbenchFragment extends MdBaseFragment {
}
