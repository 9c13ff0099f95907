package standin.main;

/**
 * What the back end's operators do on its own console, for the tests that start from what they publish
 * (a new release of the app or of a module published while the app runs).
 */
public final class Console {

    private Console() {
    }

    /** Publishes a release of the app: /version offers it from now on. */
    public static void publishRelease(String version, int build, String note) {
        MainServer.ws.publish(version, build, note, false);
    }

    /** Publishes a new release of a module (a new bundle whose page shows the note). */
    public static void publishModule(String identifier, String version, int build, String note) {
        MainServer.ws.publishModule(identifier, version, build, note);
    }
}
