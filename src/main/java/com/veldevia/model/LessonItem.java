/*
 * ORMLite entity whose fields are mapped to the columns of LessonItemTable. BaseDaoEnabled lets an
 * instance save or refresh itself once its DAO is set. Only lessonItemId has a getter; ORMLite
 * reads and writes the other fields by reflection.
 */
package com.veldevia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A file of a lesson in LessonItemTable (columns of database.table.LessonItemTable), linked to its
 * LessonInfo row. Replaced by CourseEntityInfo; the table is dropped on upgrade from version 4.
 */
@DatabaseTable(tableName = "LessonItemTable")
@Deprecated
public class LessonItem extends BaseDaoEnabled<LessonItem, Integer> implements Serializable {

    /**
     * With generatedId the database assigns the id on create, and ORMLite writes it back into the
     * object.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /**
     * Stored as the id of the LessonInfo, in a column named lessonInfo_id; foreignAutoRefresh
     * loads the full LessonInfo each time an item is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private LessonInfo lessonInfo;

    @DatabaseField(columnName = "lesson_item_id")
    private String lessonItemId;

    @DatabaseField(columnName = "filename")
    private String filename;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "filePath")
    private String filePath;

    @DatabaseField(columnName = "queryId")
    private long queryId;

    /**
     * Integer rather than int, so the column can be null.
     */
    @DatabaseField(columnName = "status")
    private Integer status;

    @DatabaseField(columnName = "fileSize")
    private long fileSize;

    @DatabaseField(columnName = "progress")
    private int progress;

    @DatabaseField(columnName = "downSize")
    private long downSize;

    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField(columnName = "extra")
    private String extra;

    public String getLessonItemId() {
        return lessonItemId;
    }
}
