package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 通知管理器: 服务器发来的headline通知存入notice表
 */
public interface RyNoticeManager {
}
