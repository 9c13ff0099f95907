package com.veldevia.database.table;

/**
 * 课程表
 */
@Deprecated
public class LessonItemTable {
    public static final String NAME = "LessonItemTable";

    public static final String FILED_FILENAME       = "filename";
    public static final String FILED_LESSON_ITEM_ID     = "lesson_item_id";
    public static final String FILED_URL        = "url";
    public static final String FILED_FILEPATH   = "filePath";
    public static final String FILED_QUERYID    = "queryId";
    public static final String FILED_STATUS     = "status";
    public static final String FILED_FILESIZE   = "fileSize";
    public static final String FILED_PROGRESS   = "progress";
    public static final String FILED_DOWNSIZE   = "downSize";
    public static final String FILED_TYPE       = "type";
    public static final String FILED_EXTRA      = "extra";
    public static final String FILED_ID = "id";
}
