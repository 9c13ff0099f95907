/*
 * ORMLite entity for a lesson in LessonTable, with a generated id, lesson id, name, uid and an
 * eager foreign collection of LessonItem rows. getLessonItemList copies that collection into a
 * fresh list. The list field is a separate value that is not a column and is only set through
 * setList.
 */
package com.veldevia.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "LessonTable")
@Deprecated
public class LessonInfo extends BaseDaoEnabled<LessonInfo,Integer> implements Serializable {

    @DatabaseField(generatedId = true,columnName = "id")
    private int id;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<LessonItem> lessonItems;

    @DatabaseField(columnName = "lesson_id")
    private String lessonId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "uid")
    private String uid;

    private List<LessonItem> list;

    public ForeignCollection<LessonItem> getLessonItems() {
        return lessonItems;
    }

    public void setLessonItems(ForeignCollection<LessonItem> lessonItems) {
        this.lessonItems = lessonItems;
    }

    /**
     * Builds a new ArrayList on every call and never returns null: a null or empty collection
     * gives an empty list. Callers may modify the result without touching the collection.
     */
    public List<LessonItem> getLessonItemList() {
        ArrayList<LessonItem> itemList =new ArrayList<>();
        if (lessonItems!=null&&!lessonItems.isEmpty()) {
            for (LessonItem item : lessonItems) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Not derived from lessonItems; it returns whatever setList stored, or null.
     */
    public List<LessonItem> getList() {
        return list;
    }

    public void setList(List<LessonItem> list) {
        this.list = list;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }
}
