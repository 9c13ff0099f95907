/*
 * Creates a FileTransferAdapter for a Context and sets only its layout inflater. No afterInject
 * hook is called, and rebind just replaces that inflater from the new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class FileTransferAdapter_
        extends FileTransferAdapter {

    private Context context_;

    private FileTransferAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FileTransferAdapter_ getInstance_(Context context) {
        return new FileTransferAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
