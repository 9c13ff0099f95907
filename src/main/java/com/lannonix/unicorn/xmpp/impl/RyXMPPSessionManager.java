/*
 * Keeps the list of recent conversations of one connection in the local "session" table, one row
 * per lower-cased bare jid and kind. It listens on the process-wide EventBus from construction
 * onward. Every message or invite event of its own connection is passed to update, which refreshes
 * a row's last time or inserts a new row and then trims the table. getSession reads the newest row
 * of a jid back, and remove deletes all rows of a jid.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteHandleManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RySession;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;

import java.sql.Timestamp;
import java.util.Date;

import de.greenrobot.event.EventBus;

/**
 * Recent conversations (session table of other.db; type 0 for messages, 1 for invites), updated
 * from the message and invite events of its own connection (the bus carries those of every
 * connection in the process) and trimmed to the configured maximum. The session events are posted
 * only when this is the app's default session manager.
 */
public class RyXMPPSessionManager extends RyXMPPBaseObject implements RySessionManager {

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_INVITE = 1;

    private Configuration configuration;

    private RyDatabaseHelper databaseHelper;

    public RyXMPPSessionManager(Configuration configuration, RyXMPPConnection connection,
            RyDatabaseHelper databaseHelper, RyMessageManager messageManager, RyInviteManager inviteManager,
            RyInviteHandleManager inviteHandleManager) {
        super(connection);
        this.configuration = configuration;
        this.databaseHelper = databaseHelper;
        // From here on this object receives bus events from every connection, which is why each
        // handler compares the event's connection.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    public void onEvent(RyMessageManager.RyEventMessageReceived event) {
        // Reference comparison: only events from this exact connection object count.
        if (event.getConnection() != connection) {
            return;
        }
        update(event.getJid(), TYPE_MESSAGE, event.getTimestamp());
    }

    public void onEvent(RyMessageManager.RyEventMessageSent event) {
        if (event.getConnection() != connection) {
            return;
        }
        update(event.getJid(), TYPE_MESSAGE, event.getTimestamp());
    }

    public void onEvent(RyChat.RyEventInsertMessage event) {
        if (event.getConnection() != connection) {
            return;
        }
        update(event.getJid(), TYPE_MESSAGE, event.getTimestamp());
    }

    public void onEvent(RyMessageManager.RyEventRoamingMessageReciever event) {
        // Only the newest message of a roaming batch updates the session, so an older message in
        // the batch cannot set the time.
        if (event.getConnection() == connection && event.isNewest()) {
            update(event.getJid(), TYPE_MESSAGE, event.getTimestamp());
        }
    }

    public void onEvent(RyInviteManager.RyEventInviteNew event) {
        RyInvite invite = event.getInvite();
        if (event.getConnection() != connection) {
            return;
        }
        // Roster invites can be kept out of the session list through the configuration. Other
        // invite types always create a session entry.
        if (invite.getType() == RyInvite.Type.roster && configuration.ignoreRosterInvite()) {
            return;
        }
        update(invite.getJid(), TYPE_INVITE, new Timestamp(invite.getStamp().getTime()));
    }

    private SQLiteDatabase database(boolean writeable) {
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, writeable);
    }

    /**
     * Upserts the row for bare jid and type. Message and invite rows of the same jid are separate
     * because type is part of the key.
     */
    private void update(String jid, int type, Timestamp stamp) {
        SQLiteDatabase database = database(true);
        if (database == null || jid == null) {
            return;
        }
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        // A missing stamp counts as now.
        Timestamp last = stamp == null ? new Timestamp(System.currentTimeMillis()) : stamp;
        ContentValues values = new ContentValues();
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff". Comparing such strings follows
        // time order, which the trim and getSession's "last desc" depend on.
        values.put("last", last.toString());
        // Zero updated rows means there is no session yet for this jid and type, so it is inserted
        // as a new one.
        boolean added = database.update("session", values, "jid = ? and type = ?",
                new String[] {bare, String.valueOf(type)}) == 0;
        if (added) {
            values.put("jid", bare);
            values.put("type", type);
            database.insert("session", null, values);
            // Keeps only the getMaxSessions rows with the most recent last values. With a maximum
            // of 50, inserting a 51st row deletes the oldest. The trim runs only when a row is
            // added, because updates never grow the table.
            database.execSQL("delete from session where id not in (select id from session order by last desc limit ?)",
                    new Object[] {configuration.getMaxSessions()});
            // Only a new session produces an event. A time update of an existing one posts
            // nothing. Only the default session manager posts it, so the UI is not told twice.
            if (configuration.isDefaultSessionManager()) {
                postEvent(new RyEventSessionAdd(connection, bare));
            }
        }
    }

    @Override
    public RySession getSession(String jid) {
        SQLiteDatabase database = database(false);
        if (database == null || jid == null) {
            return null;
        }
        final String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        // Both kinds of row are searched, and the most recent one gives the time.
        Cursor cursor = database.query("session", new String[] {"last"}, "jid = ?", new String[] {bare}, null, null,
                "last desc", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Date date;
            try {
                date = Timestamp.valueOf(cursor.getString(0));
            } catch (RuntimeException e) {
                date = null;
            }
            final Date last = date;
            return new RySession() {
                @Override
                public Date getLastUpdateTime() {
                    return last;
                }
            };
        } finally {
            cursor.close();
        }
    }

    @Override
    public void remove(String jid) {
        SQLiteDatabase database = database(true);
        if (database == null || jid == null) {
            return;
        }
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        // Deletes the message and the invite row of the jid together. The remove event is posted
        // only when a row really went away, and only by the default manager.
        if (database.delete("session", "jid = ?", new String[] {bare}) > 0 && configuration.isDefaultSessionManager()) {
            postEvent(new RyEventSessionRemove(connection, bare));
        }
    }
}
