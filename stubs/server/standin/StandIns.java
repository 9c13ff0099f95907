package standin;

import java.lang.reflect.Method;

/**
 * Stand-in servers for the app's back ends, which can't be had here (see README, "Stand-ins").
 * Each area's server binds its own port on 127.0.0.1 once per JVM; startAll() may be called again.
 * main() starts them all and keeps them up until the process ends.
 */
public final class StandIns {

    /** Each area's server class, with a static start() that binds its port (or finds it already bound). */
    private static final String[] SERVERS = {
            "standin.main.MainServer",      // base_ws, base_mxp, base_group_assistant, base_other, meetings
            "standin.wallet.WalletServer",  // base_wallet, base_lm_url
            "standin.out.OutServer",        // base_out_wallet_url, base_out_esb, base_out_chain, Shenzhou token
            "standin.cloud.CloudServer",    // the cloud disk (assets/config.properties)
            "standin.xmpp.XmppServer",      // XMPP on sys_host:sys_port
    };

    private static boolean started;

    private StandIns() {
    }

    public static synchronized void startAll() {
        if (started) {
            return;
        }
        for (String name : SERVERS) {
            try {
                Method start = Class.forName(name).getMethod("start");
                start.invoke(null);
            } catch (ClassNotFoundException e) {
                // that area's stand-in is not on the class path
            } catch (Exception e) {
                throw new IllegalStateException("stand-in " + name + " did not start", e);
            }
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("stand-ins up on 127.0.0.1");
        Thread.currentThread().join();
    }
}
