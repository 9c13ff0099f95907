/*
 * Request body for the user search. It only has setters, and Gson writes the private fields under
 * their own names, so renaming a field changes the JSON keys the server receives.
 */
package com.veldevia.chain.rest.request;

import com.branoro.rest.request.BaseRequest;

/**
 * 供应链版搜索美的员工：关键字与分页（页码、每页条数，均为字符串）
 */
public class SearchMideaUserRequest extends BaseRequest {

    private String keyword;
    private String pageno;
    private String pagesize;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setPageno(String pageno) {
        this.pageno = pageno;
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }
}
