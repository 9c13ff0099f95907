/*
 * Turns a fastjson JSONObject into an SFileInfo by reading one key per field and copying it only
 * when it passes a check. The keys are the constant names of the nested enum, so the JSON must use
 * exactly those spellings. Each number field is set only when its value, read as a string, is
 * non-empty and made only of digits. Otherwise the field keeps its SFileInfo default. The name is
 * copied whenever its key is present.
 */
package com.branoro.cloud.client;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.model.SFileInfo;

public class DrasalioFilePaserHelper {
    public static SFileInfo parserFileInfoResult(JSONObject map) {
        SFileInfo result = new SFileInfo();
        // The value is converted with toString(), so a JSON number and a quoted digit string both
        // pass. For {"fid":"123"} fid becomes 123, while "-5", "1.5" or "" leave fid untouched
        // because isDigitsOnly rejects any non-digit character.
        if (map.get(filed.fid.description) != null && !TextUtils.isEmpty(map.get(filed.fid.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.fid.description).toString())) {
            // A digit-only string longer than the range of long makes Long.valueOf throw
            // NumberFormatException, which ends the whole parse.
            result.fid = Long.valueOf(map.get(filed.fid.description).toString());
        }
        if (map.get(filed.fsid.description) != null&& !TextUtils.isEmpty(map.get(filed.fsid.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.fsid.description).toString())) {
            result.fsid = Long.valueOf(map.get(filed.fsid.description).toString());
        }
        if (map.get(filed.gid.description) != null&& !TextUtils.isEmpty(map.get(filed.gid.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.gid.description).toString())) {
            result.gid = Long.valueOf(map.get(filed.gid.description).toString());
        }
        if (map.get(filed.parent.description) != null&& !TextUtils.isEmpty(map.get(filed.parent.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.parent.description).toString())) {
            result.parent = Long.valueOf(map.get(filed.parent.description).toString());
        }
        if (map.get(filed.attr.description) != null && !TextUtils.isEmpty(map.get(filed.attr.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.attr.description).toString())) {
            // attr, creator and right are parsed with Integer.valueOf, so a digit string above the
            // int range throws here even though it passed the digit check.
            result.attr = Integer.valueOf(map.get(filed.attr.description).toString());
        }
        // The JSON key is "c_ctime" but the value is stored in the ctime field; c_mtime below maps
        // to mtime in the same way.
        if (map.get(filed.c_ctime.description) != null && !TextUtils.isEmpty(map.get(filed.c_ctime.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.c_ctime.description).toString())) {
            result.ctime = Long.valueOf(map.get(filed.c_ctime.description).toString());
        }
        if (map.get(filed.c_mtime.description) != null&& !TextUtils.isEmpty(map.get(filed.c_mtime.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.c_mtime.description).toString())) {
            result.mtime = Long.valueOf(map.get(filed.c_mtime.description).toString());
        }
        if (map.get(filed.creator.description) != null && !TextUtils.isEmpty(map.get(filed.creator.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.creator.description).toString())) {
            result.creator = Integer.valueOf(map.get(filed.creator.description).toString());
        }
        if (map.get(filed.right.description) != null && !TextUtils.isEmpty(map.get(filed.right.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.right.description).toString())) {
            result.right = Integer.valueOf(map.get(filed.right.description).toString());
        }
        // Unlike the numeric fields, any non-null value is accepted, so an empty string or a
        // non-string JSON value is stored as its toString() text.
        if (map.get(filed.name.description) != null) {
            result.name =  map.get(filed.name.description).toString();
        }
        if (map.get(filed.size.description) != null && !TextUtils.isEmpty(map.get(filed.size.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.size.description).toString())) {
            result.size =  Long.valueOf(map.get(filed.size.description).toString());
        }
        if (map.get(filed.version.description) != null && !TextUtils.isEmpty(map.get(filed.version.description).toString()) && TextUtils.isDigitsOnly(map.get(filed.version.description).toString())) {
            result.version = Long.valueOf(map.get(filed.version.description).toString());
        }
        return result;
    }

    /**
     * Each constant's name is the JSON key; reordering constants is harmless, but renaming one
     * changes the key that is read.
     */
    enum filed {
        fid, gid, fsid, parent, name, c_ctime, c_mtime, attr, size, right, version, creator;
        public String description;

        /**
         * The enum does not override toString(), so description equals the constant's declared
         * name, for example "c_ctime".
         */
        private filed() {
            this.description = toString();
        }
    }
}
