/*
 * Decides whether an unlock screen is needed and, if so, launches the gesture, face or voice
 * verification activity selected by the type stored in TelbevoSettingBean. It returns false when
 * isUnLock already lets the filter pass, and otherwise true. A type outside 0 to 2, such as -1
 * when no user jid is set, starts nothing but still returns true.
 */
package com.branoro.bean;

import android.content.Intent;

import com.branoro.helper.IntentBuilder;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TelbevoPatternBean extends PatternBean {
    @Bean
    TelbevoSettingBean telbevoSettingBean;

    @Override
    public boolean checkAndStartUnlockActivity(Filter filter) {
        if (isUnLock(filter)) {
            return false;
        } else {
            // 0: gesture pattern, 1: face, 2: voice
            int type = telbevoSettingBean.getLockPatternType();
            if (type == 0) {
                // NEW_TASK is required because context need not be an Activity. CLEAR_TOP brings
                // back an existing unlock screen instead of stacking another one.
                context.startActivity(IntentBuilder.buildUnlock().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (type == 1) {
                context.startActivity(IntentBuilder.buildFaceVerify().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (type == 2) {
                context.startActivity(IntentBuilder.buildVoiceVerify().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            return true;
        }
    }
}
