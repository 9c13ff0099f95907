/*
 * Hands out SQLite databases: one shared system database plus per-user databases split by Type,
 * opened read-only or writable on request. deleteUserDatabase drops a user's databases.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库帮助类: 一个系统库, 每个用户每种类型一个库
 */
public interface RyDatabaseHelper {

    enum Type {
        message, organization, dictionary, other
    }

    /**
     * 获取用户数据库, jid为空时返回null
     */
    SQLiteDatabase getUserDatabase(String jid, Type type, boolean writeable);

    SQLiteDatabase getSystemDatabase(boolean writeable);

    void deleteUserDatabase(String jid);
}
