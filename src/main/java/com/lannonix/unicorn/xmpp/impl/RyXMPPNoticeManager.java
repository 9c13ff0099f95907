/*
 * Records headline messages whose sender is exactly the server's domain as rows of the notice
 * table in the user's message database. One listener is registered on the first connection, and it
 * drops every other sender. Each accepted message becomes one row with read and receipt at 0,
 * stamped with its delay time when it carries one and the current time otherwise.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyNoticeManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Keeps the server's broadcast notices (headline messages from the domain itself) in the notice
 * table of the user's message.db.
 */
public class RyXMPPNoticeManager extends RyXMPPBaseObject implements RyNoticeManager {

    private RyDatabaseHelper databaseHelper;

    public RyXMPPNoticeManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        if (!isReconnected) {
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Message message = (Message) packet;
                    // The comparison ignores case but needs the whole address to equal the service
                    // name. A missing sender or any other address, including the domain with a
                    // resource, is dropped.
                    if (message.getFrom() == null || !message.getFrom().equalsIgnoreCase(connection.getServiceName())) {
                        return;
                    }
                    SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(),
                            RyDatabaseHelper.Type.message, true);
                    // Even with creation requested the helper can return null, and the notice is
                    // then discarded without a row.
                    if (database == null) {
                        return;
                    }
                    Date delay = RyXMPPMessageManager.getDelay(message);
                    ContentValues values = new ContentValues();
                    values.put("packet", message.getPacketID());
                    values.put("jid", message.getFrom());
                    values.put("send", 0);
                    values.put("subject", message.getSubject());
                    // Delayed (offline) notices keep their original send time. Timestamp.toString
                    // writes it in the local time zone as yyyy-mm-dd hh:mm:ss.fffffffff.
                    values.put("stamp", new Timestamp(delay == null ? System.currentTimeMillis() : delay.getTime())
                            .toString());
                    values.put("body", message.getBody());
                    values.put("read", 0);
                    values.put("receipt", 0);
                    database.insert("notice", null, values);
                }
            }, new MessageTypeFilter(Message.Type.headline));
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }
}
