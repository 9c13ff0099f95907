/*
 * Groups the int codes and string keys that other classes share: request codes, operation, dialog,
 * file-action and quick-action ids, message and refresh codes, image sizes, and keys for passing
 * values. It holds no state and no methods. Every field is a compile-time constant, so callers get
 * the value inlined and must be recompiled when one changes.
 */
package com.branoro.cloud.android.config;

@SuppressWarnings("WeakerAccess")
public class ComContents {
    /**
     * These request codes are 1001 and 1002. REFRESH_GROUP_DATA below reuses 1001, so it cannot be
     * told apart from MOVE_FILE_REQUEST_CODE by value alone.
     */
    public static final int MOVE_FILE_REQUEST_CODE = 1001;
    public static final int SEARCH_FILE_REQUEST_CODE = 1002;
    /**
     * Operation ids are not consecutive (1–5, 7, 9, 11) and overlap the DLG_* values starting at
     * 1, so each group needs its own comparison.
     */
    public static final int OPERATION_ADD_DIRECT_DOWNLOAD_TASK = 1;
    public static final int OPERATION_ADD_DOWNLOAD_TASK = 2;
    public static final int OPERATION_CANCEL_DIRECT_DOWNLOAD_TASK = 3;
    public static final int OPERATION_CREATE_FOLDER = 4;
    public static final int OPERATION_DELETE = 5;
    public static final int OPERATION_MOVE = 7;
    public static final int OPERATION_SHARE_LINK = 11;
    public static final int OPERATION_RENAME = 9;
    public static final int REFRESH_GROUP_DATA = 1001;
    public static final String EXTRA_FILE_INFO = "extra_file_info";
    public static final String EXTRA_SHARE_INFO = "extra_share_info";
    public static final String EXTRA_CALL_BACK_NAME = "extra_call_back_name";
    public static final String EXTRA_CALL_BACK_TASK_ID = "extra_call_back_task_id";
    public static final String EXTRA_CALL_RENAME = "extra_call_rename";
    public static final String EXTRA_USER_INFO = "extra_user_info";
    public static final String EXTRA_DEFAULT_SET = "extra_defalut_set";
    public static final int DLG_CREATE_NEW_FOLDER = 1;
    public static final int DLG_DELETE = 2;
    public static final int DLG_DOWNLOAD_USER_CHOOSEN = 3;
    public static final int DLG_DOWNLOAD_USER_CONFIRM = 4;
    public static final int DLG_RENAME = 8;
    public static final int DLG_SHARE = 9;
    public static final int DLG_MORE = 10;
    public static final int DLG_FILE_SORT = 12;
    public static final int DLG_FILE_CATEGORY = 13;
    public static final int DLG_FILE_MOVE_OVER = 14;
    public static final int CLOSE_FILE_OPERATION_PAN = 0;

    /**
     * The thumbnail bounds are a square, 96 × 96, while the preview bound 800 × 600 is 4:3.
     */
    public static final int IMG_WIDTH = 96;
    public static final int IMG_HEIGHT = 96;
    public static final int PREVIEW_WIDTH = 800;
    public static final int PREVIEW_HEIGHT = 600;

    /**
     * The string values, not the field names, identify each entry, so a field can be renamed
     * freely but changing a value changes the key itself.
     */
    public static final String KEY_CURRENT_PARETN = "current_parent";
    public static final String KEY_CURRENT_FID = "current_fid";
    public static final String KEY_CURRENT_JID = "current_jid";
    public static final String KEY_CURRENT_GID = "current_gid";
    public static final String KEY_CURRENT_NAME = "current_name";
    public static final String KEY_CURRENT_CATEGORY = "current_category";
    public static final String KEY_IS_FROM_GROUP = "is_from_group";
    public static final String KEY_RESTORE_GET_MODLE = "key_restore_get_modle";
    public static final String KEY_SELECT_ATTR = "select_attr";
    public static final String KEY_SELECT_PART = "select_part";
    public static final String KEY_RESTORE_GET_SELECTED_FILE_PATHS = "key_restore_get_selected_file_paths";


    /**
     * DELAY_DURATION and MSG_SHOW_SOFT_KEYBOARD are both 300, but one is a delay and the other a
     * message code. The keyboard delay itself is 200.
     */
    public static final int DELAY_DURATION = 300;
    public static final int SHOW_SOFTWARE_KEYBOARD_DELAY = 200;
    public static final int MSG_SHOW_SOFT_KEYBOARD = 300;

    public static final int REFRESH_NOTIFY_DATA_CHANGED = 100;

    /**
     * 101–103 follow REFRESH_NOTIFY_DATA_CHANGED (100), giving four distinct refresh codes.
     */
    public static final int REFRESH_DATA_START = 101;
    public static final int REFRESH_DATA_SUCCESS = 102;
    public static final int REFRESH_DATA_FAILED = 103;

    /**
     * Share types 1–3 and download types 1–2 overlap in value, so compare each only within its own
     * group.
     */
    public static final int TYPE_SHARE_NONE = 1;
    public static final int TYPE_SHARE_SET = 2;
    public static final int TYPE_SHARE_TO_OTHERS = 3;

    public static final int TYPE_DOWNLOAD_NONE = 1;
    public static final int TYPE_DOWNLOAD_OPEN = 2;

    /**
     * File actions take 0–18 with gaps and 29–31 for the sort variants. Quick actions use 20–26,
     * so the two sets share no value.
     */
    public static final int FILE_ACTION_DOWNLOAD = 0;
    public static final int FILE_ACTION_DELETE = 1;
    public static final int FILE_ACTION_SHARE = 2;
    public static final int FILE_ACTION_SHARE_OPEN = 3;
    public static final int FILE_ACTION_SHARE_SECRET = 4;
    public static final int FILE_ACTION_SHARE_COPY = 5;
    public static final int FILE_ACTION_SHARE_TO_OTHERS = 6;
    public static final int FILE_ACTION_MORE = 8;
    public static final int FILE_ACTION_MOVE = 9;
    public static final int FILE_ACTION_RENAME = 10;
    public static final int FILE_ACTION_HISTORY = 11;
    public static final int FILE_ACTION_COPY_PATH = 12;
    public static final int FILE_ACTION_EDIT = 13;
    public static final int FILE_ACTION_EDIT_BYWPS = 14;
    public static final int FILE_ACTION_SORT = 17;
    public static final int FILE_ACTION_FIND = 18;
    public static final int FILE_ACTION_SORT_BY_NAME = 29;
    public static final int FILE_ACTION_SORT_BY_SIZE = 30;
    public static final int FILE_ACTION_SORT_BY_TIME = 31;

    public static final int ACTION_ITEM_FUNCTION = 2001;
    public static final int ACTION_ITEM_TRANSFER = 2002;

    public static final int QUICK_ACTION_UPLOAD = 20;
    public static final int QUICK_ACTION_MKDIR = 21;
    public static final int QUICK_ACTION_NOTE_TXT = 22;
    public static final int QUICK_ACTION_NOTE_RECORDER = 23;
    public static final int QUICK_ACTION_NOTE_CAMERA = 24;
    public static final int QUICK_ACTION_RENAME = 25;
    public static final int QUICK_ACTION_OPEN = 26;

    /**
     * This is a compile-time false, so any branch that tests it is fixed when the caller is
     * compiled.
     */
    public static final boolean THUMB_CACHE_SYNC = false;
    public static final int THUMB_CACHE_SYNC_COUNT = 300;
    /**
     * Evaluates to 31,457,280 as an int, well below Integer.MAX_VALUE.
     */
    public static final int THUMB_CACHE_TOTAL_SIZE = 30 * 1024 * 1024;// 30M

    public static final String WPS_EDIT_SAVE_ACTION = "cn.wps.moffice.file.save";

    public static final String LOAD_DATA_URI = "load_data_uri";
    public static final String LOAD_DATA_SELECTION = "load_data_selection";
    public static final String LOAD_DATA_SELECTION_ARGS = "load_data_selection_args";
    public static final String LOAD_DATA_ORDER = "load_data_order";
    /**
     * TASK_FAILED is 0, the default of an int field, so an int field never assigned reads as
     * failure.
     */
    public static final int TASK_SUCCESS = 1;
    public static final int TASK_FAILED = 0;

}
