/*
 * Lets the user edit the status text of their own presence, shown here as a signature. The field
 * starts with the current status, and a counter shows 30 minus the text length. The send menu item
 * pushes non-empty text through presenceManager.changePresence on a background thread, then
 * finishes on the UI thread. A failure is only logged, and the screen stays open.
 */
package com.branoro.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@OptionsMenu(R.menu.send)
@EActivity(R.layout.activity_signature)
public class SignatureActivity extends MdBaseActivity {
    @ViewById
    EmojiconEditText input;
    @ViewById
    TextView word_number;
    @StringRes
    String signature;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(signature);
        getCustomActionBar().showBottomLine(true);
        RyPresence presence = presenceManager.getPresence(connection.getJid());
        if(presence != null ){
            input.setText(presence.getStatus());
        }
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 30; e.g. 12 characters show 18. The counter is not clamped
                // here, so text longer than 30 shows a negative number.
                word_number.setText(String.valueOf(30 - s.length()));
            }
        });
        // Set here by hand because the watcher was added after setText and so missed the prefilled
        // status.
        int len = input.getText().length();
        word_number.setText(String.valueOf(30 - len));

        // Puts the cursor after the prefilled text.
        input.setSelection(len);
    }

    @OptionsItem(R.id.action_send)
    void send() {
        String msg = input.getEditableText().toString();
        // Empty input does nothing, so this screen cannot clear the current status.
        if (!TextUtils.isEmpty(msg)) {
            this.updateSignature(msg);
        }
    }
    
    @Background
    void updateSignature(String signatureText) {
    	try {
            presenceManager.changePresence(null, signatureText);
            // Reached only when changePresence returns without throwing. handleSignature moves to
            // the UI thread to finish.
            handleSignature();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }
    
    @UiThread
    void handleSignature() {
    	finish();
    }
}
