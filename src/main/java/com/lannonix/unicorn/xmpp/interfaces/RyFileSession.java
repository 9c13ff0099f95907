/*
 * One offline file transfer in either direction: isSend gives the direction, and the size counters
 * and State track progress after start.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 离线文件会话 (发送或接收一个文件)
 */
public interface RyFileSession {

    String getSessionId();

    /**
     * @return 对方jid
     */
    String getJid();

    boolean isSend();

    String getLocalFile();

    String getMimeType();

    long getFileSize();

    long getCompleteSize();

    State getState();

    /**
     * 开始传输 (后台进行, 通过事件通知进度和状态)
     */
    void start() throws RyXMPPException;

    enum State {
        waiting, transferring, complete, failed
    }
}
