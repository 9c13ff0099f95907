package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local full-text dictionary (FTS3 table dictionary of the user's dictionary.db). The contact,
 * group chat, discussion and organization managers write their entries; search matches word
 * prefixes of the tokens (names, every suffix of a name, jid names, numbers).
 */
public class RyXMPPDictionary extends RyXMPPBaseObject implements RyDictionary {

    private RyDatabaseHelper databaseHelper;

    public RyXMPPDictionary(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    @Override
    public List<Record> search(String key, int limit, int[] types) {
        List<Record> records = new ArrayList<Record>();
        String match = toMatch(key);
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary,
                false);
        if (database == null || match == null || types == null || types.length == 0) {
            return records;
        }
        StringBuilder in = new StringBuilder();
        List<String> args = new ArrayList<String>();
        args.add(match);
        for (int type : types) {
            in.append(in.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(type));
        }
        args.add(String.valueOf(limit));
        Cursor cursor = database.rawQuery("select distinct keyword from dictionary where tokens match ? and type in ("
                + in + ") limit ?", args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                records.add(new Record(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * "zhang san" -> "zhang* san*"; null when nothing searchable is left.
     */
    private static String toMatch(String key) {
        if (key == null) {
            return null;
        }
        StringBuilder match = new StringBuilder();
        for (String word : key.toLowerCase(Locale.US).split("[\\s\"*():^\\-]+")) {
            if (word.length() > 0) {
                match.append(match.length() == 0 ? "" : " ").append(word).append('*');
            }
        }
        return match.length() == 0 ? null : match.toString();
    }

    /**
     * Writes the entry of a keyword (jid) for a type, replacing an earlier one.
     *
     * @param texts
     *            the names and numbers the entry is found by
     */
    static void put(SQLiteDatabase database, int type, String keyword, String content, String... texts) {
        if (database == null || TextUtils.isEmpty(keyword)) {
            return;
        }
        Set<String> tokens = new LinkedHashSet<String>();
        List<String> all = new ArrayList<String>();
        all.add(XMPPUtils.parseName(keyword));
        Collections.addAll(all, texts);
        for (String text : all) {
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            for (String word : text.toLowerCase(Locale.US).split("\\s+")) {
                for (int i = 0; i < word.length(); i++) {
                    // every suffix, so that the middle of a name matches too
                    tokens.add(word.substring(i));
                }
            }
        }
        database.delete("dictionary", "type = ? and keyword = ?", new String[] {String.valueOf(type), keyword});
        ContentValues values = new ContentValues();
        // kept as text, like the type arguments of the queries
        values.put("type", String.valueOf(type));
        values.put("sub_type", "0");
        values.put("keyword", keyword);
        values.put("tokens", TextUtils.join(" ", tokens));
        values.put("content", content);
        database.insert("dictionary", null, values);
    }

    static void remove(SQLiteDatabase database, int type, String keyword) {
        if (database != null) {
            database.delete("dictionary", "type = ? and keyword = ?", new String[] {String.valueOf(type), keyword});
        }
    }

    static void clear(SQLiteDatabase database, int type) {
        if (database != null) {
            database.delete("dictionary", "type = ?", new String[] {String.valueOf(type)});
        }
    }
}
