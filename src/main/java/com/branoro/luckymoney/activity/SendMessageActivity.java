/*
 * Collects a blessing message and returns it to the caller as the "message" extra with RESULT_OK.
 * Empty input is silently ignored, and input over 30 characters shows a toast and keeps the screen
 * open. The back button closes the screen without setting a result.
 */
package com.branoro.luckymoney.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.rockerhieu.emojicon.EmojiconEditText;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 添加祝福语
 */
@EActivity(R.layout.activity_lm_send_message)
public class SendMessageActivity extends FragmentActivity {

    @ViewById
    EmojiconEditText message_content;

    @Bean
    ConnectApplicationBean applicationBean;

    @Click(R.id.message_send)
    void clickSend(){
        // Trimmed first, so whitespace-only input counts as empty, and the 30-character limit is
        // checked on the trimmed text.
        String message = message_content.getText().toString().trim();
        if(TextUtils.isEmpty(message)){
            return;
        }else if(message.length() > 30){
            applicationBean.showToast(getString(R.string.lm_error_maxstr30));
            return;
        }else{
            setResult(RESULT_OK, new Intent().putExtra("message", message));
        }

        // Reuses the back handler so the screen closes without animation once the result has been
        // set.
        clickMessage();
    }

    @Click(R.id.lm_create_button_back)
    void clickMessage(){
        // When reached by the back button, no result was set, so the caller receives Android's
        // default RESULT_CANCELED.
        finish();
        overridePendingTransition(0, 0);
    }
}
