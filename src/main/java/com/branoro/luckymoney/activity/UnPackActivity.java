/*
 * Runs the screen for grabbing and opening a red envelope identified by the `rid` and
 * `sendRecordId` extras. Once the views exist, `afterViews` stores the chat and JID-property
 * services and starts `handleRobRedEnvelope` on a background thread. That method passes the
 * server's result code to `refreshView` on the UI thread. `refreshView` either shows one of three
 * overlay panels (unopened, already handled, overdue) or jumps to `ShowActivity_` for the detail
 * view. Tapping the sticker on the unopened panel runs `handleSplitRedEnvelope`, which feeds its
 * code through the same `refreshView` path. On code 14 it also posts a property-carrying chat
 * message to `fromJid`.
 */
package com.branoro.luckymoney.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.bean.LMRestHandlerBean;
import com.branoro.luckymoney.model.LMBase;
import com.branoro.luckymoney.model.LMSplitRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMType;
import com.branoro.luckymoney.rest.request.RobRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.SplitRedEnvelopeRequest;
import com.branoro.wallet.bean.DialogBean;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_lm_unpack)
public class UnPackActivity extends FragmentActivity {
    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    LMBean lmBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    DialogBean dialogBean;
    @Bean
    LMRestHandlerBean lmRestHandlerBean;
    @StringRes
    String lm_luckymoney;

    /**
     * Only `Lucky` shows the type marker on the unopened panel, and only `Direct` skips the pack
     * panel for codes 10, 13, 16 and 40001.
     */
    @Extra
    LMType type;
    @Extra
    String message;
    /**
     * When true, codes 11 and 12 from the grab call start the split request at once instead of
     * waiting for a tap on the sticker.
     */
    @Extra
    boolean auto;
    /**
     * Conversation that receives the notification message after a split returns code 14; its JID
     * type picks one-to-one or group send.
     */
    @Extra
    String fromJid;
    /**
     * Person whose avatar and nickname fill every panel.
     */
    @Extra
    String jid;
    @Extra
    int rid;
    /**
     * Sent only with the grab request; the split request carries just the JID and `rid`.
     */
    @Extra
    int sendRecordId;

    @ViewById
    ImageView unpack_who;
    @ViewById
    TextView unpack_name;
    @ViewById
    ImageView unpack_type;
    @ViewById
    TextView unpack_greeting;

    @ViewById
    View unpack_main_layout;
    @ViewById
    View unpack_layout;
    @ViewById
    View pack_layout;
    @ViewById
    View overdue_layout;

    @ViewById
    ImageView pack_who;
    @ViewById
    TextView pack_name;
    @ViewById
    TextView pack_message;

    @ViewById
    ImageView overdue_who;
    @ViewById
    TextView overdue_name;

    /**
     * Assigned in `afterViews` before any request starts; `handleSplitRedEnvelope` needs both to
     * send its notification.
     */
    RyChat chat;
    RyJidProperty property;

    @AfterViews
    void afterViews() {
        chat = xmppBean.provideChat();
        property = xmppBean.provideJidProperty();
        // `setOnClickListener` makes a view clickable even with a null listener, so taps inside a
        // panel are consumed and do not reach `unpack_main_layout`, whose click closes the screen.
        unpack_layout.setOnClickListener(null);
        pack_layout.setOnClickListener(null);
        overdue_layout.setOnClickListener(null);
        handleRobRedEnvelope();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps a loading indicator started by a running request from staying up after the screen
        // leaves the foreground.
        dialogBean.hideLoading();
    }

    /**
     * `unpack_main_layout` is the backdrop behind the panels, so a tap outside a panel also
     * closes. Passing 0, 0 drops the exit animation.
     */
    @Click({R.id.unpack_close, R.id.pack_close, R.id.overdue_close, R.id.unpack_main_layout})
    void clickClose() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    @Click(R.id.unpack_sticker)
    void clickSticker() {
        handleSplitRedEnvelope();
    }

    @Click({R.id.pack_check_detail, R.id.overdue_check_detail})
    void clickRead() {
        // Finishing after the start removes this screen from the back stack, so back returns past
        // it.
        ShowActivity_.intent(this).rid(rid).start();
        this.finish();
    }

    /**
     * Shows the loading indicator for the whole call. A null result or any exception shows a
     * failure toast and finishes. `hideLoading` runs on every path because it follows the
     * try/catch.
     */
    @Background
    void handleRobRedEnvelope() {
        dialogBean.showLoading(this);
        try {
            RobRedEnvelopeRequest request = new RobRedEnvelopeRequest();
            request.setJid(application.getJid());
            // Ids are sent as decimal strings, e.g. `rid` 25 becomes "25".
            request.setRid(rid + "");
            request.setSendRecordId(sendRecordId + "");
            LMBase result = lmBean.robRedEnvelope(request);
            if (result != null) {
                // `refreshView` is a `@UiThread` method, so this call hands the code to the main
                // thread instead of touching views here.
                refreshView(result.getCode());
            } else {
                applicationBean.showToast("抢红包失败");
                this.finish();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast("抢红包失败");
            this.finish();
        }
        dialogBean.hideLoading();
    }

    /**
     * Split request sent when the user opens the envelope, or automatically when `auto` is set.
     * Its code goes through the same `refreshView` dispatch as the grab.
     */
    @Background
    void handleSplitRedEnvelope() {
        dialogBean.showLoading(this);
        try {
            SplitRedEnvelopeRequest request = new SplitRedEnvelopeRequest();
            request.setJid(application.getJid());
            request.setRid(rid + "");
            LMSplitRedEnvelopeInfo result = lmBean.splitRedEnvelope(request);
            if (result != null) {
                refreshView(result.getCode());
                // For code 14, `refreshView` has already queued `clickRead`. This branch also
                // tells the chat partner about the split, with every value carried as a string
                // property.
                if(result.getCode() == 14) {
                    LMSplitRedEnvelopeInfo.Data info = result.getData();
                    Map<String, String> properties = new HashMap<String, String>();
                    properties.put("actionType", "4");
                    properties.put("rid", info.getRid() + "");
                    properties.put("sendRecordId", info.getSendRecordId() + "");
                    properties.put("sendJid", info.getJid());
                    properties.put("receivedJid", application.getJid());
                    properties.put("splitQuantity", info.getSplitQuantity() + "");
                    properties.put("quantity", info.getQuantity() + "");
                    try {
                        List<RyChat.RichObject> messages = new ArrayList<RyChat.RichObject>();
                        // The visible body is a single space; the data travels only in
                        // `properties`.
                        messages.add(new RyChat.RichText(" "));
                        // A `contact` JID gets a one-to-one message; any other type is sent as a
                        // group message.
                        if (property.getType(fromJid) == RyJidProperty.Type.contact) {
                            chat.chat(fromJid, messages, false, properties);
                        } else {
                            chat.groupChat(fromJid, messages, properties);
                        }
                        this.finish();
                    } catch (RyXMPPException e) {
                        // A failed send is only printed, and this method then skips its own
                        // `finish` call.
                        e.printStackTrace();
                    }
                }
            } else {
                this.finish();
            }
        } catch (Exception e) {
            // Unlike the grab path, a failure here only logs, with no toast and no finish.
            FxLog.e(e.getMessage());
        }
        dialogBean.hideLoading();
    }

    @UiThread
    void refreshView(int code) {
        switch(code) {
            case 14:
            case 15:
                clickRead();
                break;
            case 11:
            case 12:
                // The automatic split returns through `refreshView` with its own code, so this
                // panel is never shown when `auto` is true.
                if(auto) {
                    handleSplitRedEnvelope();
                } else {
                    // Each panel branch dims the backdrop and makes exactly one of the three
                    // panels visible.
                    unpack_main_layout.setBackgroundResource(com.branoro.core.R.color.black_transparent);
                    unpack_layout.setVisibility(View.VISIBLE);
                    pack_layout.setVisibility(View.GONE);
                    overdue_layout.setVisibility(View.GONE);

                    applicationBean.loadHeadImage(unpack_who, jid, true);
                    // `lm_come_from` is a format string filled with the sender's nickname from the
                    // JID property service.
                    unpack_name.setText(String.format(getString(R.string.lm_come_from),
                            xmppBean.provideJidProperty().getNickName(jid)));
                    unpack_type.setVisibility(type == LMType.Lucky ? View.VISIBLE : View.GONE);
                    unpack_greeting.setText(message);
                }
                break;
            case 17:
                unpack_main_layout.setBackgroundResource(com.branoro.core.R.color.black_transparent);
                unpack_layout.setVisibility(View.GONE);
                pack_layout.setVisibility(View.GONE);
                overdue_layout.setVisibility(View.VISIBLE);

                applicationBean.loadHeadImage(overdue_who, jid, true);
                overdue_name.setText(String.format(getString(R.string.lm_come_from),
                        xmppBean.provideJidProperty().getNickName(jid)));
                break;
            case 10:
            case 13:
            case 16:
            case 40001:
                // `Direct` envelopes skip the pack panel for these codes and go straight to the
                // detail view.
                if(type == LMType.Direct) {
                    clickRead();
                } else {
                    unpack_main_layout.setBackgroundResource(com.branoro.core.R.color.black_transparent);
                    unpack_layout.setVisibility(View.GONE);
                    pack_layout.setVisibility(View.VISIBLE);
                    overdue_layout.setVisibility(View.GONE);

                    applicationBean.loadHeadImage(pack_who, jid, true);
                    pack_name.setText(xmppBean.provideJidProperty().getNickName(jid));
                    // The status text comes from `lmRestHandlerBean.getStatusMsg(code)`, so each
                    // of codes 10, 13, 16 and 40001 can show its own message.
                    pack_message.setText(lmRestHandlerBean.getStatusMsg(code));
                }
                break;
            default:
                // Any code not listed above ends in the detail view.
                clickRead();
                break;
        }
    }
}
