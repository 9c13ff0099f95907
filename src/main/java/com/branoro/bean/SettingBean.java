/*
 * Reads and writes the current user's settings, each through one fixed key of the shared
 * configuration. The configuration is taken from RyConfigBean once, after injection, so no getter
 * or setter may be called earlier. Writes of booleans, strings and the no-disturb set all check
 * that the configuration has a user jid first; reads are not checked. The anti-harassment check
 * used when a message arrives is the same as the settings switch.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.branoro.common.constans.PreferencesConstants;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import java.util.Set;

/**
 * The current user's settings: screen lock pattern, message notification switches and the jids
 * whose messages do not disturb. Values live in the user's part of the configuration; writes are
 * dropped while no user is set.
 */
@EBean(scope = EBean.Scope.Singleton)
public class SettingBean extends BaseBean {

    @Bean
    RyConfigBean configBean;

    /**
     * Taken once in afterInject and shared by every getter and setter.
     */
    protected RyConfiguration mRyConfiguration;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        mRyConfiguration = configBean.getConfiguration();
    }

    protected void save(String key, boolean val) {
        // With an empty user jid the value is silently dropped, so a setting changed before login
        // is lost.
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            mRyConfiguration.edit().putBoolean(key, val).apply();
        }
    }

    private void save(String key, String val) {
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            mRyConfiguration.edit().putString(key, val).apply();
        }
    }

    /**
     * Reads go straight to the configuration with no user check, so before login they return
     * whatever it gives for an unset key.
     */
    public boolean isLockPatternEnable() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_LOCK_PATTERN_ENABLE);
    }

    public void setLockPatternEnable(boolean enable) {
        save(PreferencesConstants.USER_LOCK_PATTERN_ENABLE, enable);
    }

    public boolean isLockPatternSet() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_LOCK_PATTERN_IS_SET);
    }

    public void setLockPatternSet(boolean set) {
        save(PreferencesConstants.USER_LOCK_PATTERN_IS_SET, set);
    }

    public String getLockPattern() {
        return mRyConfiguration.getString(PreferencesConstants.USER_LOCK_PATTERN);
    }

    public void setLockPattern(String pattern) {
        save(PreferencesConstants.USER_LOCK_PATTERN, pattern);
    }

    public boolean isSkipLockPattern() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_LOCK_PATTERN_SKIP);
    }

    public void setSkipLockPattern(boolean skip) {
        save(PreferencesConstants.USER_LOCK_PATTERN_SKIP, skip);
    }

    public void setVerifyPwdPattern(boolean verify) {
        save(PreferencesConstants.USER_VERIFY_PWD_PATTERN, verify);
    }

    public boolean isNotifyMessageEnable() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_REMINDER_ACCEPT_MSG);
    }

    public void setMessageNotify(boolean enable) {
        save(PreferencesConstants.USER_REMINDER_ACCEPT_MSG, enable);
    }

    public boolean isMessageShowContentEnable() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_REMINDER_SHOW_MESSAGE_CONTENT);
    }

    public void setMessageShowContent(boolean enable) {
        save(PreferencesConstants.USER_REMINDER_SHOW_MESSAGE_CONTENT, enable);
    }

    /**
     * The anti-harassment switch as the settings screen shows it.
     */
    public boolean isOpenMessageAntiHarassment() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_REMINDER_HARASS_TIME);
    }

    /**
     * Whether anti-harassment silences ring and vibration now: while the switch is on.
     */
    public boolean isMessageAntiHarassmentEnable() {
        // No time window is involved: the silence lasts as long as the switch is on.
        return isOpenMessageAntiHarassment();
    }

    public void setMessageAntiHarassment(boolean enable) {
        save(PreferencesConstants.USER_REMINDER_HARASS_TIME, enable);
    }

    public boolean isMessageVoiceEnable() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_REMINDER_VOICE_TIP);
    }

    public void setMessageVoice(boolean enable) {
        save(PreferencesConstants.USER_REMINDER_VOICE_TIP, enable);
    }

    public boolean isMessageVibrateEnable() {
        return mRyConfiguration.getBoolean(PreferencesConstants.USER_REMINDER_VIBRATE_TIP);
    }

    public void setMessageVibrate(boolean enable) {
        save(PreferencesConstants.USER_REMINDER_VIBRATE_TIP, enable);
    }

    /**
     * The jids (chats, groups, service numbers) whose messages do not ring or vibrate.
     */
    public Set<String> getDisturbSet() {
        // isDisturb, addDistuibSet and removeDistuibSet all go through this set.
        return mRyConfiguration.getStringSet(PreferencesConstants.USER_NO_DISTURB_LIST);
    }

    public boolean isDisturb(String jid) {
        return getDisturbSet().contains(jid);
    }

    public void addDistuibSet(String jid) {
        Set<String> set = getDisturbSet();
        // add returns false for a jid already present, so a duplicate causes no write.
        if (set.add(jid) && !TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            mRyConfiguration.edit().putStringSet(PreferencesConstants.USER_NO_DISTURB_LIST, set).apply();
        }
    }

    public void removeDistuibSet(String jid) {
        Set<String> set = getDisturbSet();
        // Removing a jid that is not in the set writes nothing.
        if (set.remove(jid) && !TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            mRyConfiguration.edit().putStringSet(PreferencesConstants.USER_NO_DISTURB_LIST, set).apply();
        }
    }
}
