package com.veldevia.database.table;

/**
 * 课程表
 */
@Deprecated
public class LessonTable {
    public static final String NAME = "LessonTable";

    public static final String FILED_UID       = "uid";
    public static final String FILED_LESSON_ID = "lesson_id";
    public static final String FILED_LESSON_NAME = "name";
    public static final String FILED_ID = "id";
}
