/*
 * Holds one downloadable part: the node serving it, its size, its download id and a crc value. It
 * also builds the node request URL from these.
 */
package com.branoro.cloud.ufa.download.model;

/*
*节点请求下载的分片实体
* */
public class DownloadFilePart {
    private String nodeAddr;//节点地址
    private long size;//分片大小
    private String downloadid;//下载ID
    private long crc;

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public DownloadFilePart(String nodeAddr, long size, String downloadid,long crc) {
        this.nodeAddr = nodeAddr;
        this.size = size;
        this.downloadid = downloadid;
        this.crc=crc;
    }

    /**
     * Leaves the strings null and the numbers 0 until the setters fill them.
     */
    public DownloadFilePart() {
    }

    public String getNodeAddr() {
        return nodeAddr;
    }

    public void setNodeAddr(String nodeAddr) {
        this.nodeAddr = nodeAddr;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(String downloadid) {
        this.downloadid = downloadid;
    }

    /**
     * Joins nodeAddr and downloadid as they are, without encoding; nodeAddr "n1" and id "42" give
     * "n1/downloadPart?partDownloadId=42".
     */
    public String getDownLoadUrl(){
        return this.nodeAddr+"/downloadPart?partDownloadId="+this.downloadid;
    }
}
