/*
 * An intermediate step that hands a chat target back to its caller. With a jid extra, it returns
 * that jid directly, unless the chat is a group or discussion and the envelope type is Direct; in
 * that case a group-member picker runs first. Without a jid, a contact picker runs. A picker's
 * RESULT_OK for REQUEST_PACK is forwarded unchanged to this screen's caller, and closing reports
 * RESULT_CANCELED.
 */
package com.branoro.luckymoney.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.branoro.bean.RoleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.luckymoney.model.LMType;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_lm_pack)
public class PackActivity extends FragmentActivity {

    /**
     * 请求状态码
     */
    public static final int REQUEST_PACK = 100;

    @Bean
    RoleBean roleBean;

    @Extra
    boolean isLeader;

    @Bean
    RyConfigBean configBean;

    @Extra
    String jid;

    @Bean
    RyXMPPBean xmppBean;

    /** 当前类型 */
    @Extra
    LMType type;

    @Extra
    int quantity;

    @ViewById
    ImageView lm_pack_ok_send;

    @AfterViews
    public void afterViews(){
        // Leader envelopes hide the send image, so none of the send paths can be started from this
        // screen.
        lm_pack_ok_send.setVisibility(isLeader ? View.GONE : View.VISIBLE);
    }

    /**
     * 关闭事件
     */
    @Click(R.id.lm_pack_ok_close)
    void clickClose(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 发送事件
     */
    @Click(R.id.lm_pack_ok_send)
    void clickSend(){
        if(!TextUtils.isEmpty(jid)){// 如果jid不为空

            // The local variable shadows the LMType field, so the field is reached through
            // this.type in the checks below.
            RyJidProperty.Type type = xmppBean.provideJidProperty().getType(jid);
            //如果是  会话类型  是 群聊或者 讨论组 且 type是单聊，将进入选择群成员界面
            if((type == RyJidProperty.Type.groupchat || type == RyJidProperty.Type.discuss) && this.type == LMType.Direct){
                // A direct envelope in a multi-member chat needs one recipient, so a member of
                // this jid's group is picked before anything is returned.
                ChooseContactGroupActivity_.intent(this).jid(jid).quantity(quantity).type(this.type).startForResult(REQUEST_PACK);
                return;
            }

            //否则直接返回 该jid
            Intent extras = new Intent().putExtra("jid", jid);
            // The caller reads the target from the "jid" extra.
            setResult(RESULT_OK, extras);
            finish();
            // Called after finish so the closing transition has no animation.
            overridePendingTransition(0, 0);
            return;
        }
        ChooseContactsActivity_.intent(this).quantity(quantity).type(this.type).startForResult(REQUEST_PACK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result for any other request, leaves this screen open so the
        // user can choose again.
        if (resultCode != RESULT_OK||requestCode != REQUEST_PACK) {
            return;
        }

        // The picker's Intent is passed on as is, so the caller gets exactly the extras the picker
        // set.
        setResult(RESULT_OK, data);
        finish();
    }
}
