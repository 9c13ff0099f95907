/*
 * An ORMLite row of ModuleTable, which doubles as the module object the catalogue screens work
 * with. Most column names come from ModuleTable constants, so queries built on those constants
 * match this schema. The row key is a generated id, not moduleId or identifier. equals and
 * hashCode instead compare only identifier and build, which lets code tell a stored module from a
 * newer build of it. isNative is set per category through CategoryInfo.setIsNative.
 */
package com.branoro.model;

import com.branoro.database.table.ModuleTable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An app module (H5 bundle or native plugin) of the catalogue, as the server lists it and as
 * midea.db keeps it per user.
 */
@DatabaseTable(tableName = "ModuleTable")
public class ModuleInfo implements Serializable {

    /**
     * The database-generated key. Nothing here makes moduleId or identifier unique, so the same
     * module can be stored in several rows, for example under different user_id values.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The user_id column ties the row to one user, so a module's installed and favourite state is
     * kept per user.
     */
    @DatabaseField(columnName = "user_id")
    private String user;
    /**
     * Holds the id of the owning CategoryInfo, the category_id that CategoryTable uses as its key.
     */
    @DatabaseField(columnName = "category_id")
    private String category;
    /**
     * Renaming a column constant in ModuleTable changes this schema. Code that queries with the
     * same constant follows the change automatically.
     */
    @DatabaseField(columnName = ModuleTable.FILED_MODULE_ID)
    private int moduleId;
    @DatabaseField(columnName = ModuleTable.FILED_MODULETYPE)
    private int moduleType;
    @DatabaseField(columnName = ModuleTable.FILED_IDENTIFIER)
    private String identifier;
    @DatabaseField(columnName = ModuleTable.FILED_VERSION)
    private String version;
    @DatabaseField(columnName = ModuleTable.FILED_SIZE)
    private long size;
    /**
     * build is one of the two fields that equals and hashCode compare, so changing it changes the
     * module's identity.
     */
    @DatabaseField(columnName = ModuleTable.FILED_BUILD)
    private int build;
    @DatabaseField(columnName = ModuleTable.FILED_PLATFORM)
    private String platform;
    @DatabaseField(columnName = ModuleTable.FILED_ICON)
    private String icon;
    @DatabaseField(columnName = ModuleTable.FILED_NAME)
    private String name;
    /**
     * installed, favorited and updatable are stored per row, and therefore per user, as separate
     * flags.
     */
    @DatabaseField(columnName = ModuleTable.FILED_INSTALLED)
    private boolean installed;
    @DatabaseField(columnName = ModuleTable.FILED_FAVORITED)
    private boolean favorited;
    @DatabaseField(columnName = ModuleTable.FILED_UPDATABLE)
    private boolean updatable;
    /**
     * CategoryInfo.setIsNative writes this flag for every module of a category at once.
     */
    @DatabaseField(columnName = ModuleTable.FILED_ISNATIVE)
    private boolean isNative;
    @DatabaseField(columnName = ModuleTable.FILED_BUNDLE)
    private String bundle;
    @DatabaseField(columnName = ModuleTable.FILED_MODIFIEDAT)
    private String modifiedAt;
    @DatabaseField(columnName = ModuleTable.FILED_RELEASENOTE)
    private String releaseNote;
    @DatabaseField(columnName = ModuleTable.FILED_SORTINGWEIGHT)
    private int sortingWeight;
    @DatabaseField(columnName = ModuleTable.FILED_INSTALLICON)
    private String installIcon;
    @DatabaseField(columnName = ModuleTable.FILED_GROUPID)
    private String groupId;
    /**
     * favSortNum and favTime keep the favourite's order and the time it was favourited, stored
     * beside the favorited flag.
     */
    @DatabaseField(columnName = ModuleTable.FILED_FAVSORTNUM)
    private int favSortNum;
    @DatabaseField(columnName = ModuleTable.FILED_FAVTIME)
    private long favTime;
    @DatabaseField(columnName = ModuleTable.FILED_SERVICENO)
    private String serviceNo;
    @DatabaseField(columnName = ModuleTable.FILED_DISPLAY_TYPE)
    private int display_type;
    @DatabaseField(columnName = ModuleTable.FILED_FEDISPLAY)
    private boolean feDisplay;
    @DatabaseField(columnName = ModuleTable.FILED_AUTOUPDATE)
    private boolean autoUpdate;
    @DatabaseField(columnName = ModuleTable.FILED_AUTOFAV)
    private boolean autoFav;
    @DatabaseField(columnName = ModuleTable.FILED_AUTODOWNLOAD)
    private boolean autoDownload;
    @DatabaseField(columnName = ModuleTable.FILED_HIDDEN)
    private boolean hidden;
    /**
     * This is read together with timeUnit, which names the unit the interval is counted in.
     */
    @DatabaseField(columnName = ModuleTable.FILED_SHOWINTERVALTIME)
    private int showIntervalTime;
    @DatabaseField(columnName = ModuleTable.FILED_ISAUTOSHOW)
    private boolean isAutoShow;
    @DatabaseField(columnName = ModuleTable.FILED_TIMEUNIT)
    private String timeUnit;
    /**
     * No columnName is given, so ORMLite names the column after the field: "privileges".
     */
    @DatabaseField
    private String privileges;

    public void setUser(String user) {
        this.user = user;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getBuild() {
        return build;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setIsNative(boolean isNative) {
        this.isNative = isNative;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public int getSortingWeight() {
        return sortingWeight;
    }

    public void setSortingWeight(int sortingWeight) {
        this.sortingWeight = sortingWeight;
    }

    public void setInstallIcon(String installIcon) {
        this.installIcon = installIcon;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getFavSortNum() {
        return favSortNum;
    }

    public void setFavSortNum(int favSortNum) {
        this.favSortNum = favSortNum;
    }

    public long getFavTime() {
        return favTime;
    }

    public void setFavTime(long favTime) {
        this.favTime = favTime;
    }

    public String getServiceNo() {
        return serviceNo;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public int getDisplay_type() {
        return display_type;
    }

    public void setDisplay_type(int display_type) {
        this.display_type = display_type;
    }

    public boolean isFeDisplay() {
        return feDisplay;
    }

    public void setFeDisplay(boolean feDisplay) {
        this.feDisplay = feDisplay;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoFav() {
        return autoFav;
    }

    public void setAutoFav(boolean autoFav) {
        this.autoFav = autoFav;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getShowIntervalTime() {
        return showIntervalTime;
    }

    public void setShowIntervalTime(int showIntervalTime) {
        this.showIntervalTime = showIntervalTime;
    }

    public boolean isAutoShow() {
        return isAutoShow;
    }

    /**
     * The setter name drops the "is" prefix, but it writes the isAutoShow field.
     */
    public void setAutoShow(boolean autoShow) {
        this.isAutoShow = autoShow;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public String getPrivileges() {
        return privileges;
    }

    public void setPrivileges(String privileges) {
        this.privileges = privileges;
    }

    /**
     * Two entries are the same module in the same build: a new build of a module is not equal to
     * the stored one.
     */
    @Override
    public boolean equals(Object o) {
        // Same instance is a quick true, before any field is compared.
        if (this == o) {
            return true;
        }
        // The instanceof check also returns false for null.
        if (!(o instanceof ModuleInfo)) {
            return false;
        }
        ModuleInfo other = (ModuleInfo) o;
        // Only build and identifier are compared; user, category, flags and the generated id are
        // ignored. identifier "a" with build 3 equals another identifier "a" with build 3, even
        // for a different user. It does not equal identifier "a" with build 4.
        return build == other.build
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal modules hash alike. A null identifier with
        // build 5 gives 0 * 31 + 5 = 5.
        return (identifier == null ? 0 : identifier.hashCode()) * 31 + build;
    }
}
