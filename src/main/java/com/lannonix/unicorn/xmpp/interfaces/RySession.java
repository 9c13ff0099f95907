/*
 * Declares one recent conversation, known here only by its last update time.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;

/**
 * 会话
 */
public interface RySession {
    Date getLastUpdateTime();
}
