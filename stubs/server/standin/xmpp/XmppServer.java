package standin.xmpp;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.cryptography.BogusTrustManagerFactory;
import org.apache.vysper.xmpp.cryptography.InputStreamBasedTLSContextFactory;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.core.base.handler.IQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

import standin.Users;

/**
 * Stand-in for the messenger's XMPP server (which can't be had here) on 127.0.0.1:5222, domain
 * im.company.example (sys_domain), speaking the protocol of the app's SDK.
 * Apache Vysper 0.7 does the standard work: streams, STARTTLS (a self-signed key made by the JDK's
 * keytool at start), SASL PLAIN against {@link Users}, sessions, roster, presence, one-to-one
 * messages, offline storage, disco and ping. This stand-in adds what the app's protocol needs:
 * binding of the requested resource ({@link Binding}), vCards ({@link VCards}), presence probes
 * and pending subscription requests ({@link Presences}), the message archive ({@link Archive}),
 * the organisation tree ({@link Organization}), group chats ({@link Muc}), discussions
 * ({@link Discussions}), offline files with their HTTP service on 127.0.0.1:5280
 * ({@link OfflineFiles}), coworker posts ({@link Coworkers}), light apps and hot channels
 * ({@link LightApps}) and the server's own disco answers ({@link ServerInfo}). Vysper 0.7's own
 * mina-core 2.0.2 now and then holds data back after STARTTLS, so the pom brings mina-core 2.0.27.
 * All state is kept in memory for the life of the JVM.
 */
public final class XmppServer {

    public static final int PORT = 5222;

    private static final String KEYSTORE_PASSWORD = "standin";

    private static DefaultServerRuntimeContext context;

    private static Archive archive;

    private static Muc muc;

    private XmppServer() {
    }

    /** Binds the port once per JVM; does nothing when it is already bound. */
    public static synchronized void start() {
        if (context != null || !free(PORT) || !free(OfflineFiles.HTTP_PORT)) {
            return;
        }
        try {
            context = build();
        } catch (BindException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException("XMPP stand-in did not start", e);
        }
    }

    /** The resources the user is signed in with now, one per live session (empty when offline). */
    public static List<String> resources(String uid) {
        DefaultServerRuntimeContext ctx = context;
        List<String> list = new ArrayList<String>();
        if (ctx != null) {
            list.addAll(ctx.getResourceRegistry().getBoundResources(new EntityImpl(uid, Users.DOMAIN, null), true));
        }
        return list;
    }

    /** The language of the user's last organisation tree request ("en", "" for the default), null before one. */
    public static String organizationLanguage(String uid) {
        return Organization.language(uid + "@" + Users.DOMAIN);
    }

    /**
     * Makes users (bare jid to affiliation) members of a group chat, for the main stand-in's group
     * service; false when the room does not exist.
     */
    public static boolean addGroupMembers(String roomJid, Map<String, String> affiliations) {
        Muc m = muc;
        return m != null && m.addMembers(roomJid, affiliations);
    }

    /** Puts a chat message into the server's archive as sent by the user from another device (resource "tablet"). */
    public static void archiveChat(String fromUid, String toUid, String body) {
        Entity from = new EntityImpl(fromUid, Users.DOMAIN, "tablet");
        archive.archiveChat(from, new EntityImpl(toUid, Users.DOMAIN, null), body);
    }

    /**
     * A message of the back end's push service to a user, from one of its senders that the app
     * tells apart by the jid ("admin..." system notices, "notice==..." notices, "service_no==..."
     * and "ser_no_..." service numbers): delivered, or kept offline. type: chat, normal...
     */
    public static void push(String fromJid, String toUid, String type, String body) {
        push(fromJid, toUid, type, body, null);
    }

    /** The same, with the message properties the back end adds (a mail or to-do notice's mc_sender...). */
    public static void push(String fromJid, String toUid, String type, String body, Map<String, String> properties) {
        StanzaBuilder message = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(fromJid),
                new EntityImpl(toUid, Users.DOMAIN, null), MessageStanzaType.valueOfWithDefault(type), null, body);
        message.addAttribute("id", Stanzas.nextId());
        if (properties != null) {
            String ns = "http://www.jivesoftware.com/xmlns/xmpp/properties";
            message.startInnerElement("properties", ns);
            for (Map.Entry<String, String> p : properties.entrySet()) {
                message.startInnerElement("property", ns).startInnerElement("name", ns).addText(p.getKey()).endInnerElement()
                        .startInnerElement("value", ns).addAttribute("type", "string").addText(p.getValue())
                        .endInnerElement().endInnerElement();
            }
            message.endInnerElement();
        }
        Stanzas.deliver(new EntityImpl(toUid, Users.DOMAIN, null), message.build());
    }

    private static boolean free(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed anyway
                }
            }
        }
    }

    private static ExecutorService oneThread(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Assembles Vysper as its XMPPServer.start() does, with the stand-in's parts put in. */
    private static DefaultServerRuntimeContext build() throws Exception {
        Entity serverEntity = new EntityImpl(null, Users.DOMAIN, null);
        Accounts accounts = new Accounts();
        Offline offline = new Offline();
        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(accounts);
        storage.add(new MemoryRosterManager());
        storage.add(offline);

        Binding.Registry registry = new Binding.Registry();
        // one delivery thread, so that stanzas reach their receivers in the order they were sent
        DeliveringInternalInboundStanzaRelay internalRelay = new DeliveringInternalInboundStanzaRelay(serverEntity,
                registry, accounts, offline) {
            {
                executor.shutdown();
                executor = oneThread("xmpp-standin-relay");
            }
        };
        StanzaRelayBroker relay = new StanzaRelayBroker();
        relay.setInternalRelay(internalRelay);

        ServerFeatures features = new ServerFeatures();
        List<SASLMechanism> mechanisms = new ArrayList<SASLMechanism>();
        mechanisms.add(new Plain());
        features.setAuthenticationMethods(mechanisms);
        features.setStartTLSRequired(false);
        features.setRelayingToFederationServers(false);

        archive = new Archive();
        List<HandlerDictionary> dictionaries = new ArrayList<HandlerDictionary>();
        // the stand-in's handlers come first: the lookup takes the first dictionary that answers
        dictionaries.add(new DefaultHandlerDictionary(new IQHandler() {
            // the answer of a client to the server (a roster push, a ping) ends here; Vysper 0.7
            // answers it with an error
            @Override
            public boolean verify(Stanza stanza) {
                String type = stanza.getAttributeValue("type");
                return super.verify(stanza) && ("result".equals(type) || "error".equals(type))
                        && (stanza.getTo() == null || Users.DOMAIN.equals(stanza.getTo().getFullQualifiedName()));
            }

            @Override
            protected Stanza executeIQLogic(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                    boolean outboundStanza, SessionContext sessionContext) {
                return null;
            }
        }));
        dictionaries.add(new DefaultHandlerDictionary(archive.messageHandler()));
        dictionaries.add(new DefaultHandlerDictionary(new Presences()));
        dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND,
                new Binding.BindHandler()));
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.sasl.SASLStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary());

        InputStreamBasedTLSContextFactory tls = new InputStreamBasedTLSContextFactory(new FileInputStream(keystore()));
        tls.setPassword(KEYSTORE_PASSWORD);
        tls.setTrustManagerFactory(new BogusTrustManagerFactory());
        DefaultServerRuntimeContext ctx = new DefaultServerRuntimeContext(serverEntity, relay, features, dictionaries,
                registry) {
            // the TLS context is made as the first client opens a stream, from the security providers in
            // place then: the test host puts Robolectric's Conscrypt first after the stand-ins are up, and
            // the JDK's TLS, made before that, fails under it
            @Override
            public SSLContext getSslContext() {
                try {
                    return tls.getSSLContext();
                } catch (Exception e) {
                    throw new IllegalStateException("XMPP stand-in: no TLS context", e);
                }
            }

            // one processing thread (Vysper's own has ten), so that a session's stanzas are handled in the order they came
            private final StanzaProcessor processor = new QueuedStanzaProcessor(new ProtocolWorker()) {
                {
                    executor.shutdown();
                    executor = oneThread("xmpp-standin-stanzas");
                }
            };

            @Override
            public StanzaProcessor getStanzaProcessor() {
                return processor;
            }
        };
        ctx.setStorageProviderRegistry(storage);
        relay.setServerRuntimeContext(ctx);
        internalRelay.setServerRuntimeContext(ctx);
        Stanzas.init(ctx, offline);

        ctx.addModule(new ServiceDiscoveryModule());
        ctx.addModule(new RosterModule());
        ctx.addModule(new XmppPingModule());
        ctx.addModule(new VCards());
        ctx.addModule(archive);
        ctx.addModule(new Organization());
        muc = new Muc(archive);
        Discussions discussions = new Discussions(archive);
        archive.setRooms(muc, discussions);
        registry.addListener(muc);
        ctx.addModule(muc);
        ctx.addModule(discussions);
        ctx.addModule(new OfflineFiles());
        ctx.addModule(new Coworkers());
        ctx.addModule(new LightApps());
        ctx.addModule(new Service("messagecenter", "Message center", "urn:xmpp:rooyee:messagecenter:v1") {
        });
        ctx.addModule(new ServerInfo());

        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        chain.addLast("loggingFilter", new StanzaLoggingFilter());
        acceptor.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
            /** MINA 2.0.27 (see the pom) asks this of a handler when the client stops sending. */
            public void inputClosed(IoSession session) {
                session.closeNow();
            }
        };
        adapter.setServerRuntimeContext(ctx);
        acceptor.setHandler(adapter);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", PORT));
        OfflineFiles.startHttp();
        return ctx;
    }

    /**
     * A JKS key store with a self-signed key for im.company.example, made by the JDK's keytool in a temp
     * folder (Vysper's STARTTLS needs one; the app's client accepts a self-signed certificate).
     */
    private static File keystore() throws IOException, InterruptedException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "xmpp-standin");
        dir.mkdirs();
        File file = new File(dir, "im.company.example.jks");
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        File tmp = new File(dir, "im.company.example." + System.nanoTime() + ".jks");
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", tmp.getPath(), "-storetype", "JKS",
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-alias", Users.DOMAIN, "-keyalg",
                "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + Users.DOMAIN, "-noprompt")
                .redirectErrorStream(true).start();
        InputStream out = process.getInputStream();
        while (out.read() >= 0) {
            // keytool's report is not needed
        }
        out.close();
        if (process.waitFor() != 0 || !tmp.isFile()) {
            throw new IOException("keytool could not make " + tmp);
        }
        if (!tmp.renameTo(file) && !file.isFile()) {
            return tmp;
        }
        return file;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("XMPP stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
