/*
 * Holds one media-store album: bucket id and display name, the id and path of a cover image, and
 * an image count. Identity rests only on bucketId. Two entries for the same bucket are therefore
 * equal, and they collapse in sets and maps even when their name, cover or count differ.
 */
package com.branoro.model;

/**
 * One bucket (album) of the media store; equal when the bucket id is equal.
 */
public class GalleryTypeInfo {

    private String bucketId;
    private String bucketDisplayName;
    private int imageId;
    private String data;
    private int count;

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also returns false for null.
        if (!(o instanceof GalleryTypeInfo)) {
            return false;
        }
        String other = ((GalleryTypeInfo) o).bucketId;
        // Two null bucket ids count as equal, so albums that have no id match each other.
        return bucketId == null ? other == null : bucketId.equals(other);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. This keeps hashCode consistent with equals, which treats null ids
        // as equal.
        return bucketId == null ? 0 : bucketId.hashCode();
    }
}
