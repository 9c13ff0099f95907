/*
 * Mutable record of one download's progress, total size, status code and file location, with the
 * sizes kept as strings.
 */
package com.veldevia.model;

public class DownLoadState {

    public DownLoadState(String size, String sizeTotal, int status, String address) {
        this.size = size;
        this.sizeTotal = sizeTotal;
        this.status = status;
        this.address = address;
    }


    /**
     * Overwrites all four fields at once, letting one instance be reused across progress updates.
     */
    public void setValue(String size, String sizeTotal, int status, String address){
        this.size = size;
        this.sizeTotal = sizeTotal;
        this.status = status;
        this.address = address;
    }
    /**
     * 下载的进度
     */
    public String size;
    /**
     * 总大小
     */
    public String sizeTotal;

    /**
     * 下载的状态
    */
    public int status;

    /**
     * 下载文件的位置
     */
    public String address;

}
