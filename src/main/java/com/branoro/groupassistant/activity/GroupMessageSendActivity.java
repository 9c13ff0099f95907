/*
 * Composes one message and sends it to the recipients passed in jids. It shows their nicknames, an
 * emoji panel and a send button that is visible only while the input has text. A send first checks
 * the connection and the length limits. It then records the message on the server in the
 * background, and only after a code-1 reply does it send one chat to each recipient, clear the
 * input, post GroupAssistantEvent and close. It opens the history screen first when it wasn't
 * started from there.
 */
package com.branoro.groupassistant.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FragmentUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.rest.GroupAssistantRestClient;
import com.branoro.rest.result.RecordMsgResult;
import com.branoro.tool.RemindHandler;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SuppressWarnings("unused")
@EActivity(R.layout.activity_group_message_send)
public class GroupMessageSendActivity extends MdBaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener
,EmojiconsFragment.OnEmojiconBackspaceClickedListener{
	private final static int MAX_TIME_RECORD = (61 - 2) * 1000;
	/**
	 * Limits checked by isWithinLimits; the emoji limit counts DynamicDrawableSpan objects in the
	 * input.
	 */
	private final static int WORD_COUNT_MAX = 500;
    private final static int EMOJI_COUNT_MAX = 20;
    
    @App
    ConnectApplication application;
    
    @Bean
    ConnectApplicationBean applicationBean;
    
    @ViewById(R.id.edit_input_text)
    EmojiconEditText editInputText;
    
    @ViewById(R.id.emojicons)
    View emojicons;
    
    @ViewById(R.id.button_send)
    View buttonSend;
    
    @StringRes(com.branoro.core.R.string.tip_chat_word_too_long)
    String tipChatWordToolong;
    
    @StringRes(com.branoro.core.R.string.tip_emoji_too_long)
    String tipEmojiToolong;
    
    @ViewById(R.id.tv_names)
    TextView namesText;
    
    @Bean
    RyXMPPBean xmppBean;
    
    RyJidProperty property;
    
    private EmojiconsFragment emojiconsFragment;
    
    @Extra
	ArrayList<String> jids;
    
    @Extra
    boolean isFromHistory;
    
    /**
     * Time of the last accepted send, written by the background sendText; starting at 0 lets the
     * first send pass the 500 ms check.
     */
    long lastChatTime = 0;
	
	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle("选择收信人");
		// property must be set here before any nickname lookup, in this method or in recordMsg.
		property = xmppBean.provideJidProperty();
		new Intent();
		emojiconsFragment = new EmojiconsFragment();
		FragmentUtil.replaceFragment(getSupportFragmentManager(), emojiconsFragment, R.id.emojicons);
		String jid_nikeName = "";
		// Joins nicknames with commas and no trailing separator, for example three recipients give
		// "A,B,C"; a null jids list leaves the label empty.
		if (jids != null) {
			for (int i = 0; i < jids.size(); i++) {
				String jid = jids.get(i);
				if (i == jids.size() - 1) {
					jid_nikeName = jid_nikeName + property.getNickName(jid);
				}else{
					jid_nikeName = jid_nikeName + property.getNickName(jid) + ",";
				}
			}
		}
        namesText.setText(jid_nikeName);
	}
	
	@Click(R.id.button_face)
	void clickButtonFace() {
		setListViewBottom(true);
		// Toggles the panel: if it is showing, hide it and toggle the soft keyboard; otherwise
		// hide the keyboard and show the panel through the delayed showEmojiView.
		if (emojicons.getVisibility() == View.VISIBLE) {
			emojicons.setVisibility(View.GONE);
			SystemUtil.toggleSoftInput(this);
		} else {
			showEmojiView();
			SystemUtil.hideSoftInput(this);
		}
	}
	
	/**
	 * The 200 ms delay makes the panel appear after hideSoftInput in clickButtonFace has already
	 * run.
	 */
	@UiThread(delay = 200)
	void showEmojiView() {
		emojicons.setVisibility(View.VISIBLE);

	}
	
	@Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editInputText, emojicon);
    }
	
	@FocusChange(R.id.edit_input_text)
	void focusChangedOnEditText(View v, boolean hasFocus) {
		// The send button is visible only while the input holds text; the text-change handler
		// below applies the same rule.
		if (!TextUtils.isEmpty(editInputText.getText())) {
			buttonSend.setVisibility(View.VISIBLE);
		} else {
			buttonSend.setVisibility(View.GONE);
		}
	}
	
	@AfterTextChange(R.id.edit_input_text)
	void textChangeInputText(Editable s, TextView hello) {
		if (!TextUtils.isEmpty(editInputText.getText())) {
			buttonSend.setVisibility(View.VISIBLE);
		} else {
			buttonSend.setVisibility(View.GONE);
		}
	}
	
	@Click(R.id.button_send)
	void clickSend() {
		// Refuses to send while offline, before any limit check or server call.
		if (!connection.isConnected()) {
            applicationBean.showToast(getString(com.branoro.core.R.string.chat_activity_offline_tip));
            return;
        }
		if (!isWithinLimits()) {
			return;
		}
		// Nothing is delivered here; the chats go out only after the server has recorded the
		// message.
		recordMsg();
	}
	
	/**
	 * Each emoji is a DynamicDrawableSpan, so a count above 20 rejects the whole message. The
	 * length limit applies to each text segment between reminder spans, not to the full input.
	 */
	private boolean isWithinLimits() {
		Editable editText = editInputText.getText();
		if (editText.getSpans(0, editText.length(), DynamicDrawableSpan.class).length > EMOJI_COUNT_MAX) {
			applicationBean.showToast(String.format(tipEmojiToolong, EMOJI_COUNT_MAX));
			return false;
		}
		// Each segment is checked on its own, so 300 characters, a reminder and another 300
		// characters pass even though the whole text is 600 characters.
		for (RyChat.RichObject richObject : getInputBody()) {
			if (richObject instanceof RyChat.RichText
					&& ((RyChat.RichText) richObject).getText().length() > WORD_COUNT_MAX) {
				applicationBean.showToast(String.format(tipChatWordToolong, WORD_COUNT_MAX));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs only after the server has recorded the message, whose limits clickSend checked. It
	 * sends one chat per recipient, then clears the input.
	 */
	private void collectToSend() {
		// getInputBody reads the live input, so the body must be built before setText clears it.
		sendText(getInputBody());
		editInputText.setText("");
	}
	
	/**
	 * Requires a non-null jids list. The recipient fields are joined in the same order, so jids
	 * [a, b] give rJids "a,b" and rNames with the two nicknames in that order.
	 */
	@Background void recordMsg() {
		GroupAssistantRestClient rest = application.getAssistantRestClient();
		MultiValueMap<String, String> formfields = new LinkedMultiValueMap<String, String>();
		String sJid = null;
		String sName = null;
		String rJids = null;
		String rNames = null;
		String jid;
		String name;
		String msg ;
		sJid = application.getJid();
		sName = property.getNickName(sJid);
		rJids = "";
		rNames = "";
		for (int i = 0; i < jids.size(); i++) {
			jid = jids.get(i);
			name = property.getNickName(jid);
			if (i == jids.size() - 1) {
				rJids = rJids + jid;
				rNames = rNames + name;
			}else {
				rJids = rJids + jid + ",";
				rNames = rNames + name + ",";
			}
		}
		// toString keeps only the characters, so reminder and emoji spans reach the server as
		// their plain text.
		msg = editInputText.getText().toString();
		formfields.add("sJid", sJid);
		formfields.add("sName", sName);
		formfields.add("rJids", rJids);
		formfields.add("rNames", rNames);
		formfields.add("msg", msg);
		RecordMsgResult result = rest.recordMsg(formfields);
		refreshRecordMsg(result);
	}
	
	 @UiThread(propagation = UiThread.Propagation.REUSE) 
	void  refreshRecordMsg(RecordMsgResult result) {
		 // Code 1 counts as success, the same convention the history list uses.
		 if (result != null && result.getCode() == 1) {
			 collectToSend();
			 // When started from the history screen, that screen already exists and reloads on the
			 // event posted below; otherwise a new history screen is opened.
			 if (!isFromHistory) {
				 GroupMessageHistoryActivity_.intent(this).start();
			}
			 // The history screen reloads page 1 on this event, and the empty-state screen closes.
			 EventBus.getDefault().post(new ConnectEvent.GroupAssistantEvent());
			 finish();
		}else{
			applicationBean.showToast("发送失败");
		}
	}
	 
		/**
		 * Normal sends go through the 500 ms throttle.
		 */
		void sendText(Collection<RyChat.RichObject> richObjects) {
			sendText(richObjects, true);
		}
	    // 通过异步发送
	    @Background
	    void sendText(Collection<RyChat.RichObject> richObjects, boolean isCheckTime) {
	        // Checks the connection again, since it can drop between recording and sending.
	        if (!connection.isConnected()) {
	            applicationBean.showToast(getString(com.branoro.core.R.string.chat_activity_offline_tip));
	            return;
	        }
	        // reject sends less than 500 ms apart
	        long currentTime=System.currentTimeMillis();
	        // For example, with a send accepted at 1000 ms, another at 1300 ms is rejected (300 <
	        // 500); rejected sends leave lastChatTime unchanged.
	        if(isCheckTime&&currentTime-lastChatTime<500){
	            applicationBean.showToast(com.branoro.core.R.string.tip_chat_too_fast);
	            return;
	        }
	        // Recorded before any chat goes out, so even a send in which every chat fails still
	        // counts for the throttle.
	        lastChatTime=currentTime;
	        try {
	        	Map<String, String> extras = new HashMap<String, String>();
				// Every chat carries groupSend=1 in its extras, marking it as part of a group
				// send.
				extras.put("groupSend", "1");
	        	for (String jid : jids) {
	        		// The inner catch logs and continues, so one failing recipient does not stop
	        		// delivery to the rest.
	        		try {
	        			// The same rich-object list is sent to each recipient in turn.
	        			chat.chat(getBareJid(jid), richObjects, false, extras);
	        		} catch (Exception e) {
	        			FxLog.e(e.getMessage());
	        		}
	        	}
	        } catch (Exception e) {
	            FxLog.e(e.getMessage());
	        }

	    }
	    
	    void setListViewBottom(boolean mImmediate) {
	        
        }
	    
	    String getBareJid(String jid){
	        return XMPPUtils.parseBareAddress(jid);
	    }
	    /**
	     * 获取信息
	     */
	    Collection<RyChat.RichObject> getInputBody() {
	        // Splits the input at reminder spans into text, reminder, text and so on; "hi @Bob ok"
	        // with one span over "@Bob" gives RichText "hi ", a RichRemind with that span's
	        // nickname and jid, and RichText " ok".
	        Editable editText = editInputText.getText();
	        List<RyChat.RichObject> richObjects = new ArrayList<RyChat.RichObject>();
	        if (editText != null) {
	            RemindHandler.RemindDynamicDrawableSpan[] remindSpans = editText.getSpans(0, editText.length(), RemindHandler.RemindDynamicDrawableSpan.class);
	            // With no reminders the whole input is one RichText; an empty input gives one
	            // empty RichText.
	            if(remindSpans.length==0){
	                richObjects.add(new RyChat.RichText(editText.toString()));
	            }else{
	                int pos=0;
	                // The slicing assumes getSpans returns spans left to right, because pos only
	                // moves forward from each span's end.
	                for(RemindHandler.RemindDynamicDrawableSpan remindSpan : remindSpans){
	                    int start=editText.getSpanStart(remindSpan);
	                    int end=editText.getSpanEnd(remindSpan);
	                    richObjects.add(new RyChat.RichText(editText.subSequence(pos, start).toString()));
	                    richObjects.add(new RyChat.RichRemind(remindSpan.getNickname(), remindSpan.getJid()));
	                    pos=end;
	                }
	                // Text after the last reminder is always added, even when it is empty.
	                richObjects.add(new RyChat.RichText(editText.subSequence(pos, editText.length()).toString()));
	            }
	        } else {
	            // A null Editable still yields one empty RichText, so callers never get an empty
	            // collection.
	            richObjects.add(new RyChat.RichText(""));
	        }
	        return richObjects;
	    }

	    @Override
	    public void onEmojiconBackspaceClicked(View v) {
	        EmojiconsFragment.backspace(editInputText);
	    }
}
