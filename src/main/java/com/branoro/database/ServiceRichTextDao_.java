/*
 * Creates the one shared ServiceRichTextDao on the first call, injects its messageDao and returns
 * the same instance afterwards.
 */
package com.branoro.database;

import android.content.Context;

public final class ServiceRichTextDao_
        extends ServiceRichTextDao {

    private static ServiceRichTextDao_ instance_;
    private Context context_;

    private ServiceRichTextDao_(Context context) {
        context_ = context;
    }

    public static ServiceRichTextDao_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ServiceRichTextDao_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // messageDao must be set before queryForMessageId runs. It comes from ServiceMessageDao_'s
        // singleton, which wires its own ServiceSubscribeDao.
        messageDao = ServiceMessageDao_.getInstance_(context_);
        context = context_;
    }

}
