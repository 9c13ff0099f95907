/*
 * Describes one file assembled from downloaded parts, with its name, pid, URL, bytes loaded and
 * ordered part list. Only addFilePart and removeFilePart keep size equal to the sum of the part
 * sizes; setSize and setFileParts replace either one without updating the other.
 */
package com.branoro.cloud.ufa.download.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadFile {
    private String name;
    private long size=0;
    private long loaded = 0;
    private long pid;
    private String downloadUrl;
    private List<DownloadFilePart> fileParts = new ArrayList<DownloadFilePart>();

    /**
     * DownloadFilePart does not override equals, so contains compares identity. The same instance
     * added twice is counted once, but two distinct parts with equal fields are both added and
     * both summed.
     */
    public void addFilePart(DownloadFilePart part){
        if(!this.fileParts.contains(part)){
            this.size+=part.getSize();
            this.fileParts.add(part);
        }
    }

    public DownloadFilePart removeFilePart(DownloadFilePart part){
        if(this.fileParts.contains(part)){
            this.size-=part.getSize();
            this.fileParts.remove(part);
        }else{
            // A part that is not in the list is reported by returning null, and size is left
            // unchanged.
            part = null;
        }

        return part;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLoaded() {
        return loaded;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public List<DownloadFilePart> getFileParts() {
        return fileParts;
    }

    /**
     * The new list is used as given, and size is not recomputed from it.
     */
    public void setFileParts(List<DownloadFilePart> fileParts) {
        this.fileParts = fileParts;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Compares continueLength with each part's own size, not with a running total, and returns the
     * first index whose size exceeds it. With sizes 100 and 50, continueLength 80 gives 0, and 120
     * also gives 0 because no single part exceeds 120.
     */
    public int getIndexOfContinue(long continueLength){
        long cur = 0;
        for(int i=0;i<this.fileParts.size();i++){
            cur = continueLength - this.fileParts.get(i).getSize();
            if(cur<0){
                return i;
            }
        }
        return 0;
    }
}
