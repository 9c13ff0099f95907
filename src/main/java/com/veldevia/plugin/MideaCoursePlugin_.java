/*
 * Factory subclass of MideaCoursePlugin: getInstance_ returns a new instance for each call holding
 * the given context. init_ sets nothing, so rebind only replaces the context.
 */
package com.veldevia.plugin;

import android.content.Context;

public final class MideaCoursePlugin_
        extends MideaCoursePlugin
{

    private Context context_;

    private MideaCoursePlugin_(Context context) {
        context_ = context;
        init_();
    }

    public static MideaCoursePlugin_ getInstance_(Context context) {
        return new MideaCoursePlugin_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
