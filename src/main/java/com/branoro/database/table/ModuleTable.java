/*
 * Collects the string keys for module records as public constants, so every reader and writer of a
 * module field spells it the same way. Only the string values matter at runtime; the constant
 * names exist only in source.
 */
package com.branoro.database.table;

public class ModuleTable {

    /**
     * Changing a value here renames that key for every caller at once, and data already stored
     * under the old spelling would no longer match it.
     */
    public static final String FILED_MODULE_ID = "module_id";
    public static final String FILED_MODULETYPE = "moduleType";
    public static final String FILED_IDENTIFIER = "identifier";
    public static final String FILED_VERSION = "version";
    public static final String FILED_SIZE = "size";
    public static final String FILED_BUILD = "build";
    public static final String FILED_PLATFORM = "platform";
    public static final String FILED_ICON = "icon";
    public static final String FILED_NAME = "name";
    public static final String FILED_INSTALLED = "installed";
    public static final String FILED_FAVORITED = "favorited";
    public static final String FILED_UPDATABLE = "updatable";
    public static final String FILED_ISNATIVE = "isNative";
    public static final String FILED_BUNDLE = "bundle";
    public static final String FILED_MODIFIEDAT = "modifiedAt";
    public static final String FILED_VERSIONNOTE = "versionNote";
    public static final String FILED_RELEASENOTE = "releaseNote";
    public static final String FILED_SORTINGWEIGHT = "sortingWeight";
    public static final String FILED_INSTALLICON = "installIcon";
    public static final String FILED_GROUPID = "groupId";
    public static final String FILED_FAVSORTNUM = "favSortNum";
    public static final String FILED_FAVTIME = "favTime";
    public static final String FILED_SERVICENO = "serviceNo";
    /**
     * FILED_DISPLAY_TYPE and FILED_FEDISPLAY are two distinct keys, displayType and feDisplay, not
     * aliases of each other.
     */
    public static final String FILED_DISPLAY_TYPE = "displayType";
    public static final String FILED_FEDISPLAY = "feDisplay";
    public static final String FILED_AUTOUPDATE = "autoUpdate";
    public static final String FILED_AUTOFAV = "autoFav";
    public static final String FILED_AUTODOWNLOAD = "autoDownload";
    public static final String FILED_HIDDEN = "hidden";
    /**
     * The show-interval, auto-show and time-unit keys are separate values; nothing here ties them
     * together.
     */
    public static final String FILED_SHOWINTERVALTIME = "showIntervalTime";
    public static final String FILED_ISAUTOSHOW = "isAutoShow";
    public static final String FILED_TIMEUNIT = "timeUnit";

}
