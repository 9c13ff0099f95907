/*
 * Callbacks for reporting start, progress and completion, and for checking whether to stop.
 */
package com.branoro.cloud.client;

public interface ProgressListener {
    void started();

    void completed();

    int getUpdateInterval();

    void processing(long total, long current);

    boolean needStop();
}
