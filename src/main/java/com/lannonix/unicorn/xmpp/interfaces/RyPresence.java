/*
 * Declares one presence: a mode from the fixed Mode set, a status text and a receipt-capability
 * flag.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 在线状态
 */
public interface RyPresence {
    Mode getMode();

    /**
     * 签名(状态文本)
     */
    String getStatus();

    /**
     * 对方客户端是否支持消息状态(回执)
     */
    boolean supportMessageState();

    enum Mode {
        available, chat, away, xa, dnd
    }
}
