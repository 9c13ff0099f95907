package standin.main;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the main stand-in was told, read by the tests that check what the app left on the back end.
 * Each record is a copy of what the stand-in keeps.
 */
public final class Seen {

    private Seen() {
    }

    /** The module opens and closes reported through /widget/monitor, oldest first. */
    public static List<JsonObject> monitor() {
        return copy(MainServer.ws.monitor);
    }

    /** The feedback the users sent, oldest first. */
    public static List<JsonObject> feedback() {
        return copy(MainServer.ws.feedback);
    }

    /** The accepted forgotten-password claims, oldest first. */
    public static List<JsonObject> passwordClaims() {
        return copy(MainServer.ws.passwordClaims);
    }

    /** The usage reports (Countly) taken under a topic, oldest first. */
    public static List<JsonObject> countly(String topic) {
        return MainServer.countly.reports(topic);
    }

    /** The ids of the service accounts the user subscribes to, in the back end's order. */
    public static List<String> subscriptions(String uid) {
        synchronized (MainServer.mxp) {
            return new ArrayList<String>(MainServer.mxp.subscribed(uid));
        }
    }

    /** Whether the user switched the service account's pushes off. */
    public static boolean pushesOff(String uid, String sid) {
        synchronized (MainServer.mxp) {
            return MainServer.mxp.pushOff.contains(uid + "|" + sid);
        }
    }

    /** The page views of service accounts' pages reported through /mxp/stat, oldest first. */
    public static List<JsonObject> serviceStats() {
        synchronized (MainServer.mxp) {
            return copyOf(MainServer.mxp.stats);
        }
    }

    /** The user of an open session, or null when the key is unknown or its session has ended. */
    public static String sessionUser(String sessionKey) {
        Accounts.Session s = Accounts.session(sessionKey);
        return s == null ? null : s.user.uid;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        synchronized (MainServer.ws) {
            return copyOf(list);
        }
    }

    private static List<JsonObject> copyOf(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }
}
