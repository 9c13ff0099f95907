package com.branoro.cloud.client.model;

/**
 * A new version of the app as the upgrade address describes it.
 */
public class UpGradeInfo {
    public String name;
    /** where the package is downloaded from */
    public String baseUrl;
    public String md5;
    public String vCode;
    public String vName;
    /** what is new */
    public String content;
}
