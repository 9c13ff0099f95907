/*
 * Forwards launch extras to the module web screen, handing a non-empty action to the plugin bean
 * before always starting the web activity with the identifier.
 */
package com.veldevia.chain.activity;

import android.text.TextUtils;

import com.branoro.activity.MdBaseActivity;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.PluginBean;
import com.branoro.bean.PluginBean_;
import com.branoro.connect.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_group_message_history)
public class TestActivity extends MdBaseActivity {

    @Bean
    PluginBean mPluginBean;

    @Extra
    String action;

    @Extra
    String identifier;

    @AfterViews
    void afterViews(){
        // A null or empty action skips the plugin step, but the web screen still opens.
        if(!TextUtils.isEmpty(action)){
            Map<String,String> map = new HashMap<String,String>();
            map.put("action",action);
            // Replaces the injected bean with the instance getInstance_ returns for this activity.
            mPluginBean = PluginBean_.getInstance_(activity);
            mPluginBean.createExtra(map);
        }
        // Runs regardless of action, and identifier is passed unchanged even when null.
        ModuleWebActivity_.intent(activity)
                .extra("from", "main")
                .extra("identifier", identifier)
                .start();
    }

}
