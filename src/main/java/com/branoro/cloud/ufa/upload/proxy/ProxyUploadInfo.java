/*
 * Carries the outcome of an upload request: the parsed file, the existed flag, the node list, the
 * upload id and the raw reply. The constants hold the reply's key names.
 */
package com.branoro.cloud.ufa.upload.proxy;

import com.alibaba.fastjson.JSONArray;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.ufa.upload.model.RequestFile;

public class ProxyUploadInfo {

    public static final String NODES = "nodes";
    public static final String EXISTED = "existed";
    public static final String FILEUPLOADID = "fileUploadId";

    public RequestFile fileInfo;
    public boolean exited;
    public JSONArray unodes;
    public String fileUploadId;
    public XServerRet result;
}
