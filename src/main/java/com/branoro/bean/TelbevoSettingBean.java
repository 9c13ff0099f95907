/*
 * Reads and writes per-user settings in the RyConfiguration store inherited from SettingBean: role
 * tags, face and voice training flags, lock type, the chosen-lock flag, username and token. The
 * lock-type, chosen-lock and training getters, and the int save, act only when getUserJid is
 * non-empty; otherwise the getters fall back to -1, 1 or false. The role checks depend on
 * sys_last_login_uid instead.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TelbevoSettingBean extends SettingBean {
    final static private String TAG = "TelbevoSettingBean";

    public boolean isChainRole() {
        boolean isCahin = false;
        // Both role checks require a remembered last login uid before they read user_rolestag. A
        // null or empty uid gives false.
        String jid = mRyConfiguration.getString("sys_last_login_uid");
        if (!TextUtils.isEmpty(jid)) {
            String roleTag = mRyConfiguration.getString("user_rolestag");
            if (!TextUtils.isEmpty(roleTag)) {
                // This is a substring match, so a tag string such as "buyer,supplier" counts as a
                // chain role.
                if (roleTag.contains("supplier")) {
                    isCahin = true;
                }
            }
        }
        return isCahin;
    }

    public boolean hasRoleTags() {
        boolean hasTag = false;
        String jid = mRyConfiguration.getString("sys_last_login_uid");
        if (!TextUtils.isEmpty(jid)) {
            String roleTag = mRyConfiguration.getString("user_rolestag");
            if (!TextUtils.isEmpty(roleTag)) {
                hasTag = true;
            }
        }
        return hasTag;
    }


    private void save(String key, int val) {
        // Without a user jid the write is dropped silently, so nothing is stored before a user is
        // known.
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            RyConfiguration.Editor editor = mRyConfiguration.edit();
            editor.putInt(key, val);
            editor.apply();
        }
    }

    public void setHasFaceTrain(boolean val) {
        save("user_has_face_train", val);
    }

    public void setHasVoiceTrain(boolean val) {
        save("user_has_voice_train", val);
    }

    public void setLockPatternType(int type) {
        save("user_lock_pattern_type", type);
    }


    /**
     * Resets both training flags and stores an empty lock pattern. It leaves the lock type and the
     * chosen-lock flag unchanged.
     */
    public void clearTrainHistory() {
        setHasFaceTrain(false);
        setHasVoiceTrain(false);
        setLockPattern("");
    }

    /**
     * -1 when no user jid is set; otherwise the stored type, read by TelbevoPatternBean as 0
     * gesture, 1 face, 2 voice.
     */
    public int getLockPatternType() {
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            return mRyConfiguration.getInt("user_lock_pattern_type");
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 if a lock has been chosen, 0 if a pattern lock is set and enabled, otherwise 1.
     */
    public int getHasChoosenLock() {
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            FxLog.d("safe", "isLockPatternSet=" + isLockPatternSet());
            FxLog.d("safe", "isLockPatternEnable=" + isLockPatternEnable());
            FxLog.d("safe", "hasChooseLock=" + mRyConfiguration.getBoolean("user_has_choosen_lock"));
            // The chosen-lock flag takes priority over any pattern state. For example, with the
            // flag true and a pattern set and enabled, the result is still -1.
            if (mRyConfiguration.getBoolean("user_has_choosen_lock")) {
                return -1;
            } else {
                // All three conditions must hold. A pattern marked as set and enabled but stored
                // as an empty string still yields 1.
                if (isLockPatternSet() && isLockPatternEnable() && !TextUtils.isEmpty(getLockPattern())) {
                    return 0;
                } else {
                    return 1;
                }
            }
        } else {
            return 1;
        }
    }

    public boolean getHasFaceTrain() {
        // Training flags read as false without a user jid, whatever value was stored earlier.
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            return mRyConfiguration.getBoolean("user_has_face_train");
        } else {
            return false;
        }
    }

    public boolean getHasVoiceTrain() {
        if (!TextUtils.isEmpty(mRyConfiguration.getUserJid())) {
            return mRyConfiguration.getBoolean("user_has_voice_train");
        } else {
            return false;
        }
    }


    public void setChoosenLock(boolean choosed) {
        save("user_has_choosen_lock", choosed);
    }

    /**
     * Null stays null; otherwise surrounding whitespace is trimmed, as in getTelbevoToken.
     */
    public String getUsername() {
        String mUsername = mRyConfiguration.getString("sys_last_login_uid");
        if (mUsername != null) {
            mUsername = mUsername.trim();
        }
        return mUsername;
    }

    public String getTelbevoToken() {
        String mTelbevoToken = mRyConfiguration.getString("telbevo_sdk_token");
        if (mTelbevoToken != null) {
            mTelbevoToken = mTelbevoToken.trim();
        }
        return mTelbevoToken;
    }


}
