/*
 * Read-only view of one comment on a colleague-circle post, linked to its post by the dynamic id.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;

/**
 * 同事圈评论
 */
public interface RyComment {
    String getCommentId();

    String getDynamicId();

    /**
     * @return 评论者jid
     */
    String getFrom();

    String getText();

    /**
     * @return 回复的对象jid, 直接评论时为null
     */
    String getTarget();

    Date getTimestamp();
}
