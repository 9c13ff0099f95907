package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.List;

import standin.SsoTokens;

/**
 * Light apps (urn:xmpp:rooyee:rtp:v1) on rtp.im.company.example and the service center's hot channels
 * (urn:xmpp:rooyee:servicecenter:hotchannel:v1), part of the XMPP stand-in (the messenger's XMPP
 * server can't be had here). The platform offers no light app and no config here; the passport is
 * an SSO token of the user, which the other stand-ins accept.
 */
final class LightApps extends Service {

    static final String NAMESPACE = "urn:xmpp:rooyee:rtp:v1";
    static final String HOT_CHANNEL = "urn:xmpp:rooyee:servicecenter:hotchannel:v1";

    LightApps() {
        super("rtp", "Light apps", NAMESPACE);
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("query", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                XMLElement child = iq.getFirstInnerElement().getFirstInnerElement();
                String name = child == null ? null : child.getName();
                StanzaBuilder reply = reply(iq, from).startInnerElement("query", NAMESPACE);
                if ("passport".equals(name)) {
                    reply.startInnerElement("passport", NAMESPACE)
                            .addText(SsoTokens.issue(Stanzas.userName(Stanzas.bare(from)))).endInnerElement();
                } else if (!"applications".equals(name) && !"configs".equals(name)) {
                    return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
                }
                return reply.endInnerElement().build();
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(HOT_CHANNEL, new Stanzas.IqHandler("query", HOT_CHANNEL) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                return reply(iq, from).startInnerElement("query", HOT_CHANNEL).startInnerElement("items", HOT_CHANNEL)
                        .startInnerElement("item", HOT_CHANNEL).addAttribute("channel", "news")
                        .addAttribute("name", "News").endInnerElement().endInnerElement().endInnerElement().build();
            }
        }));
    }
}
