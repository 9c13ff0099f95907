/*
 * ORMLite entity for a course in CourseTable, holding ids, name, uid and extra data plus its
 * CourseEntityInfo children. The children arrive as an eager foreign collection filled when the
 * course is queried. getList offers them as a plain List, cached in a field that is not a column.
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

@DatabaseTable(tableName = "CourseTable")
public class CourseInfo extends BaseDaoEnabled<CourseInfo,Integer> implements Serializable {
    @DatabaseField(generatedId = true,columnName = "id")
    private int id;

    /**
     * Eager, so ORMLite loads all matching CourseEntityInfo rows, those whose courseInfo points at
     * this id, as soon as this course is read.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<CourseEntityInfo> courseEntityInfos;

    @DatabaseField(columnName = "courseID")
    private String courseID;

    @DatabaseField(columnName = "sid")
    private String sid;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "uid")
    private String uid;

    @DatabaseField(columnName = "extra")
    private String extra;

    private List<CourseEntityInfo> list;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ForeignCollection<CourseEntityInfo> getCourseEntityInfos() {
        return courseEntityInfos;
    }

    public void setCourseEntityInfos(ForeignCollection<CourseEntityInfo> courseEntityInfos) {
        this.courseEntityInfos = courseEntityInfos;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setList(List<CourseEntityInfo> list) {
        this.list = list;
    }

    public String getCourseID() {
        return courseID;
    }

    public String getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public List<CourseEntityInfo> getList() {
        // The copy is made once, on the first call with a loaded collection. Later changes to
        // courseEntityInfos are not seen until setList replaces or clears the cache. With neither
        // set, the result is null.
        if (list ==null && courseEntityInfos!=null) {
            list = new ArrayList<>(courseEntityInfos);
        }
        return list;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
