package standin.out;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the out package's back ends on 127.0.0.1:18082, state in memory:
 * /outwallet (base_out_wallet_url: the guides' wallet, {@link OutWallet}), /esb (base_out_esb: sign,
 * guide accounts and withdrawals, {@link Esb}), /chain (base_out_chain: the suppliers' unread
 * counts, {@link Chain}; its user search is mounted by the main stand-in), /shenzhou (the Shenzhou
 * wallet's token and start page, {@link Shenzhou}) and /course (course files, {@link Courses}).
 * Wallet users are the users of standin.Users with a guide, salesman or wallet role.
 */
public final class OutServer {

    public static final int PORT = 18082;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;

    private OutServer() {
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
            throw new IllegalStateException("out stand-in did not start", e);
        }
        OutWallet wallet = new OutWallet();
        s.createContext(OutWallet.ROOT, wallet);
        s.createContext(Esb.ROOT, new Esb(wallet));
        s.createContext(Chain.ROOT, Chain.unread());
        s.createContext(Shenzhou.ROOT, new Shenzhou(wallet));
        s.createContext(Courses.ROOT, new Courses(BASE + Courses.ROOT));
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    /** The SMS code this run sends for every pay password reset. */
    public static String smsCode() {
        return OutWallet.SMS_CODE;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("out stand-in on " + BASE + " (SMS code " + smsCode() + ")");
        Thread.currentThread().join();
    }
}
