/*
 * Download progress states; getType maps an ordinal index back to its constant.
 */
package com.veldevia.type;

public enum DownloadStateType {
    START,
    DOWNLOADING,
    PAUSE,
    DONE;
    public static DownloadStateType getType(int i) {
        return values()[i];
    }
}
