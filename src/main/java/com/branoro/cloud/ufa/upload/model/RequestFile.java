/*
 * Describes a file to upload: its size, parent, name, path, group id, part list and the request
 * text postParam. cis collects one commit id per uploaded part, and both constructors start it as
 * an empty list.
 */
package com.branoro.cloud.ufa.upload.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestFile {
    public long filesize;
    public long fileparent;
    public List<RequestPart> partList;
    public String postParam;
    public String postSha1;
    public List<String> cis;
    public String filename;
    public String filePath;
    public long filegid;
    public String x_key;
    public long x_size;
    public String x_etag;
    public String sign;

    public RequestFile() {
        cis = new ArrayList<String>();
    }

    /**
     * Name and size are read from the File here; filePath, filegid, sign and the x_ fields stay
     * unset.
     */
    public RequestFile(long fileparent, File file, String postParam, String postSha1, List<RequestPart> partList) {
        filename = file.getName();
        filesize = file.length();
        this.fileparent = fileparent;
        this.postParam = postParam;
        this.postSha1 = postSha1;
        this.partList = partList;
        cis = new ArrayList<String>();
    }
}
