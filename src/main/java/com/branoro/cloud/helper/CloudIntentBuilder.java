/*
 * Builds implicit Intents that open the home screen or the file browser for a group. Each action
 * string is the inherited INTENT_ACTION_MIDEA prefix with a screen name appended. Each builder
 * fills a fixed set of extras under keys such as "select_part", "current_name" and "current_gid".
 * The two home builders differ in select_part (2 or 1) and in whether a jid is added. The two
 * file-browser builders always set "is_from_group" to true, and the second also carries a folder
 * id.
 */
package com.branoro.cloud.helper;

import android.content.Intent;

import com.branoro.common.constans.IntentConstants;

public class CloudIntentBuilder extends IntentConstants{

    protected static final String INTENT_ACTION_HomeActivity = INTENT_ACTION_MIDEA + "HomeActivity";

    /**
     * Opens the home screen with select_part 2 and the given jid, with folder and parent ids both
     * fixed at 0.
     */
    public static Intent buildCloudMain2(String groupName, long gid, String jid) {
        Intent intent = new Intent(INTENT_ACTION_HomeActivity);
        intent.putExtra("select_part",2);
        intent.putExtra("current_name", groupName);
        intent.putExtra("current_gid", gid);
        intent.putExtra("current_fid", 0L);
        intent.putExtra("current_parent", 0L);
        intent.putExtra("current_jid", jid);
        return intent;

    }

    /**
     * Same as buildCloudMain2, but select_part is 1 and no "current_jid" extra is added.
     */
    public static Intent buildCloudMain(String groupName, long gid) {
        Intent intent = new Intent(INTENT_ACTION_HomeActivity);
        intent.putExtra("select_part",1);
        intent.putExtra("current_name", groupName);
        intent.putExtra("current_gid", gid);
        intent.putExtra("current_fid", 0L);
        intent.putExtra("current_parent", 0L);
        return intent;

    }

    protected static final String INTENT_ACTION_FileBrowserActivity = INTENT_ACTION_MIDEA + "FileBrowserActivity";

    /**
     * Carries no "current_fid" or "current_parent" extra, unlike the home builders.
     */
    public static Intent buildCloudFileBrowserActivity(String groupName, long gid, String jid) {
        Intent intent = new Intent(INTENT_ACTION_FileBrowserActivity);
        intent.putExtra("select_part",2);
        intent.putExtra("current_name", groupName);
        intent.putExtra("current_gid", gid);
        intent.putExtra("current_jid", jid);
        intent.putExtra("is_from_group",true);
        return intent;

    }

    /**
     * Adds the caller's fid as "current_fid"; every other extra matches
     * buildCloudFileBrowserActivity.
     */
    public static Intent buildCloudFileBrowserActivity2(String groupName, long gid, String jid,long fid) {
        Intent intent = new Intent(INTENT_ACTION_FileBrowserActivity);
        intent.putExtra("select_part",2);
        intent.putExtra("current_name", groupName);
        intent.putExtra("current_gid", gid);
        intent.putExtra("current_jid", jid);
        intent.putExtra("current_fid", fid);
        intent.putExtra("is_from_group",true);
        return intent;

    }
}
