/*
 * Holds an upload id, a node address and a fastjson array of ids in public fields, set through the
 * constructor or directly.
 */
package com.branoro.cloud.ufa.upload.model;

import com.alibaba.fastjson.JSONArray;

public class NodeInfo {
    public String fileUploadId;
    public String nodeAddr;
    public JSONArray puIds;


    public NodeInfo(String fileUploadId, String nodeAddr, JSONArray puIds) {
        this.fileUploadId = fileUploadId;
        this.nodeAddr = nodeAddr;
        this.puIds = puIds;
    }

    public NodeInfo() {
    }
}
