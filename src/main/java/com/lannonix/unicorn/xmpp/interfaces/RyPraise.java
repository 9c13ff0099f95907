/*
 * Declares one like on a coworkers post as who liked it and when.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;

/**
 * 同事圈点赞
 */
public interface RyPraise {
    String getJid();

    Date getTimestamp();
}
