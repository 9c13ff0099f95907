package com.branoro.fragment;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the pages that a chooser screen (contacts, phone book, modules) swaps in through
 * changeFragment; each page can step back to the previous one.
 */
public abstract class MdBaseChooserFragment extends MdBaseFragment {

    /**
     * Called by the host when the picked set changed, so the page redraws its checks.
     */
    public abstract void refresh();

    /**
     * Leaves this page: the host's last back-stack entry is popped.
     */
    protected void popBackStack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
