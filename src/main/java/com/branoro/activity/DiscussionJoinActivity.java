/*
 * Shows a discussion's subject with one button that either quits it or applies to join it. Which
 * one depends on whether the user already belongs to the discussion named by the jid extra.
 * afterView computes that membership once, sets the button label, and loads the discussion,
 * closing the screen if it is missing. clickJoin reuses the same flag to pick the confirmation
 * dialog, and each confirmed action finishes the activity only when its call does not throw.
 */
package com.branoro.activity;

import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;

import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_discussion_join)
public class DiscussionJoinActivity extends MdBaseActivity {

    @Extra
    String jid;

    @ViewById(R.id.name)
    TextView name;

    @ViewById(R.id.jid)
    TextView jidView;

    @ViewById(R.id.quit_or_apply)
    Button quit_or_apply;

    @StringRes(com.branoro.core.R.string.discussion_setting_quit)
    String discussion_setting_quit;

    @StringRes(com.branoro.core.R.string.discussion_apply_join)
    String discussion_apply_join;

    /**
     * Set once in afterView; drives both the button label and which dialog clickJoin opens.
     */
    private boolean isMyDiscussion;
    private RyDiscussion discussion;

    @AfterViews
    void afterView(){
        getCustomActionBar().setTitle("");
        isMyDiscussion = isMyDiscussion(jid);
        //不是自己的群
        if(!isMyDiscussion){
            quit_or_apply.setText(discussion_apply_join);
        }else {
            quit_or_apply.setText(discussion_setting_quit);
        }

        // A missing discussion closes the screen, so the dialog callbacks below rely on this field
        // being non-null.
        discussion = discussionManager.getDiscussion(jid);
        if(discussion == null){
            finish();
        }else {
            name.setText(discussion.getSubject());
        }
    }

    /**
     * True only when some joined discussion's JID equals jid exactly. Any exception while listing
     * is logged and treated as not a member, which leads to the join branch.
     */
    private boolean isMyDiscussion(String jid) {
        try {
            Collection<RyDiscussion> discussions = discussionManager.getDiscussions();
            for (RyDiscussion item : discussions) {
                if (jid.equals(item.getJid())) {
                    return true;
                }
            }
        }catch (Exception e){
            FxLog.e(e.getMessage());
        }
        return false;
    }

    @Click(R.id.member)
    void clickMember(){
        startActivity(ConnectIntentBuilder.buildDiscussionMember(jid));
    }

    @Click(R.id.join_or_quit)
    void clickJoin(){
        if(isMyDiscussion){
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(com.branoro.core.R.string.discussion_setting_quit)
                    .content(com.branoro.core.R.string.discussion_setting_warning_quit)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                // On failure the error is only logged and the screen stays open.
                                discussion.quit();
                                finish();
                            }catch (Exception e){
                                FxLog.e(e.getMessage());
                            }
                        }
                    }).negativeText(com.branoro.style.R.string.cancel).show();
        }else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(com.branoro.core.R.string.discussion_apply_join)
                    .content(com.branoro.core.R.string.discussion_apply_join)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                // Asks to join by inviting the user's own JID, as returned by the
                                // connection, into the discussion.
                                discussion.invite(connection.getJid());
                                finish();
                            }catch (Exception e){
                                FxLog.e(e.getMessage());
                            }
                        }
                    }).negativeText(com.branoro.style.R.string.cancel).show();
        }
    }
}
