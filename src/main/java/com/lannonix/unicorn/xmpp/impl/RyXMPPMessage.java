/*
 * Maps a row of the message table to an RyMessage and back. fromCursor reads a cursor whose
 * columns follow COLUMNS by position. parseExtra and formatExtra convert the extra column between
 * JSON text and a string map. The getters derive flags such as read and played from the stored
 * integers, and the rich text stays as XML until getRichText parses and caches it on first use.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.database.Cursor;

import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A row of the message table. read is 0 (unread), 1 (read) or 2 (read and played); type and
 * state hold the ordinals of RyMessage.Type and RyMessage.State; extra is a JSON object of
 * strings; text is the rich text extension's XML.
 */
public class RyXMPPMessage implements RyMessage {

    /**
     * fromCursor reads by index in this order, so a column can only be added or moved together
     * with the matching getX(index) call there; the manager passes this array as the projection of
     * every query.
     */
    static final String[] COLUMNS = {"id", "packet", "jid", "resource", "send", "subject", "stamp", "body", "type",
            "read", "device", "match_resource", "extra", "text", "state"};

    long id;
    String packet;
    String jid;
    String resource;
    boolean sent;
    String subject;
    Timestamp stamp;
    String body;
    Type type;
    int read;
    String device;
    String matchResource;
    Map<String, String> extra;
    String text;
    State state;

    /**
     * Parsed form of text, filled lazily by getRichText under its lock and never written back to
     * text.
     */
    private RooyeeRichTextExtension richText;

    RyXMPPMessage() {
    }

    static RyXMPPMessage fromCursor(Cursor cursor) {
        RyXMPPMessage message = new RyXMPPMessage();
        message.id = cursor.getLong(0);
        message.packet = cursor.getString(1);
        message.jid = cursor.getString(2);
        message.resource = cursor.getString(3);
        message.sent = cursor.getInt(4) == 1;
        message.subject = cursor.getString(5);
        String stamp = cursor.getString(6);
        try {
            // A missing or unparsable stamp becomes the epoch rather than null, so getStamp never
            // returns null for a loaded row; valueOf reads the form that Timestamp.toString writes
            // in the manager's insert.
            message.stamp = stamp == null ? new Timestamp(0) : Timestamp.valueOf(stamp);
        } catch (IllegalArgumentException e) {
            message.stamp = new Timestamp(0);
        }
        message.body = cursor.getString(7);
        // Type and state are stored as enum ordinals, so reordering or inserting constants in
        // RyMessage.Type or RyMessage.State changes the meaning of stored rows, and an ordinal
        // past the end throws ArrayIndexOutOfBoundsException.
        message.type = Type.values()[cursor.getInt(8)];
        message.read = cursor.getInt(9);
        message.device = cursor.getString(10);
        message.matchResource = cursor.getString(11);
        message.extra = parseExtra(cursor.getString(12));
        message.text = cursor.getString(13);
        message.state = State.values()[cursor.getInt(14)];
        return message;
    }

    /**
     * Null, empty or malformed JSON yields null rather than an empty map; values are flattened
     * with optString, so {"n":3} becomes n -> "3".
     */
    static Map<String, String> parseExtra(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /**
     * An empty map is stored as null, so an empty map read back through parseExtra comes out as
     * null.
     */
    static String formatExtra(Map<String, String> extra) {
        if (extra == null || extra.isEmpty()) {
            return null;
        }
        return new JSONObject(extra).toString();
    }

    /**
     * @return the packet id (stanza id) of the message
     */
    public String getPacketId() {
        return packet;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getJid() {
        return jid;
    }

    @Override
    public String getResource() {
        return resource;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getBody() {
        return body;
    }

    /**
     * @return null for a message that came without rich text (a plain body, e.g. a notice): the
     *         app's screens then show the body
     */
    @Override
    public synchronized RyRooyeeRichText getRichText() {
        // A parse happens at most once per instance; with null or empty text richText stays null
        // and the check repeats on each call.
        if (richText == null && text != null && text.length() > 0) {
            richText = RooyeeRichTextExtension.parse(text);
        }
        return richText;
    }

    @Override
    public boolean isPictureText() {
        RyRooyeeRichText rich = getRichText();
        // The cast holds because the cached field is declared as RooyeeRichTextExtension.
        return rich != null && ((RooyeeRichTextExtension) rich).isPictureText();
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean isSent() {
        return sent;
    }

    @Override
    public Date getStamp() {
        return stamp;
    }

    @Override
    public boolean isRead() {
        // Both 1 (read) and 2 (played) count as read.
        return read != 0;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public boolean isPlay() {
        // Own messages always count as played; received ones only once read = 2 has been stored.
        return sent || read == 2;
    }

    @Override
    public Set<String> getMatchResources() {
        if (matchResource == null || matchResource.length() == 0) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<String>();
        // match_resource is comma separated and pieces are not trimmed, e.g. "pc,phone" gives {pc,
        // phone}; the empty case returns an immutable set.
        Collections.addAll(set, matchResource.split(","));
        return set;
    }

    @Override
    public Map<String, String> getExtra() {
        return extra;
    }
}
