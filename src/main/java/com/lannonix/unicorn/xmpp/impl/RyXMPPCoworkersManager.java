/*
 * Keeps an in-memory view of coworker posts ("dynamics") with their comments and praises, syncs it
 * with a coworkers server over XMPP IQ requests, and keeps a small cache and reminder records in a
 * per-user SQLite database. Incoming Message packets are handled only while receiveMessage is
 * true. Each one goes either to reminder storage or into one of three maps, chosen by mType; the
 * paging request sets mType from its target. init, initFollow and initTarget turn receiving on and
 * clear one map. saveCache turns receiving off, writes up to 20 entries of dynamicMap to the cache
 * tables and clears that map.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyComment;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPraise;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkerRemindExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersDynamicExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.DynamicCommentExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.DynamicResultMessage;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Builds on RyXMPPBaseObject for connection, getReply, addPacketListener and postEvent as used
 * below. Most server-facing methods first read the coworkers server address from featureManager.
 * If it is empty, they post RyEventServicedDiscovery and send nothing.
 */
public class RyXMPPCoworkersManager extends RyXMPPBaseObject implements RyCoworkersManager {
    private RyDatabaseHelper databaseHelper;

    private RyFeatureManager featureManager;

    /**
     * Static, so every instance shares it. It is refreshed from featureManager before most
     * requests. getDynamic(String) reads it without refreshing, so it uses whatever address the
     * last call stored, or the empty initial value.
     */
    private static String coworkerServer = "";

    /**
     * Keyed by dynamic id and used for the unfiltered feed. This is the only map that
     * publishDynamic, saveCache and getCache's counterpart saveCache touch.
     */
    private ArrayMap<String, RyDynamic> dynamicMap = new ArrayMap<String, RyDynamic>();
    /**
     * Holds dynamics received while mType is follow, i.e. after a page request whose target was
     * "follow".
     */
    private ArrayMap<String, RyDynamic> followDynamicMap = new ArrayMap<String, RyDynamic>();
    /**
     * Holds dynamics received while mType is target, i.e. after a page request with any other
     * non-empty target. Local praise, comment and delete actions update each of the three maps
     * that holds the id.
     */
    private ArrayMap<String, RyDynamic> targetDynamicMap = new ArrayMap<String, RyDynamic>();
    /**
     * Picks which map the listener fills. Only the private paging getDynamic writes it. addDynamic
     * and dynamicAddComment read it under the instance lock.
     */
    private Type mType = Type.none;

    /**
     * Written by the init methods and saveCache, and read inside the packet listener callback.
     * Being volatile makes each write visible there without taking the lock.
     */
    private volatile boolean receiveMessage = false;

    /**
     * Used by str2Dt to read timestamp columns; no time zone is set, so it uses the device
     * default. Text from Timestamp.toString, such as a value ending in ".0", still parses, because
     * parse(String) stops after the pattern and ignores trailing characters.
     */
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * When the connection is already up, the message listener is registered at once through
     * afterConnected(false). Otherwise this constructor registers nothing.
     */
    public RyXMPPCoworkersManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper, RyFeatureManager featureManager) {
        super(connection);

        this.databaseHelper = databaseHelper;
        this.featureManager = featureManager;

        if (connection.isConnected()) {
            this.afterConnected(false);
        }
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // Registration happens only on the first connection, so a reconnect does not add a second
        // listener that would handle every message twice.
        if (!isReconnected) {
            // An AndFilter wrapping a single type filter accepts every Message packet. The
            // extension checks below do the actual selection.
            PacketFilter packetFilter = new AndFilter(new PacketTypeFilter(Message.class));
            PacketListener packetListener = new PacketListener() {

                @Override
                public void processPacket(final Packet packet) {
                    // Messages are dropped between saveCache and the next init call, so nothing is
                    // added to a map that is being written out or was just cleared.
                    if (receiveMessage) {
                        Message message = (Message) packet;
                        // A reminder extension takes precedence: a message that carries one is not
                        // examined for a result extension.
                        CoworkerRemindExtension remindExtension = (CoworkerRemindExtension) message.getExtension("x", "urn:xmpp:rooyee:coworkers:v1");
                        if (remindExtension != null) {
                            handleRemindMessage(remindExtension);
                        } else {
                            // The result wrapper carries either a dynamic or a comment. When both
                            // are present, the dynamic branch wins and the comment is ignored.
                            DynamicResultMessage dynamicResultMessage = (DynamicResultMessage) message.getExtension("result", "urn:xmpp:rooyee:coworkers:v1");
                            if (dynamicResultMessage != null) {
                                CoworkersDynamicExtension dynamicExtension = dynamicResultMessage.getDynamicExtension();
                                if (dynamicExtension != null) {
                                    try {
                                        // addDynamic puts the dynamic into a map before it makes
                                        // two blocking server requests. If either request fails,
                                        // the exception is only printed, and the dynamic stays
                                        // stored with whatever praises arrived.
                                        addDynamic(dynamicExtension);
                                        Log.d("INFO", "收到同事圈消息");
                                    } catch (RyXMPPException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    DynamicCommentExtension commentExtension = dynamicResultMessage.getCommentExtension();
                                    if (commentExtension != null) {
                                        dynamicAddComment(commentExtension);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            addPacketListener(packetListener, packetFilter);
        }
    }

    /**
     * Stores each reminder in coworker_remind with remind_read 0. RyEventRemind is posted only
     * when a new row is inserted, not when a praise reminder overwrites an existing row.
     */
    private void handleRemindMessage(CoworkerRemindExtension remindExtension) {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            RyCoworkerRemind remind = new RyXMPPCoworkerRemind(remindExtension);
            ContentValues contentValues = new ContentValues();
            contentValues.put("remind_dynamic_id", remind.getDynamicId());
            contentValues.put("remind_com_id", remind.getComId());
            contentValues.put("remind_type", remind.getType());
            contentValues.put("remind_from", remind.getFrom());
            // Written in Timestamp.toString form, which is the text Timestamp.valueOf expects when
            // getUnreadRemind reads it back.
            contentValues.put("remind_stamp", new Timestamp(remind.getStamp().getTime()).toString());
            contentValues.put("remind_read", 0);

            // praise reminds from the same sender on the same dynamic replace the earlier one
            if ("praise".equals(remind.getType())) {
                String where = String.format("%s = ? and %s = ?", "remind_dynamic_id", "remind_from");
                String[] args = {remind.getDynamicId(), remind.getFrom()};
                Cursor cursor = database.query("coworker_remind", null, where, args, null, null, null);
                // Example: a second praise from the same sender on the same dynamic matches here.
                // The update refreshes the stamp and sets remind_read back to 0, so the reminder
                // shows as unread again, but no event is posted.
                if (cursor.moveToNext()) {
                    database.update("coworker_remind", contentValues, where, args);
                } else {
                    database.insert("coworker_remind", null, contentValues);
                    postEvent(new RyEventRemind(remind));
                }
                cursor.close();
            } else {
                // Comment and any other non-praise reminders are always inserted as new rows, so
                // repeats produce duplicates, each with its own event.
                database.insert("coworker_remind", null, contentValues);
                postEvent(new RyEventRemind(remind));
            }
        }
    }

    /**
     * Returns every row whose read flag is 0, in whatever order SQLite yields, since no ORDER BY
     * is given. If the database is unavailable, it returns an empty list, never null.
     */
    @Override
    public Collection<RyCoworkerRemind> getUnreadRemind() {
        List<RyCoworkerRemind> remindList = new ArrayList<RyCoworkerRemind>();
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            String where = String.format("%s = ?", "remind_read");
            String[] args = {"0"};
            Cursor cursor = database.query("coworker_remind", null, where, args, null, null, null);
            while (cursor.moveToNext()) {
                // The no-arg constructor is used because the values come from columns rather than
                // from an extension, so no stamp parsing is needed.
                RyXMPPCoworkerRemind remind = new RyXMPPCoworkerRemind();
                remind.setDynamicId(cursor.getString(cursor.getColumnIndex("remind_dynamic_id")));
                remind.setComId(cursor.getString(cursor.getColumnIndex("remind_com_id")));
                remind.setFrom(cursor.getString(cursor.getColumnIndex("remind_from")));
                remind.setType(cursor.getString(cursor.getColumnIndex("remind_type")));
                remind.setStamp(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("remind_stamp"))));
                remindList.add(remind);
            }
            cursor.close();
        }
        return remindList;
    }

    /**
     * The null where clause marks every reminder as read, not only the ones a caller last fetched.
     */
    @Override
    public void readRemind() {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("remind_read", 1);
            database.update("coworker_remind", contentValues, null, null);
        }
    }

    /**
     * Synchronized, like the map update in addDynamic, the init methods and saveCache, so mType
     * and the maps are read consistently. The comment goes only into the map mType selects, and
     * only if that map already holds the dynamic. Comments for unknown ids are dropped, and
     * nothing checks for a repeated comId.
     */
    private synchronized void dynamicAddComment(DynamicCommentExtension commentExtension) {
        String dynamicId = commentExtension.getDynamicId();
        String comId = commentExtension.getComId();
        String from = commentExtension.getFrom();
        String text = commentExtension.getText();
        String target = commentExtension.getTarget();
        Date stamp = commentExtension.getTimestamp();
        if (mType == Type.none) {
            if (dynamicMap.get(dynamicId) != null) {
                dynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, from, text, target, stamp, dynamicId));
            }
        } else if (mType == Type.follow) {
            if (followDynamicMap.get(dynamicId) != null) {
                followDynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, from, text, target, stamp, dynamicId));
            }
        } else if (mType == Type.target) {
            if (targetDynamicMap.get(dynamicId) != null) {
                targetDynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, from, text, target, stamp, dynamicId));
            }
        }
    }

    /**
     * Converts a received dynamic extension into a RyXMPPDynamic and stores it under its id.
     * Putting an id that is already present replaces the earlier object along with its comments
     * and praises. The praise-list request that follows merges praises back through addPraises.
     * The reply to the comment-list request is not read in this method.
     */
    private void addDynamic(CoworkersDynamicExtension dynamicExtension) throws RyXMPPException {
        String dynamicId = dynamicExtension.getDynamicId();
        String text = dynamicExtension.getText();
        List<String> pictures = dynamicExtension.getPictures();
        List<String> remind = dynamicExtension.getRemind();
        String location = dynamicExtension.getLocation();
        Date timestamp = dynamicExtension.getTimestamp();
        Log.d("INFO", (new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss")).format(timestamp));
        String owner = dynamicExtension.getOwner();
        RyDynamic.PictureText pictureText = null;
        CoworkersDynamicExtension.Picturetext extensionPictureText = dynamicExtension.getPicturetext();
        // The picture-text part is optional. Without it, the dynamic is built with a null
        // PictureText.
        if(extensionPictureText != null){
            pictureText = new RyDynamic.PictureText(
                    extensionPictureText.getSubject(),
                    extensionPictureText.getText(),
                    extensionPictureText.getImgSrc(),
                    extensionPictureText.getImgType(),
                    extensionPictureText.getUrlSrc(),
                    extensionPictureText.getUrlTitle()
            );
        }

        RyXMPPDynamic dynamic = new RyXMPPDynamic(dynamicId, text, pictures, location, remind, timestamp, owner,pictureText);
        // Only the map update holds the lock, not the server round trips below.
        synchronized (this) {
            if (mType == Type.none) {
                dynamicMap.put(dynamicId, dynamic);
            } else if (mType == Type.follow) {
                followDynamicMap.put(dynamicId, dynamic);
            } else if (mType == Type.target) {
                targetDynamicMap.put(dynamicId, dynamic);
            }
        }

        // The event is posted before the comment and praise requests, so listeners can see the
        // dynamic while its praise list is still empty.
        postEvent(new RyEventDynamicReceiver(connection, dynamicId));
        getDynamicCommentFromServer(dynamicId);
        getDynamicPraiseListFromServer(dynamicId);
    }

    /**
     * Nothing happens on disconnect. The listener, the maps and receiveMessage all keep their
     * state across a reconnect.
     */
    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Sends a SET IQ that carries the new dynamic. It takes the server-assigned id from the reply
     * and adds a local copy to dynamicMap, whatever mType is. Without a server address, it only
     * posts the discovery event.
     */
    @Override
    public void publishDynamic(String text, List<String> pictures, List<String> remind, String location,RyDynamic.PictureText pictureText) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            CoworkersIQ iqCoworker = new CoworkersIQ();
            iqCoworker.setTo(coworkerServer);
            iqCoworker.setType(IQ.Type.SET);
            //发表同事圈消息

            CoworkersDynamicExtension dynamicExtension = new CoworkersDynamicExtension();
            dynamicExtension.setText(text);
            dynamicExtension.setPictures(pictures);
            dynamicExtension.setRemind(remind);
            dynamicExtension.setLocation(location);
            if (pictureText != null) {
                dynamicExtension.setPicturetext(new CoworkersDynamicExtension.Picturetext(pictureText.getSubject(),
                        pictureText.getText(), pictureText.getImgSrc(), pictureText.getImgType(),
                        pictureText.getUrlSrc(), pictureText.getUrlTitle()));
            }
            iqCoworker.setDynamicExtension(dynamicExtension);
            Packet reply = this.getReply(iqCoworker);
            // When the reply is not a CoworkersIQ, for example null, iqCoworker stays the outgoing
            // request, and the id is read from it instead.
            if (reply instanceof CoworkersIQ) {
                iqCoworker = (CoworkersIQ) reply;
            }
            String dynamicId = iqCoworker.getDynamicId();

            // The local copy uses device time and the connection jid as owner.
            RyXMPPDynamic dynamic = new RyXMPPDynamic(dynamicId, text, pictures, location, remind, new Date(), connection.getJid(), pictureText);
            dynamicMap.put(dynamicId, dynamic);
            // The event carries the object just stored, read back from dynamicMap by id.
            postEvent(new RyEventDynamicPublished(connection, dynamicMap.get(dynamicId)));
        }
    }

    /**
     * Removes the dynamic from all three maps only when the server sent a non-null reply. Cached
     * table rows stay until the next saveCache clears and rewrites them.
     */
    @Override
    public void deleteDynamic(final String dynamicId) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            Packet packet = handleDynamic(dynamicId, CoworkersIQ.ActionType.delete_dynamic);
            if (packet != null) {
                dynamicMap.remove(dynamicId);
                targetDynamicMap.remove(dynamicId);
                followDynamicMap.remove(dynamicId);

                postEvent(new RyEventDelDynamic(dynamicId));
            }
        }
    }

    /**
     * handleDynamic returns null when no server is configured, so in that case no map changes and
     * no event is posted. Otherwise it adds a praise with the connection jid and the device time
     * to each map holding the id. Unlike addPraises, it does not check for an existing praise from
     * the same jid.
     */
    @Override
    public void praiseDynamic(final String dynamicId) throws RyXMPPException {
        Packet packet = handleDynamic(dynamicId, CoworkersIQ.ActionType.praise);
        if (packet != null) {
            if (dynamicMap.get(dynamicId) != null) {
                dynamicMap.get(dynamicId).getPraises().add(new RyXMPPPraise(connection.getJid(), new Date()));
            }
            if (targetDynamicMap.get(dynamicId) != null) {
                targetDynamicMap.get(dynamicId).getPraises().add(new RyXMPPPraise(connection.getJid(), new Date()));
            }
            if (followDynamicMap.get(dynamicId) != null) {
                followDynamicMap.get(dynamicId).getPraises().add(new RyXMPPPraise(connection.getJid(), new Date()));
            }

            postEvent(new RyEventPraised(connection, dynamicId));
        }
    }

    /**
     * Fetches one dynamic by id and builds a fresh RyXMPPDynamic from the reply, without storing
     * it in any map. The request type is left at the IQ default. It returns null when the reply is
     * not a CoworkersIQ or carries no dynamic.
     */
    @Override
    public RyDynamic getDynamic(String dynamicId) throws RyXMPPException {
        CoworkersIQ iq = new CoworkersIQ();
        iq.setTo(coworkerServer);
        iq.setActionType(CoworkersIQ.ActionType.get_dynamic);
        iq.setDynamicId(dynamicId);
        Packet packet = this.getReply(iq);
        if (packet instanceof CoworkersIQ) {
            CoworkersDynamicExtension dynamicExtension = ((CoworkersIQ) packet).getDynamic();
            if (dynamicExtension != null) {
                RyDynamic.PictureText pictureText = null;
                if(dynamicExtension.getPicturetext() != null) {
                    CoworkersDynamicExtension.Picturetext extensionPictureText = dynamicExtension.getPicturetext();
                    pictureText = new RyDynamic.PictureText(extensionPictureText.getSubject(), extensionPictureText.getText(), extensionPictureText.getImgSrc(), extensionPictureText.getImgType(), extensionPictureText.getUrlSrc(), extensionPictureText.getUrlTitle());
                }
                return new RyXMPPDynamic(
                        dynamicExtension.getDynamicId(),
                        dynamicExtension.getText(),
                        dynamicExtension.getPictures(),
                        dynamicExtension.getLocation(),
                        dynamicExtension.getRemind(),
                        dynamicExtension.getTimestamp(),
                        dynamicExtension.getOwner(), pictureText
                );
            }
        }
        return null;
    }

    /**
     * Rebuilds dynamics from the cache tables, newest first, and attaches each one's cached
     * comments and praises. Picture text is not stored in the table, so cached dynamics always
     * have a null PictureText.
     */
    @Override
    public List<RyDynamic> getCache() {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);

        List<RyDynamic> dynamicList = new ArrayList<RyDynamic>();
        String[] columns = {"dynamic_id", "text", "pictures", "remind", "location", "timestamp", "owner"};
        // Sorting is on the stored text. The zero-padded Timestamp.toString form makes string
        // order match time order, so "desc" yields the newest first.
        Cursor cursor = database.query("dynamic", columns, null, null, null, null, "timestamp desc");
        while (cursor.moveToNext()) {
            String dynamicId = cursor.getString(0);
            String text = cursor.getString(1);
            String pictureString = cursor.getString(2);
            List<String> pictures = null;
            if(!TextUtils.isEmpty(pictureString)){
                // Reverses the comma join in saveDynamic. An empty or missing column gives a null
                // list rather than an empty one. Arrays.asList returns a fixed-size list, so
                // adding to it throws.
                pictures = Arrays.asList(TextUtils.split(pictureString, ","));
            }

            String remindString = cursor.getString(3);
            List<String> remind = null;
            if(!TextUtils.isEmpty(remindString)){
                remind = Arrays.asList(TextUtils.split(remindString, ","));
            }

            String location = cursor.getString(4);
            // An unparsable stored value turns into the current time rather than failing the read.
            Date timestamp = str2Dt(cursor.getString(5));
            String owner = cursor.getString(6);

            RyXMPPDynamic dynamic = new RyXMPPDynamic(dynamicId, text, pictures, location, remind, timestamp, owner,null);

            // A failure while loading one dynamic's comments or praises is logged, and the dynamic
            // is still added without them, so one bad row does not lose the whole list.
            try {
                getDynamicComment(dynamic, database);
                getDynamicPraise(dynamic, database);
            } catch (Exception e) {
                RyLog.e(e.getMessage());
            }
            dynamicList.add(dynamic);
        }
        cursor.close();
        return dynamicList;
    }

    /**
     * Appends every cached praise row for the dynamic, in no particular order.
     */
    private void getDynamicPraise(RyXMPPDynamic dynamic, SQLiteDatabase database) {
        String[] columns = {"jid", "timestamp"};
        String where = "dynamic_id = ?";
        String[] args = {dynamic.getDynamicId()};
        Cursor cursor = database.query("dynamic_praise", columns, where, args, null, null, null);
        while (cursor.moveToNext()) {
            String jid = cursor.getString(0);
            Date timestamp = str2Dt(cursor.getString(1));
            RyXMPPPraise praise = new RyXMPPPraise(jid, timestamp);
            dynamic.getPraises().add(praise);
        }
        cursor.close();
    }

    /**
     * Appends cached comments oldest first, ordering by the timestamp text the same way getCache
     * does.
     */
    private void getDynamicComment(RyXMPPDynamic dynamic, SQLiteDatabase database) {
        String[] columns = {"com_id", "from_", "text", "target", "timestamp"};
        String where = "dynamic_id=?";
        String[] args = {dynamic.getDynamicId()};
        String order = "timestamp";
        Cursor cursor = database.query("dynamic_comment", columns, where, args, null, null, order);
        while (cursor.moveToNext()) {
            String comId = cursor.getString(0);
            String from = cursor.getString(1);
            String text = cursor.getString(2);
            String target = cursor.getString(3);
            Date timestamp = str2Dt(cursor.getString(4));
            dynamic.getComments().add(new RyXMPPComment(comId, from, text, target, timestamp, dynamic.getDynamicId()));
        }
        cursor.close();
    }

    /**
     * Parses text in timestampFormat's pattern. On a ParseException, it prints the trace and
     * returns the current time instead, so callers never get null from a parse failure.
     */
    public Date str2Dt(String str) {
        Date date;
        try {
            date = timestampFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    @Override
    public synchronized void saveCache() {
        // Receiving is switched off before writing, so the listener stops changing maps until the
        // next init call.
        receiveMessage = false;

        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            // An empty dynamicMap leaves the existing cache tables untouched, so the previous
            // snapshot survives.
            if (dynamicMap.size() > 0) {
                // All three tables are wiped first, so the cache holds exactly this snapshot and
                // no rows from earlier saves.
                clearCache();

                // only the first 20 dynamics are cached
                List<RyDynamic> dynamicList = JavaUtils.collectionToList(dynamicMap.values());
                int len = dynamicList.size() > 20 ? 20 : dynamicList.size();
                for (int i = 0; i < len; i++) {
                    saveDynamic(dynamicList.get(i), database);
                    saveComment(dynamicList.get(i).getComments(), database);
                    savePraise(dynamicList.get(i).getDynamicId(), dynamicList.get(i).getPraises(), database);
                }
            }
            // Runs whenever the database is available, even when nothing was written.
            dynamicMap.clear();
        }
    }

    /**
     * Prepares for a targeted page: receiving is enabled and only targetDynamicMap is emptied. The
     * other two maps keep their contents.
     */
    @Override
    public synchronized void initTarget() {
        receiveMessage = true;
        targetDynamicMap.clear();
    }

    /**
     * Same as initTarget, but for the follow feed. Only followDynamicMap is cleared.
     */
    @Override
    public synchronized void initFollow() {
        receiveMessage = true;

        followDynamicMap.clear();
    }

    @Override
    public synchronized void init() {
        receiveMessage = true;
        dynamicMap.clear();
    }

    /**
     * Writes one row per praise. Timestamps are stored in Timestamp.toString form so str2Dt can
     * read them back. A null or empty list writes nothing.
     */
    private void savePraise(String dynamicId, List<RyPraise> praiseList, SQLiteDatabase database) {
        if (praiseList != null && !praiseList.isEmpty()) {
            for (RyPraise praise : praiseList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("dynamic_id", dynamicId);
                contentValues.put("jid", praise.getJid());
                contentValues.put("timestamp", new Timestamp(praise.getTimestamp().getTime()).toString());
                database.insert("dynamic_praise", null, contentValues);
            }
        }
    }

    /**
     * Writes one row per comment, keyed by the comment's own dynamic id. The sender goes in the
     * from_ column that getDynamicComment reads.
     */
    private void saveComment(List<RyComment> comments, SQLiteDatabase database) {
        if (comments != null && !comments.isEmpty()) {
            for (RyComment comment : comments) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("com_id", comment.getCommentId());
                contentValues.put("from_", comment.getFrom());
                contentValues.put("text", comment.getText());
                contentValues.put("target", comment.getTarget());
                contentValues.put("timestamp", new Timestamp(comment.getTimestamp().getTime()).toString());
                contentValues.put("dynamic_id", comment.getDynamicId());
                database.insert("dynamic_comment", null, contentValues);
            }
        }
    }

    /**
     * Inserts one dynamic row. Pictures and remind are joined with commas, and the trailing comma
     * is cut off. Example: ["a", "b"] becomes "a,b," and then "a,b". An empty list leaves the
     * column unset, and getCache reads that back as a null list.
     */
    private void saveDynamic(RyDynamic dynamic, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("dynamic_id", dynamic.getDynamicId());
        contentValues.put("text", dynamic.getText());
        if (dynamic.getPictures().size() > 0) {
            StringBuffer pictures = new StringBuffer();
            for (String picture : dynamic.getPictures()) {
                pictures.append(picture).append(",");
            }
            contentValues.put("pictures", pictures.substring(0, pictures.length() - 1));
        }
        if (dynamic.getRemind().size() > 0) {
            StringBuffer remind = new StringBuffer();
            for (String r : dynamic.getRemind()) {
                remind.append(r).append(",");
            }
            contentValues.put("remind", remind.substring(0, remind.length() - 1));
        }
        contentValues.put("location", dynamic.getLocation());
        // Stored in the same sortable text form that getCache orders by and str2Dt parses.
        contentValues.put("timestamp", new Timestamp(dynamic.getTimeStamp().getTime()).toString());
        contentValues.put("owner", dynamic.getOwner());
        database.insert("dynamic", null, contentValues);
    }

    /**
     * After a non-null server reply, it removes the first praise that matches the connection jid
     * from each map holding the id, then posts RyEventCancelPraise.
     */
    @Override
    public void cancelDynamicPraise(String dynamicId) throws RyXMPPException {
        Packet packet = handleDynamic(dynamicId, CoworkersIQ.ActionType.cancel_praise);
        if (packet != null) {
            if (dynamicMap.get(dynamicId) != null) {
                for (int i = 0; i < dynamicMap.get(dynamicId).getPraises().size(); i++) {
                    String jid = dynamicMap.get(dynamicId).getPraises().get(i).getJid();
                    // Breaking right after remove(i) means the index loop never continues over the
                    // shifted list. Only the first match per map goes.
                    if (XMPPUtils.sameJid(jid, connection.getJid(), false)) {
                        dynamicMap.get(dynamicId).getPraises().remove(i);
                        break;
                    }
                }
            }
            if (targetDynamicMap.get(dynamicId) != null) {
                for (int i = 0; i < targetDynamicMap.get(dynamicId).getPraises().size(); i++) {
                    String jid = targetDynamicMap.get(dynamicId).getPraises().get(i).getJid();
                    if (XMPPUtils.sameJid(jid, connection.getJid(), false)) {
                        targetDynamicMap.get(dynamicId).getPraises().remove(i);
                        break;
                    }
                }
            }
            if (followDynamicMap.get(dynamicId) != null) {
                for (int i = 0; i < followDynamicMap.get(dynamicId).getPraises().size(); i++) {
                    String jid = followDynamicMap.get(dynamicId).getPraises().get(i).getJid();
                    if (XMPPUtils.sameJid(jid, connection.getJid(), false)) {
                        followDynamicMap.get(dynamicId).getPraises().remove(i);
                        break;
                    }
                }
            }
            postEvent(new RyEventCancelPraise(connection, dynamicId));
        }
    }

    /**
     * Answers from the cache table alone, not from the in-memory maps, so a praise made since the
     * last saveCache is not seen. The SQL compares the jid text exactly, whereas the map code uses
     * XMPPUtils.sameJid. It returns false when the database is unavailable.
     */
    public boolean isPraised(String dynamicId) throws RyXMPPException {
        boolean isPraised = false;

        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            String where = "dynamic_id = ? and jid = ?";
            String[] args = {dynamicId, connection.getJid()};
            Cursor cursor = database.query("dynamic_praise", null, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                isPraised = true;
            }
            cursor.close();
        }

        return isPraised;
    }

    /**
     * Sends a SET IQ with a comment extension. On a CoworkersIQ reply, it adds the comment, using
     * the server's comId, the connection jid and the device time, to every map holding the
     * dynamic. The event carries only the jid.
     */
    @Override
    public void commentDynamic(final String dynamicId, String text, String target) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            final CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.SET);
            iq.setActionType(CoworkersIQ.ActionType.comment);
            DynamicCommentExtension commentExtension = new DynamicCommentExtension();
            commentExtension.setDynamicId(dynamicId);
            commentExtension.setText(text);
            commentExtension.setTarget(target);
            iq.setComment(commentExtension);

            final Packet packet = getReply(iq);
            if (packet != null && packet instanceof CoworkersIQ) {
                String comId = ((CoworkersIQ) packet).getComId();

                if (dynamicMap.get(dynamicId) != null) {
                    dynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, connection.getJid(), text, target, new Date(), dynamicId));
                }
                if (targetDynamicMap.get(dynamicId) != null) {
                    targetDynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, connection.getJid(), text, target, new Date(), dynamicId));
                }
                if (followDynamicMap.get(dynamicId) != null) {
                    followDynamicMap.get(dynamicId).getComments().add(new RyXMPPComment(comId, connection.getJid(), text, target, new Date(), dynamicId));
                }

                postEvent(new RyEventCommentDynamic(connection.getJid()));
            }
        }
    }

    /**
     * Inserts a comment row for the connection's own comment. The timestamp column gets epoch
     * milliseconds here, unlike the Timestamp text that saveComment writes and str2Dt parses.
     */
    private void saveDynamicComment(String dynamicId, CoworkersIQ packet, String text, String target) {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("com_id", packet.getComId());
            contentValues.put("from_", connection.getJid());
            contentValues.put("text", text);
            contentValues.put("target", target);
            contentValues.put("timestamp", new Date().getTime());
            contentValues.put("dynamic_id", dynamicId);
            database.insert("dynamic_comment", null, contentValues);
        }
    }

    /**
     * After any non-null reply, it removes the first comment whose id equals comId from each map
     * holding the dynamic, then posts RyDynamicCommentDelete.
     */
    @Override
    public void deleteDynamicComment(String dynamicId, String comId) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            final CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.SET);
            iq.setActionType(CoworkersIQ.ActionType.delete_comment);
            iq.setDynamicId(dynamicId);
            iq.setComId(comId);

            final Packet packet = getReply(iq);
            if (packet != null) {
                if (dynamicMap.get(dynamicId) != null) {
                    for (int i = 0; i < dynamicMap.get(dynamicId).getComments().size(); i++) {
                        if (dynamicMap.get(dynamicId).getComments().get(i).getCommentId().equals(comId)) {
                            dynamicMap.get(dynamicId).getComments().remove(i);
                            break;
                        }
                    }
                }
                if (targetDynamicMap.get(dynamicId) != null) {
                    for (int i = 0; i < targetDynamicMap.get(dynamicId).getComments().size(); i++) {
                        if (targetDynamicMap.get(dynamicId).getComments().get(i).getCommentId().equals(comId)) {
                            targetDynamicMap.get(dynamicId).getComments().remove(i);
                            break;
                        }
                    }
                }
                if (followDynamicMap.get(dynamicId) != null) {
                    for (int i = 0; i < followDynamicMap.get(dynamicId).getComments().size(); i++) {
                        if (followDynamicMap.get(dynamicId).getComments().get(i).getCommentId().equals(comId)) {
                            followDynamicMap.get(dynamicId).getComments().remove(i);
                            break;
                        }
                    }
                }
                postEvent(new RyDynamicCommentDelete(connection));
            }
        }
    }

    /**
     * Empties the three cache tables. Each clearTable call fetches the database handle again.
     */
    private void clearCache() {
        clearTable("dynamic");
        clearTable("dynamic_comment");
        clearTable("dynamic_praise");
    }

    /**
     * The table name is formatted into the SQL text inside single quotes. It is called only with
     * the fixed names from clearCache.
     */
    private void clearTable(String tabName) {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, true);
        if (database != null) {
            database.execSQL(String.format("delete from '%s'", tabName));
        }
    }

    /**
     * Returns the map's values view, which is backed by the map, so later puts and clears show
     * through to the caller.
     */
    @Override
    public Collection<RyDynamic> getTargetDynamics() {
        return targetDynamicMap.values();
    }

    @Override
    public Collection<RyDynamic> getDynamics() {
        return dynamicMap.values();
    }

    @Override
    public Collection<RyDynamic> getFollowDynamics() {
        return followDynamicMap.values();
    }

    @Override
    public List<String> getFollow() throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.GET);
            iq.setActionType(CoworkersIQ.ActionType.follow);
            getReply(iq);
        }
        return null;
    }

    /**
     * Requests the praise list with a GET IQ and merges the items only when the reply is a
     * CoworkersIQ.
     */
    private void getDynamicPraiseListFromServer(String dynamicId) throws RyXMPPException {
        Packet packet = handleDynamic(IQ.Type.GET, dynamicId, CoworkersIQ.ActionType.praise_list);
        if (packet instanceof CoworkersIQ) {
            addPraises(((CoworkersIQ) packet).getItems(), dynamicId);
        }
    }

    /**
     * Merges server praises into each map holding the dynamic and skips any jid that is already
     * present. Example: existing praise from a, items a and b, so only b is added, once per map.
     */
    private void addPraises(List<CoworkersIQ.Item> items, String dynamicId) {
        for (CoworkersIQ.Item item : items) {
            String jid = item.getJid();
            Date timestamp = item.getTimestamp();
            RyXMPPPraise praise = new RyXMPPPraise(jid, timestamp);
            if (dynamicMap.get(dynamicId) != null) {
                boolean has = false;
                for (RyPraise p : dynamicMap.get(dynamicId).getPraises()) {
                    if (XMPPUtils.sameJid(p.getJid(), praise.getJid(), false)) {
                        has = true;
                    }
                }
                if (!has) {
                    dynamicMap.get(dynamicId).getPraises().add(praise);
                }
            }

            if (targetDynamicMap.get(dynamicId) != null) {
                boolean has = false;
                for (RyPraise p : targetDynamicMap.get(dynamicId).getPraises()) {
                    if (XMPPUtils.sameJid(p.getJid(), praise.getJid(), false)) {
                        has = true;
                    }
                }
                if (!has) {
                    targetDynamicMap.get(dynamicId).getPraises().add(praise);
                }
            }

            if (followDynamicMap.get(dynamicId) != null) {
                boolean has = false;
                for (RyPraise p : followDynamicMap.get(dynamicId).getPraises()) {
                    if (XMPPUtils.sameJid(p.getJid(), praise.getJid(), false)) {
                        has = true;
                    }
                }
                if (!has) {
                    followDynamicMap.get(dynamicId).getPraises().add(praise);
                }
            }
        }
    }

    /**
     * Sends a GET comment-list request whose query id is its own packet id. The reply is not read
     * in this method.
     */
    private void getDynamicCommentFromServer(String dynamicId) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.GET);
            iq.setQueryId(iq.getPacketID());

            iq.setDynamicId(dynamicId);
            iq.setActionType(CoworkersIQ.ActionType.get_comment_list);
            getReply(iq);
        }
    }

    /**
     * Returns the background picture for the jid. It returns an empty string when there is no
     * server, when the reply is not a CoworkersIQ, or when the picture is empty.
     */
    @Override
    public String getBackground(String jid) throws RyXMPPException {
        String picture = "";
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            final CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.GET);
            iq.setJid(jid);
            iq.setActionType(CoworkersIQ.ActionType.background);
            Packet packet = getReply(iq);

            if (packet instanceof CoworkersIQ) {
                picture = ((CoworkersIQ) packet).getPicture();
                if (!TextUtils.isEmpty(picture)) {
                    return picture;
                }
            }
            picture = "";
        }
        return picture;
    }

    @Override
    public void setFollow(List<String> followJids) throws RyXMPPException {
    }

    /**
     * Sends a SET background request. RyEventBackgroundChanged is posted with the url only when a
     * reply arrives.
     */
    @Override
    public void setBackground(String url) throws RyXMPPException {
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            final CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.SET);
            iq.setPicture(url);
            iq.setActionType(CoworkersIQ.ActionType.background);
            Packet packet = getReply(iq);
            if (packet != null) {
                postEvent(new RyEventBackgroundChanged(connection, url));
            }
        }
    }

    /**
     * Chosen in the paging getDynamic: follow for the literal "follow", target for any other
     * non-empty target, none for null or empty.
     */
    enum Type {
        none, follow, target
    }

    /**
     * Shortcut for the SET form of the request.
     */
    private Packet handleDynamic(String dynamicId, CoworkersIQ.ActionType actionType) throws RyXMPPException {
        return handleDynamic(IQ.Type.SET, dynamicId, actionType);
    }

    /**
     * Builds an IQ that carries only the dynamic id and the action. It returns the raw reply, or
     * null when no server address is configured; callers treat null as "do nothing locally".
     */
    private Packet handleDynamic(IQ.Type type, String dynamicId, CoworkersIQ.ActionType actionType) throws RyXMPPException {
        Packet packet = null;
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();

            final CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(type);
            iq.setDynamicId(dynamicId);
            iq.setActionType(actionType);
            packet = getReply(iq);
        }
        return packet;
    }

    @Override
    public int getTargetDynamicCount(String target, String before, String after) throws RyXMPPException {
        return getDynamicCount(target, before, after);
    }

    /**
     * "follow" is passed as the target string, which the server request carries unchanged.
     */
    @Override
    public int getFollowDynamicCount(String before, String after) throws RyXMPPException {
        return getTargetDynamicCount("follow", before, after);
    }

    /**
     * A null target means no filtering, the same as the unfiltered page request.
     */
    @Override
    public int getAllTargetDynamicCount(String before, String after) throws RyXMPPException {
        return getTargetDynamicCount(null, before, after);
    }

    @Override
    public DynamicResult getPageDynamic(String target, String before, String after, int max, int index) throws RyXMPPException {
        return getDynamic(target, before, after, max, index);
    }

    /**
     * Passes a null target, so the private getDynamic sets mType to none and results go into
     * dynamicMap.
     */
    @Override
    public DynamicResult getAllTargetPageDynamic(String before, String after, int max, int index) throws RyXMPPException {
        return getPageDynamic(null, before, after, max, index);
    }

    @Override
    public DynamicResult getFollowPageDynamic(String before, String after, int max, int index) throws RyXMPPException {
        // Passes "follow", which sets mType to follow before the request goes out.
        return getPageDynamic("follow", before, after, max, index);
    }

    /**
     * Asks for a count by sending a result set with max 0. It returns 0 when there is no server,
     * when the reply has no set extension, or when the count is missing or not an integer.
     * Example: "12" gives 12, and "abc" gives 0.
     */
    private int getDynamicCount(String target, String before, String after) throws RyXMPPException {
        int count = 0;
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();
            CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.GET);

            CoworkersDynamicExtension dynamicExtension = new CoworkersDynamicExtension();
            dynamicExtension.setTarget(target);
            if (before != null) {
                dynamicExtension.setBegin(before);
            }
            if (after != null) {
                dynamicExtension.setEnd(after);
            } else {
                // When no end bound is given, a fixed default end value is sent, and the paging
                // request does the same.
                dynamicExtension.setEnd("1970-01-01T00:00:00.0Z");
            }

            // max 0 asks the server for the count only
            ResultSetExtension setExtension = new ResultSetExtension();
            setExtension.setMax(0);
            dynamicExtension.setSetExtension(setExtension);
            iq.setDynamicExtension(dynamicExtension);

            Packet packet = getReply(iq);
            if (packet instanceof CoworkersIQ) {
                // If the reply is not a CoworkersIQ, iq stays the request built here. Its set
                // extension has no count, so the result stays 0.
                iq = (CoworkersIQ) packet;
            }
            if ((iq.getDynamic() != null) && (iq.getDynamic().getSetExtension() != null)) {
                ResultSetExtension resultSetExtension = iq.getDynamic().getSetExtension();
                String countString = resultSetExtension.getCount();
                if (!TextUtils.isEmpty(countString)) {
                    try {
                        count = Integer.parseInt(countString);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return count;
    }

    /**
     * Requests one page of dynamics and returns only the paging data: the target, first value,
     * last and count. It returns null without a server or when the reply lacks a set extension.
     * The page's items are not read from this reply: the maps are filled only through addDynamic
     * in the listener and through publishDynamic.
     */
    private DynamicResult getDynamic(String target, String before, String after, int max, int index) throws RyXMPPException {
        DynamicResult result = null;
        if (TextUtils.isEmpty(featureManager.getCoWorkersServer())) {
            postEvent(new RyEventServicedDiscovery(connection));
        } else {
            coworkerServer = featureManager.getCoWorkersServer();
            // mType is set before the request, so the dynamics and comments that arrive afterwards
            // land in the map for this target. Example: "follow" selects follow, "abc" selects
            // target, and null or "" selects none.
            if ("follow".equals(target)) {
                mType = Type.follow;
            } else if (!TextUtils.isEmpty(target)) {
                mType = Type.target;
            } else {
                mType = Type.none;
            }

            CoworkersIQ iq = new CoworkersIQ();
            iq.setTo(coworkerServer);
            iq.setType(IQ.Type.GET);
            // The query id equals this packet's id.
            iq.setQueryId(iq.getPacketID());
            CoworkersDynamicExtension dynamicExtension = new CoworkersDynamicExtension();
            dynamicExtension.setTarget(target);
            if (before != null) {
                dynamicExtension.setBegin(before);
            }
            if (after != null) {
                dynamicExtension.setEnd(after);
            } else {
                dynamicExtension.setEnd("1970-01-01T00:00:00.0Z");
            }
            ResultSetExtension setExtension = new ResultSetExtension();
            setExtension.setMax(max);
            setExtension.setIndex(index);
            dynamicExtension.setSetExtension(setExtension);
            iq.setDynamicExtension(dynamicExtension);

            Packet packet = getReply(iq);
            if (packet instanceof CoworkersIQ) {
                iq = (CoworkersIQ) packet;
            }
            if ((iq.getDynamic() != null) && (iq.getDynamic().getSetExtension() != null)) {
                ResultSetExtension resultSetExtension = iq.getDynamic().getSetExtension();
                result = new DynamicResult(target, resultSetExtension.getFirst().getValue(), resultSetExtension.getLast(), resultSetExtension.getCount());
            }
        }
        return result;
    }

    /**
     * A reminder value object with two ways to fill it. One constructor parses a received
     * extension; the other is the empty constructor, which getUnreadRemind fills through the
     * setters from database columns.
     */
    class RyXMPPCoworkerRemind implements RyCoworkerRemind {
        /**
         * Each instance has its own format. UTC is applied only in the extension constructor, and
         * the pattern has no zone part, so any trailing text after the seconds is ignored by
         * parse.
         */
        public final DateFormat XEP_0091_UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        private String type;
        private String comId;
        private String dynamicId;
        private String from;
        private Date stamp;

        /**
         * Leaves every field null until the setters run.
         */
        public RyXMPPCoworkerRemind() {

        }

        public RyXMPPCoworkerRemind(CoworkerRemindExtension remindExtension) {
            // Setting UTC makes the stamp text be read as UTC rather than device local time.
            XEP_0091_UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

            this.type = remindExtension.getType();
            this.comId = remindExtension.getComId();
            this.dynamicId = remindExtension.getDynamicId();
            this.from = remindExtension.getFrom();
            try {
                // An unparsable stamp falls back to the current time, so getStamp is never null
                // after this constructor.
                this.stamp = XEP_0091_UTC_FORMAT.parse(remindExtension.getStamp());
            } catch (ParseException e) {
                this.stamp = new Date();
                e.printStackTrace();
            }
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getComId() {
            return comId;
        }

        @Override
        public String getDynamicId() {
            return dynamicId;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public Date getStamp() {
            return stamp;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setComId(String comId) {
            this.comId = comId;
        }

        public void setDynamicId(String dynamicId) {
            this.dynamicId = dynamicId;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setStamp(Date stamp) {
            this.stamp = stamp;
        }
    }

}
