/*
 * Carries a proxy download reply: the raw server result and, when its stat is "OK", the URL read
 * under the downloadUrl key.
 */
package com.branoro.cloud.ufa.download.proxy;

import com.branoro.cloud.client.XServerRet;

public class ProxyDownloadInfo {
    public static final String AUTH       = "auth";
    public static final String DOWNLOAD_URL   = "downloadUrl";
    public String               auth        = null;
    public String               downloadUrl = null;
    public XServerRet result      = null;
}
