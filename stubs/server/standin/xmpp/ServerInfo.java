/*
 * Answers disco#info on the domain, when no node is given, with an im server identity, four
 * features and a result data form that carries the fixed proxy-server URL. disco#items on the
 * domain lists one item per loaded Service module. The modules are read from the context saved by
 * initialize, so initialize must run before any items request.
 */
package standin.xmpp;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Identity;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoDataForm;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ServerInfoRequestListener;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.stanza.dataforms.DataForm;
import org.apache.vysper.xmpp.stanza.dataforms.Field;

import java.util.ArrayList;
import java.util.List;

import standin.Users;

/**
 * What the XMPP stand-in's domain tells by disco (the messenger's XMPP server can't be had here):
 * the features of the app's protocol (organisation, organisation vCard, roaming, receipts), the
 * extended info form urn:xmpp:rooyee:serverinfo with the light-app platform's base URL
 * (proxy-server, on the main stand-in), and one item per service subdomain.
 */
final class ServerInfo extends DefaultDiscoAwareModule implements ServerInfoRequestListener, ItemRequestListener {

    static final String PROXY_SERVER = "http://127.0.0.1:18080/rtp";

    private ServerRuntimeContext context;

    @Override
    public String getName() {
        return "server info (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        context = serverRuntimeContext;
    }

    @Override
    protected void addServerInfoRequestListeners(List<ServerInfoRequestListener> listeners) {
        listeners.add(this);
    }

    @Override
    protected void addItemRequestListeners(List<ItemRequestListener> listeners) {
        listeners.add(this);
    }

    public List<InfoElement> getServerInfosFor(InfoRequest request) {
        if (request.getNode() != null) {
            return null;
        }
        List<InfoElement> infos = new ArrayList<InfoElement>();
        infos.add(new Identity("server", "im", "stand-in"));
        infos.add(new Feature(Organization.NAMESPACE));
        infos.add(new Feature(Organization.VCARD_NAMESPACE));
        infos.add(new Feature(Archive.NAMESPACE));
        infos.add(new Feature("urn:xmpp:receipts"));
        DataForm form = new DataForm();
        form.setType(DataForm.Type.result);
        Field formType = new Field(null, Field.Type.HIDDEN, "FORM_TYPE");
        formType.addValue("urn:xmpp:rooyee:serverinfo");
        form.addField(formType);
        Field proxy = new Field(null, null, "proxy-server");
        proxy.addValue(PROXY_SERVER);
        form.addField(proxy);
        infos.add(new InfoDataForm(form));
        return infos;
    }

    public List<Item> getItemsFor(InfoRequest request) {
        Entity to = request.getTo();
        if ((to != null && !Users.DOMAIN.equals(to.getFullQualifiedName())) || request.getNode() != null) {
            return null;
        }
        List<Item> items = new ArrayList<Item>();
        for (Object module : context.getModules()) {
            if (module instanceof Service) {
                items.add(new Item(Stanzas.jid(((Service) module).service())));
            }
        }
        return items;
    }
}
