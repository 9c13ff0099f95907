package com.veldevia.database.table;

public class CourseTable {
    public static final String NAME = "CourseTable";

    public static final String FILED_UID       = "uid";
    public static final String FILED_SID       = "sid";
    public static final String FILED_COURSEID  = "courseID";
    public static final String FILED_NAME      = "name";
    public static final String FILED_EXTRA     = "extra";
    public static final String FILED_ID = "id";

}
