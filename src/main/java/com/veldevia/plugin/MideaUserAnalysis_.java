/*
 * Factory subclass of MideaUserAnalysis: getInstance_ returns a new instance for each call holding
 * the given context. init_ sets nothing, so rebind only replaces the context.
 */
package com.veldevia.plugin;

import android.content.Context;

public final class MideaUserAnalysis_
        extends MideaUserAnalysis
{

    private Context context_;

    private MideaUserAnalysis_(Context context) {
        context_ = context;
        init_();
    }

    public static MideaUserAnalysis_ getInstance_(Context context) {
        return new MideaUserAnalysis_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
