package com.branoro.cloud.android.manager;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud screens' background threads: a small pool for long (network) work and a pool for
 * short jobs. Each pool is made on first use and then shared.
 */
public class ThreadManager {

    private static final ThreadManager sInstance = new ThreadManager();

    private ExecutorService mLongPool;
    private ExecutorService mShortPool;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return sInstance;
    }

    /** Three threads for work that may wait on the network. */
    public synchronized Executor createLongPool() {
        if (mLongPool == null) {
            mLongPool = Executors.newFixedThreadPool(3);
        }
        return mLongPool;
    }

    /** Threads made as needed (and dropped when idle) for short jobs. */
    public synchronized Executor createShortPool() {
        if (mShortPool == null) {
            mShortPool = Executors.newCachedThreadPool();
        }
        return mShortPool;
    }
}
