package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ServerInfoRequestListener;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Users;

/**
 * XEP-0054 vcard-temp of the XMPP stand-in (the messenger's XMPP server can't be had here). A set
 * stores the card as received and a get gives it back unchanged; an unknown card is
 * item-not-found. Each user of {@link Users} starts with a card (FN, SEX, TITLE, ORG, TEL, EMAIL).
 * (Vysper's own vcard module answers a get with the card as escaped text, which no client reads.)
 */
final class VCards extends DefaultDiscoAwareModule implements ServerInfoRequestListener {

    static final String NAMESPACE = "vcard-temp";

    private final Map<String, XMLElement> cards = new HashMap<String, XMLElement>();

    VCards() {
        for (Users.User user : Users.all()) {
            cards.put(user.jid(), seed(user));
        }
    }

    private static XMLElement seed(Users.User user) {
        XMLElementBuilder card = new XMLElementBuilder("vCard", NAMESPACE);
        text(card, "FN", user.name);
        text(card, "NICKNAME", user.uid);
        text(card, "SEX", Organization.sex(user));
        text(card, "TITLE", Organization.position(user));
        card.startInnerElement("ORG", NAMESPACE);
        text(card, "ORGNAME", Organization.COMPANY);
        text(card, "ORGUNIT", user.department);
        card.endInnerElement();
        card.startInnerElement("TEL", NAMESPACE);
        card.startInnerElement("CELL", NAMESPACE).endInnerElement();
        text(card, "NUMBER", user.mobile);
        card.endInnerElement();
        card.startInnerElement("TEL", NAMESPACE);
        card.startInnerElement("WORK", NAMESPACE).endInnerElement();
        card.startInnerElement("VOICE", NAMESPACE).endInnerElement();
        text(card, "NUMBER", Organization.phone(user));
        card.endInnerElement();
        card.startInnerElement("EMAIL", NAMESPACE);
        card.startInnerElement("INTERNET", NAMESPACE).endInnerElement();
        text(card, "USERID", user.email);
        card.endInnerElement();
        return card.build();
    }

    private static void text(XMLElementBuilder builder, String name, String value) {
        builder.startInnerElement(name, NAMESPACE).addText(value == null ? "" : value).endInnerElement();
    }

    @Override
    public String getName() {
        return "vcard-temp (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addServerInfoRequestListeners(List<ServerInfoRequestListener> listeners) {
        listeners.add(this);
    }

    public List<InfoElement> getServerInfosFor(InfoRequest request) {
        if (request.getNode() != null) {
            return null;
        }
        List<InfoElement> infos = new ArrayList<InfoElement>();
        infos.add(new Feature(NAMESPACE));
        return infos;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("vCard", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                if (set) {
                    synchronized (cards) {
                        cards.put(Stanzas.bare(from), iq.getFirstInnerElement());
                    }
                    return reply(iq, from).build();
                }
                String owner = iq.getTo() != null ? Stanzas.bare(iq.getTo()) : Stanzas.bare(from);
                XMLElement card;
                synchronized (cards) {
                    card = cards.get(owner);
                }
                if (card == null) {
                    return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
                }
                return reply(iq, from).addPreparedElement(card).build();
            }
        }));
    }
}
