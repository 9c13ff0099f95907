/*
 * Marks IntentBean as a singleton bean built by AndroidAnnotations, adding no members.
 */
package com.branoro.cloud.android;

import com.branoro.bean.BaseBean;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class IntentBean extends BaseBean {
}
