package com.branoro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branoro.activity.BaseActivity;
import com.branoro.bean.RyConfigBean_;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

/**
 * Root of the app's fragments: holds the user configuration and keeps the fragment registered on
 * the EventBus for its onEvent* methods between onCreate and onDestroy.
 */
public class BaseFragment extends Fragment {

    protected RyConfiguration configuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = RyConfigBean_.getInstance_(getActivity()).getConfiguration();
        BaseActivity.registerEvent(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseActivity.unregisterEvent(this);
    }

    /**
     * Registers again so that sticky events already posted are delivered to the onEvent* methods.
     */
    protected void registerStickyEvent() {
        BaseActivity.registerEvent(this, true);
    }
}
