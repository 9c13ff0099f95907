/*
 * Shows the chain "found" page: once its views exist it clears the plugin extras and sets the page
 * title, and a tap on the finance row opens a module web page.
 */
package com.veldevia.chain.fragment;

import com.branoro.bean.PluginBean;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.ConnectIntentBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_chain_found)
public class FoundFragment extends MdBaseFragment {
    @Bean
    PluginBean pluginBean;
    @AfterViews
    void afterView() {
        // Runs after each view inflation, so any extras left on the shared plugin bean are cleared
        // before this page is used.
        pluginBean.setExtras(null);
        mTitleBean.setTitleView(getView(), com.branoro.core.R.string.found);
    }

    @Click(R.id.rl_finance)
    void clickFinance(){
        // Builds the intent from the module name "main" plus the target identifier and starts it
        // from this fragment.
        startActivity(ConnectIntentBuilder.buildModuleWeb("main", "com.branoro.connect.out.anntoshow"));
    }
}
