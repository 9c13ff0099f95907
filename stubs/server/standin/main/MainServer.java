package standin.main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's main back end on 127.0.0.1:18080, one handler per root:
 * /ws (base_ws: MdRestClient, SupplierRestClient, the login captcha), /ws/group (GroupRestClient),
 * /ws/mapservice/files/down (the file downloads), /mxp (base_mxp: ServiceRestClient), /ga
 * (base_group_assistant), /other (base_other: banners and linked pages), /meeting (the meeting
 * server), /countly (usage reports) and /ws/chain (standin.out.Chain's user search). All state is
 * kept in memory for the life of the JVM.
 */
public final class MainServer {

    public static final int PORT = 18080;

    private static HttpServer server;
    /** the roots whose records Seen reads */
    static WsRoot ws;
    static MxpRoot mxp;
    static CountlyRoot countly;

    private MainServer() {
    }

    /** Binds the port once per JVM; does nothing when it is already bound. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ws = new WsRoot();
        s.createContext(WsRoot.ROOT, ws);
        s.createContext(GroupRoot.ROOT, new GroupRoot());
        s.createContext(Files.ROOT, new Files());
        mxp = new MxpRoot();
        s.createContext(MxpRoot.ROOT, mxp);
        s.createContext(AssistantRoot.ROOT, new AssistantRoot());
        s.createContext(OtherRoot.ROOT, new OtherRoot());
        s.createContext(MeetingRoot.ROOT, new MeetingRoot());
        countly = new CountlyRoot();
        s.createContext(CountlyRoot.ROOT, countly);
        s.createContext(standin.out.Chain.WS_ROOT, standin.out.Chain.userSearch(new standin.out.Chain.Sessions() {
            @Override
            public String uid(String sessionKey) {
                Accounts.Session x = Accounts.session(sessionKey);
                return x == null ? null : x.user.uid;
            }
        }));
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("main stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
