package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the app catalogue. The server sends it with its modules; midea.db keeps the
 * category row, and the modules go to ModuleTable with this id as their category.
 */
@DatabaseTable(tableName = "CategoryTable")
public class CategoryInfo implements Serializable {

    @DatabaseField(id = true, columnName = "category_id")
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String icon;
    @DatabaseField
    private String summary;
    @DatabaseField
    private int sortingWeight;

    private List<ModuleInfo> modules;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSummary() {
        return summary;
    }

    public List<ModuleInfo> getModules() {
        return modules;
    }

    public void setModules(List<ModuleInfo> modules) {
        this.modules = modules;
    }

    /**
     * Marks every module of this category as native plugin or not.
     */
    public void setIsNative(boolean isNative) {
        if (modules != null) {
            for (ModuleInfo module : modules) {
                module.setIsNative(isNative);
            }
        }
    }
}
