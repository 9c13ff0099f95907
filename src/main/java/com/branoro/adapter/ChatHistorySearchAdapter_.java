/*
 * Produces ChatHistorySearchAdapter instances for a context. It sets the inflater, the application
 * singleton, and the ConnectApplicationBean, RyXMPPBean and RichTextStringBuilder instances for
 * that context, then calls afterInject, which depends on xmppBean being already set. rebind reruns
 * the same wiring for a new context, replacing these dependencies and fetching the JID property
 * again.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.RyXMPPBean_;

public final class ChatHistorySearchAdapter_ extends ChatHistorySearchAdapter
{
    private Context context_;

    private ChatHistorySearchAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ChatHistorySearchAdapter_ getInstance_(Context context) {
        return new ChatHistorySearchAdapter_(context);
    }

    private void init_() {

        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        stringBuilder = RichTextStringBuilder_.getInstance_(context_);
        context = context_;

        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
