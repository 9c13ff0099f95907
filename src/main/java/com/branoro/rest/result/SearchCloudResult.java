package com.branoro.rest.result;

import java.util.List;

/**
 * The answer to a group search: the fid (or IM group name) found, or "-1".
 */
public class SearchCloudResult extends BaseCloudResult {

    private List<String> resultList;

    public List<String> getResultList() {
        return resultList;
    }
}
