package com.lannonix.unicorn.storage.interfaces;

import java.io.File;

/**
 * 存储目录
 */
public interface RyDirectory {

    /**
     * @return the image cache directory, null when it cannot be created
     */
    File getCacheDir();

    /**
     * @return a new empty file in the temporary directory
     */
    File newTempFile();

    /**
     * @return the files directory of a user (downloads, media)
     */
    File getUserRoot(String jid);
}
