/*
 * Hosts the discussion list fragment and lets the user start a new discussion. The add menu item
 * opens a contact chooser; its result's "jids" array is turned into a discussion name and a room
 * on a background thread. On success a toast is shown and the chat is opened on the UI thread.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.DiscussionFragment_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.ConnectUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_fragment_container)
@OptionsMenu(R.menu.discussion)
public class DiscussionActivity extends MdBaseActivity {

    @Bean
    DiscussionBean discussionBean;
    @Bean
    ApplicationBean applicationBean;

    @StringRes(com.branoro.core.R.string.discussion_title)
    String discussion_title;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(discussion_title);

        FragmentUtil.replaceFragment(getSupportFragmentManager()
                , DiscussionFragment_.builder().build()
                , com.branoro.core.R.id.container);
    }

    @OptionsItem(R.id.discussion_add)
    void discussionAdd() {
        // Request code 2 must match the @OnActivityResult(2) handler below.
        startActivityForResult(ConnectIntentBuilder.buildContactChooser(null,true), 2);
    }

    @OnActivityResult(2)
    void onResultContactChooser(int result, Intent data){
        if(result == RESULT_OK && data != null){
            if (data.hasExtra("jids")) {
                // The extra is cast to String[], so the chooser must put a string array under
                // "jids".
                String[] jids = (String[]) data.getSerializableExtra("jids");
                createDiscussionRoom(jids);
            }
        }
    }

    @Background
    void createDiscussionRoom(String[] jids){
        // Runs on a background thread. The name is built from the chosen jids and is reused in the
        // success toast.
        String nickName = ConnectUtil.getDiscussName(jids,property,connection);
        String jid =discussionBean.createDiscussionChat(jids,nickName);
        // An empty or null jid from createDiscussionChat leaves the user where they are, with no
        // toast and no chat.
        if(!TextUtils.isEmpty(jid)){
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success),nickName));
            startChat(jid);
        }
    }

    @UiThread
    void startChat(String jid){
        Intent intent = ConnectIntentBuilder.buildChat(jid);
        startActivity(intent);
    }
}
