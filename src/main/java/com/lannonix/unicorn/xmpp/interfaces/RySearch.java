package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 用户搜索
 */
public interface RySearch {
}
