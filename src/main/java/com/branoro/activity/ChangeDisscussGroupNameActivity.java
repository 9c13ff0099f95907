/*
 * Renames a discussion or a group identified by the jid extra, choosing the title and the rename
 * path from property.getType(jid). A discussion rename changes the subject on a background thread
 * and waits for a subject-changed event for the same jid, which shows success and closes the
 * screen. A counter of characters left out of 30 follows the edit text.
 */
package com.branoro.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_group_name_change)
@OptionsMenu(com.branoro.core.R.menu.finish_right)
public class ChangeDisscussGroupNameActivity extends MdBaseActivity {

	@Extra
	String jid;
	@ViewById
	EmojiconEditText group_name;
	@ViewById
	TextView word_number;
	@Bean
	ApplicationBean applicationBean;

	@AfterViews
	void afterViews() {
		if (property.getType(jid) == RyJidProperty.Type.discuss)
			getCustomActionBar().setTitle(getString(com.branoro.core.R.string.change_discussion_subject));
		else
			getCustomActionBar().setTitle(getString(com.branoro.core.R.string.change_group_name));
		getCustomActionBar().showBottomLine(true);
		String name = property.getNickName(jid);
		group_name.setText(name);
		group_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows 30 minus the current length; for example 12 characters show 18.
				word_number.setText(String.valueOf(30 - s.length()));
			}
		});

		int len = group_name.getText().length();
		// Puts the cursor after the pre-filled name; the counter is set by hand because setText
		// ran before the watcher was attached.
		group_name.setSelection(len);
		word_number.setText(String.valueOf(30 - len));
	}

	@OptionsItem(R.id.menu_finish)
	void finishModify() {
		if (property.getType(jid) == RyJidProperty.Type.discuss)
			modifyDiscussionName();
		else
			modifyGroupName();
	}

	@Background
	void modifyGroupName() {
		groupChatManager.getGroupChat(jid);
		applicationBean.showToast("please waiting...");
	}

	@Background
	void modifyDiscussionName() {
		try {
			RyDiscussion discussion = discussionManager.getDiscussion(jid);
			// A null discussion means no change, no toast and the screen stays open; an exception
			// shows the failure toast instead.
			if (discussion != null)
				discussion.changeSubject(group_name.getText().toString());
		} catch (Exception e) {
			applicationBean.showToast(com.branoro.core.R.string.modify_fail);
		}
	}

	public void onEventMainThread(RyDiscussion.RyEventXMPPDiscussionSubjectChanged event) {
		// Subject changes for other jids are ignored, so only this discussion's change closes the
		// screen.
		if (XMPPUtils.sameJid(jid, event.getJid(), false)) {
			applicationBean.showToast(com.branoro.core.R.string.modify_success);
			finish();
		}
	}
}
