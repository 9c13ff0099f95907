/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Hands each label to every loading layout it holds (header and/or footer).
 */
package com.handmark.pulltorefresh.library;

import java.util.LinkedHashSet;
import java.util.Set;

public class LoadingLayoutProxy implements ILoadingLayout {

    private final Set<LoadingLayout> mLoadingLayouts = new LinkedHashSet<LoadingLayout>();

    LoadingLayoutProxy() {
    }

    void addLayout(LoadingLayout layout) {
        if (layout != null) {
            mLoadingLayouts.add(layout);
        }
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        for (LoadingLayout layout : mLoadingLayouts) {
            layout.setLastUpdatedLabel(label);
        }
    }

    @Override
    public void setPullLabel(CharSequence label) {
        for (LoadingLayout layout : mLoadingLayouts) {
            layout.setPullLabel(label);
        }
    }

    @Override
    public void setRefreshingLabel(CharSequence label) {
        for (LoadingLayout layout : mLoadingLayouts) {
            layout.setRefreshingLabel(label);
        }
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        for (LoadingLayout layout : mLoadingLayouts) {
            layout.setReleaseLabel(label);
        }
    }
}
