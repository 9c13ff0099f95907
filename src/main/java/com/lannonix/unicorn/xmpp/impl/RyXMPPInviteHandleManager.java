/*
 * Keeps one row per jid in the invite_handle table, recording how that jid's invites were last
 * handled, and posts a change event for it. The invite manager calls handled after it stores an
 * invite that arrives already decided, or after the user accepts, rejects or ignores one.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteHandleManager;

/**
 * Records the last handling of the invites of each jid (invite_handle table of other.db; handle
 * is the RyInvite.State ordinal) and posts {@link RyInviteHandleChangeEvent}.
 */
public class RyXMPPInviteHandleManager extends RyXMPPBaseObject implements RyInviteHandleManager {

    private RyDatabaseHelper databaseHelper;

    public RyXMPPInviteHandleManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Stores the state's ordinal as handle and fixes state at 1. The conflict-replace insert
     * overwrites a row that collides on a unique constraint instead of failing. Nothing is written
     * or posted when there is no user database or no jid.
     */
    void handled(final String jid, final RyInvite.State state) {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true);
        if (database == null || jid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("handle", state.ordinal());
        values.put("state", 1);
        database.insertWithOnConflict("invite_handle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        postEvent(new RyInviteHandleChangeEvent(connection, new Entry() {
            @Override
            public String getJid() {
                return jid;
            }
        }));
    }
}
