/*
 * Extends BaseCloudResult with one list of strings, failedList, which is set and read through a
 * plain accessor pair.
 */
package com.branoro.rest.result;

import java.util.List;

public class AddIMGroupUserResult extends BaseCloudResult {


    private List<String> failedList ;


    public void setFailedList(List<String> failedList) {
        this.failedList = failedList;
    }

    public List<String> getFailedList() {
        return failedList;
    }
}
