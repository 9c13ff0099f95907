package com.veldevia.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "CourseEntityTable")
public class CourseEntityInfo extends BaseDaoEnabled<CourseEntityInfo,Integer> implements Serializable {

    @DatabaseField(generatedId = true ,columnName = "id")
    private int id;

    /**
     * Stored as the parent's id. With foreignAutoRefresh, the parent CourseInfo is reloaded from
     * its table whenever this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private CourseInfo courseInfo;

    @DatabaseField(columnName = "zipurl")
    private String zipurl;

    @DatabaseField(columnName = "filename")
    private String filename;

    @DatabaseField(columnName = "fileID")
    private String  fileID;

    @DatabaseField(columnName = "type")
    private String  type;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "extra")
    private String extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CourseInfo getCourseInfo() {
        return courseInfo;
    }

    public void setCourseInfo(CourseInfo courseInfo) {
        this.courseInfo = courseInfo;
    }

    public void setZipurl(String zipurl) {
        this.zipurl = zipurl;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getZipurl() {
        return zipurl;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileID() {
        return fileID;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Returns true when the type contains video or audio, matched case-insensitively by lowering
     * it first. It writes the lowered value back into type, so getType returns it afterwards.
     * Example: "Video/MP4" becomes "video/mp4" and gives true, while null becomes "" and gives
     * false.
     */
    public boolean isVideoType() {
        // normalizes the stored type to lower case (or "" when empty)
        if (!TextUtils.isEmpty(type)) {
            type = type.toLowerCase();
        }else{
            type="";
        }

        return type.contains("video") || type.contains("audio");
    }
}
