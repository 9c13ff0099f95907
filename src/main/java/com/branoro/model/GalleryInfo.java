package com.branoro.model;

import java.io.Serializable;

/**
 * One image of the media store, as the gallery grid lists it; equal when the media id is equal.
 */
public class GalleryInfo implements Serializable {

    private int id;
    private String data;
    private int size;
    private boolean check;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GalleryInfo && ((GalleryInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
