package standin.xmpp;

import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ComponentInfoRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Identity;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ServiceDiscoveryRequestException;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.util.ArrayList;
import java.util.List;

import standin.Users;

/**
 * A service of the XMPP stand-in on a subdomain of im.company.example (the messenger's servers can't be
 * had here): its disco#info (a generic component identity and its features), and the messages and
 * presences Vysper routes to its jids. The service's IQs are handled by handlers registered with
 * the server (see {@link Stanzas.IqHandler}), which run in the requesting session.
 */
abstract class Service extends DefaultDiscoAwareModule implements Component, ComponentInfoRequestListener {

    private final String subdomain;
    private final String name;
    private final String[] features;

    Service(String subdomain, String name, String... features) {
        this.subdomain = subdomain;
        this.name = name;
        this.features = features;
    }

    /** The service's jid, e.g. coworkers.im.company.example. */
    String service() {
        return subdomain + "." + Users.DOMAIN;
    }

    public String getSubdomain() {
        return subdomain;
    }

    @Override
    public String getName() {
        return name + " (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addComponentInfoRequestListeners(List<ComponentInfoRequestListener> listeners) {
        listeners.add(this);
    }

    public List<InfoElement> getComponentInfosFor(InfoRequest request) throws ServiceDiscoveryRequestException {
        if (request.getTo() == null || !service().equals(request.getTo().getDomain()) || request.getTo().isNodeSet()
                || request.getNode() != null) {
            return null;
        }
        List<InfoElement> infos = new ArrayList<InfoElement>();
        infos.add(new Identity("component", "generic", name));
        for (String feature : features) {
            infos.add(new Feature(feature));
        }
        return infos;
    }

    /** A message or presence to the service or one of its jids (from = the sender's full jid). */
    void handle(Stanza stanza) {
        // this service takes none
    }

    public StanzaProcessor getStanzaProcessor() {
        return new StanzaProcessor() {
            public void processStanza(ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext,
                    Stanza stanza, SessionStateHolder sessionStateHolder) {
                handle(stanza);
            }

            public void processTLSEstablished(SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
                throw new UnsupportedOperationException("a service has no stream");
            }
        };
    }
}
