/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Written from this app's callers: the labels that a loading layout shows.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
