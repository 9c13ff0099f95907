package com.branoro.cloud.trans.impl;

import java.util.ArrayList;

/**
 * What an upload gathered for its commit: the file's meta and one commit meta per block, in
 * block order.
 */
class _UploadResult {

    private String mFileMeta;
    private final ArrayList<String> mCommitMetas = new ArrayList<String>();

    public void setFileMeta(String fileMeta) {
        mFileMeta = fileMeta;
    }

    public void addCommitMeta(String commitMeta) {
        mCommitMetas.add(commitMeta);
    }
}
