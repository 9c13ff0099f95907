package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline store of the XMPP stand-in (the messenger's XMPP server can't be had here): messages
 * (and subscription requests) for a user who is away, handed out by Vysper at the user's next
 * available presence. Messages get an XEP-0203 delay with the time they were stored; bare receipts
 * and read markers are not kept.
 */
final class Offline implements OfflineStorageProvider {

    private static final String RECEIPTS = "urn:xmpp:receipts";
    private static final String MARKERS = "urn:xmpp:chat-markers:0";

    private final Map<String, List<Stanza>> stored = new HashMap<String, List<Stanza>>();

    /** From Vysper's delivery: what XEP-0160 says to keep. */
    public void receive(Stanza stanza) {
        if (stanza.getTo() == null) {
            return;
        }
        String type = stanza.getAttributeValue("type");
        if ("message".equals(stanza.getName())) {
            if (type == null || "chat".equals(type) || "normal".equals(type)) {
                store(Stanzas.bare(stanza.getTo()), stanza);
            }
        } else if ("presence".equals(stanza.getName())) {
            if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type)
                    || "unsubscribed".equals(type)) {
                add(Stanzas.bare(stanza.getTo()), stanza);
            }
        }
    }

    /** Keeps a message for a user (any type; the stand-in's services call this). */
    void store(String bareJid, Stanza message) {
        boolean hasBody = Stanzas.child(message, "body") != null;
        if (!hasBody && (Stanzas.child(message, "received", RECEIPTS) != null
                || Stanzas.child(message, "displayed", MARKERS) != null)) {
            return;
        }
        XMLElement delay = Stanzas.child(message, "delay", Stanzas.DELAY);
        add(bareJid, delay != null ? message : Stanzas.withChild(message, Stanzas.delay(System.currentTimeMillis())));
    }

    private synchronized void add(String bareJid, Stanza stanza) {
        List<Stanza> list = stored.get(bareJid);
        if (list == null) {
            list = new ArrayList<Stanza>();
            stored.put(bareJid, list);
        }
        list.add(stanza);
    }

    public synchronized Collection<Stanza> getStanzasForBareJID(String bareJID) {
        List<Stanza> list = stored.remove(bareJID.toLowerCase());
        return list == null ? new ArrayList<Stanza>() : list;
    }
}
