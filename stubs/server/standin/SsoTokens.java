package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SSO tokens the main stand-in hands out at login, shared with the other stand-ins in the same
 * JVM: the wallet and red-envelope stand-in takes the app's ssoToken and asks here whose it is.
 */
public final class SsoTokens {

    private static final Map<String, String> UID_BY_TOKEN = new ConcurrentHashMap<String, String>();

    private SsoTokens() {
    }

    /** A new token for a user who has just logged in. */
    public static String issue(String uid) {
        String token = "sso-" + UUID.randomUUID().toString().replace("-", "");
        UID_BY_TOKEN.put(token, uid);
        return token;
    }

    /** The uid the token was issued to, or null for an unknown (or revoked) token. */
    public static String uid(String token) {
        return token == null ? null : UID_BY_TOKEN.get(token);
    }

    /** Ends a token at logout. */
    public static void revoke(String token) {
        if (token != null) {
            UID_BY_TOKEN.remove(token);
        }
    }
}
