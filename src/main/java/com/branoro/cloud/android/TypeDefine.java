/*
 * Sorts files into five display types by extension and serves per-type tables: display names,
 * preview page names, size limits and extension lists, each indexed by the type number. At class
 * load a static block builds two lookups: extension to type group, and type to type group. Every
 * photo extension belongs to both type 0 and type 1. getType resolves one extension, and getTypes
 * merges the groups of a comma- or slash-separated list.
 */
package com.branoro.cloud.android;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;

public class TypeDefine {

    /**
     * Each type number is the index into TYPE_NAMES, TYPE_PREVIEW_NAMES, TYPE_SIZE_LIMIT and
     * TYPE_EXTS, so those arrays must keep this order.
     */
    public static final int TYPE_PHOTO_SIZE_LIMIT = 1;
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_DOCUMENT = 4;
    // UI展示类型
    private static final String TYPE_NAME_PHOTO = "type_photo";
    private static final String TYPE_NAME_PHOTO_SIZE_LIMIT = "type_photo_limit";
    private static final String TYPE_NAME_AUDIO = "type_audio";
    private static final String TYPE_NAME_VIDEO = "type_video";
    private static final String TYPE_NAME_DOCUMENT = "type_doc";

    private static final String[] TYPE_NAMES = new String[]{TYPE_NAME_PHOTO, TYPE_NAME_PHOTO_SIZE_LIMIT, TYPE_NAME_AUDIO, TYPE_NAME_VIDEO, TYPE_NAME_DOCUMENT};

    // UI展示类型预览页面名称
    private static final String[] TYPE_PREVIEW_NAMES = new String[]{"img_pre", "img_limit_pre", "aud_pre", "mov_pre", "doc_pre"};

    // UI展示类型大小限制
    private static final int[] TYPE_SIZE_LIMIT = new int[]{0, 100 * 1024, 0, 0, 0};
    // 各类型支持的扩展名
    public static final String TYPE_PHOTO_EXT = "png,jpg,bmp,jpeg";

    public static final String TYPE_AUDIO_EXT = "mp3,wma,aac,lpcm,ac3,wav,ra";

    public static final String TYPE_VIDEO_EXT = "wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv";

    public static final String TYPE_DOCUMENT_EXT = "pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf";

    /**
     * Types 0 and 1 share the photo list, so getExts(0) and getExts(1) return the same string.
     */
    private static final String[] TYPE_EXTS = new String[]{TYPE_PHOTO_EXT, TYPE_PHOTO_EXT, TYPE_AUDIO_EXT, TYPE_VIDEO_EXT, TYPE_DOCUMENT_EXT};
    /**
     * Maps a lower-case extension to its group array, and every extension of a group points at the
     * same array object.
     */
    private static final HashMap<String, int[]> TYPE_INDEX = new HashMap<>();
    private static final SparseArray<int[]> TYPE_INDEX_GROUP = new SparseArray<>();

    static {
        // Photo extensions map to {0, 1}, so looking up "jpg" reports both the plain and the
        // size-limited photo type.
        insertTypes(TYPE_PHOTO_EXT, new int[]{0, 1});
        insertTypes(TYPE_AUDIO_EXT, new int[]{2});
        insertTypes(TYPE_VIDEO_EXT, new int[]{3});
        insertTypes(TYPE_DOCUMENT_EXT, new int[]{4});
    }

    private static void insertTypes(String ext, int[] types) {
        // 扩展名统一按小写索引
        String[] extArray = ext.toLowerCase().split(",");
        for (String extension : extArray) {
            // If an extension appeared in two lists, only the group inserted last would be kept
            // for it.
            TYPE_INDEX.put(extension, types);
        }
        for (int type : types) {
            TYPE_INDEX_GROUP.put(type, types);
        }
    }

    private TypeDefine() {
    }

    private static TypeDefine sInstance;

    /**
     * Created on the first call and reused afterwards; it holds no state of its own, because every
     * table is static.
     */
    public static TypeDefine getDefine() {
        if (sInstance == null) {
            sInstance = new TypeDefine();
        }
        return sInstance;
    }

    /**
     * The getters return the static arrays themselves, so writing into a returned array changes it
     * for every caller.
     */
    public String[] getTypeNames() {
        return TYPE_NAMES;
    }

    public String[] getTypePrivewNames() {
        return TYPE_PREVIEW_NAMES;
    }

    public int[] getTypeSizeLimit() {
        return TYPE_SIZE_LIMIT;
    }

    public int getTypeCount() {
        return TYPE_NAMES.length;
    }

    /**
     * Empty, null or unknown extensions give a fresh empty array, never null. A known one returns
     * the stored group; for example "JPG" is lower-cased and yields {0, 1}.
     */
    public int[] getType(String ext) {
        int[] result;
        if (TextUtils.isEmpty(ext)) {
            result = new int[0];
        } else {
            result = TYPE_INDEX.get(ext.toLowerCase());
            if (result == null) {
                result = new int[0];
            }
        }
        return result;
    }

    int[] getTypes(int type) {
        return TYPE_INDEX_GROUP.get(type);
    }

    /**
     * Commas become slashes so both separators split alike. For example, "JPG,mp3/xyz" gives
     * {0,1}, {2} and nothing, merged into three types in HashSet order rather than input order.
     */
    int[] getTypes(String exts) {
        if (TextUtils.isEmpty(exts)) {
            return null;
        }
        exts = exts.replaceAll(",", "/");
        String[] extArray = exts.split("/");
        HashSet<Integer> types = new HashSet<>();
        for (String extension : extArray) {
            int[] type = getType(extension);
            for (int aType : type) {
                types.add(aType);
            }
        }
        int[] result = new int[types.size()];
        int i = 0;
        for (Integer _type : types) {
            result[i++] = _type;
        }
        // Empty input, or input with no known extension, returns null instead of an empty array.
        if (types.size() <= 0) {
            result = null;
        }
        return result;
    }

    /**
     * A negative type, or one of 5 or more, gives null.
     */
    public String getExts(int type) {
        return type >= 0 && type < TYPE_EXTS.length ? TYPE_EXTS[type] : null;
    }

    // 目前只对图片生成缩略图
    public int[] getThumbable() {
        return new int[]{TYPE_PHOTO};
    }
}
