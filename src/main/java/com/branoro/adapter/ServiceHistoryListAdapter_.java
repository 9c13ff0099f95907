/*
 * Builds the adapter from a Context and fills its inherited dependency fields directly. The
 * constructor and rebind both go through init_, which resolves the layout inflater, the
 * application instance, four bean or DAO instances and the context. It calls afterInject last, so
 * that hook sees every field already set.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.database.ServiceRichTextDao_;

public final class ServiceHistoryListAdapter_
    extends ServiceHistoryListAdapter
{

    private Context context_;

    private ServiceHistoryListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call constructs a new adapter; nothing is cached or shared between calls.
     */
    public static ServiceHistoryListAdapter_ getInstance_(Context context) {
        return new ServiceHistoryListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        serviceRichTextDao = ServiceRichTextDao_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Re-runs the whole injection against the new context, replacing every field init_ assigns.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
