package standin.main;

import standin.SsoTokens;
import standin.Users;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Who is logged in: the sessions opened by the login calls, the device keys handed out for
 * keygen logins, changed passwords and the login captchas. Users and their first passwords come
 * from standin.Users; SSO tokens from standin.SsoTokens, so the other stand-ins know them.
 */
final class Accounts {

    /** R.string.base_appkey: the only app this back end serves. */
    static final String APP_KEY = "connect-appkey";

    static final class Session {
        final String key;
        final Users.User user;
        String cookie;
        String ssoToken;
        final List<String> ssoTokens = new ArrayList<String>();
        String secretKey;
        String accessToken;
        String deviceId;

        Session(String key, Users.User user) {
            this.key = key;
            this.user = user;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new HashMap<String, Session>();
    /** device key -> the session it was issued with (its user and device) */
    private static final Map<String, Session> DEVICE_KEYS = new HashMap<String, Session>();
    /** passwords changed through /password/update, by uid */
    private static final Map<String, String> PASSWORDS = new HashMap<String, String>();
    /** the captcha text last shown for a user name */
    private static final Map<String, String> CAPTCHAS = new HashMap<String, String>();

    private Accounts() {
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static String name(String username) {
        return username == null ? null : username.trim().toLowerCase();
    }

    /** The user when the password is the user's current one, else null. */
    static synchronized Users.User check(String uid, String password) {
        Users.User u = uid == null ? null : Users.get(uid);
        if (u == null || password == null) {
            return null;
        }
        String current = PASSWORDS.containsKey(uid) ? PASSWORDS.get(uid) : u.password;
        return current.equals(password) ? u : null;
    }

    static synchronized void setPassword(String uid, String password) {
        PASSWORDS.put(uid, password);
    }

    /**
     * Reads a password that DESUtils.encryptString(appKey, password) encrypted: DES/CBC/PKCS5 with
     * the first 8 bytes of the app key as key and IV, Base64. Null when it does not decrypt.
     */
    static String decrypt(String appKey, String base64) {
        try {
            byte[] key = appKey.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key, 0, 8));
            byte[] data = Base64.getMimeDecoder().decode(base64);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new session for the user. With a device id it also carries an access token and the
     * device key of that device: a new one after a password login (any older key of the device is
     * dropped), the same one after a key login.
     */
    static synchronized Session open(Users.User user, String deviceId, String secretKey) {
        Session s = new Session(random(16), user);
        s.cookie = "mip_session=" + random(12);
        s.ssoToken = SsoTokens.issue(user.uid);
        s.ssoTokens.add(s.ssoToken);
        if (deviceId != null) {
            if (secretKey == null) {
                for (Iterator<Session> it = DEVICE_KEYS.values().iterator(); it.hasNext(); ) {
                    Session old = it.next();
                    if (old.user == user && deviceId.equals(old.deviceId)) {
                        it.remove();
                    }
                }
                secretKey = random(20);
            }
            s.deviceId = deviceId;
            s.secretKey = secretKey;
            s.accessToken = random(16);
            DEVICE_KEYS.put(secretKey, s);
        }
        SESSIONS.put(s.key, s);
        return s;
    }

    static synchronized Session session(String key) {
        return key == null ? null : SESSIONS.get(key);
    }

    /** The user of a device key, when it was issued to this device. */
    static synchronized Users.User deviceKey(String secretKey, String deviceId) {
        Session s = secretKey == null ? null : DEVICE_KEYS.get(secretKey);
        return s != null && s.deviceId.equals(deviceId) ? s.user : null;
    }

    /** New cookie and SSO token for the session; the earlier tokens stay valid until logout. */
    static synchronized void renew(Session s) {
        s.cookie = "mip_session=" + random(12);
        s.ssoToken = SsoTokens.issue(s.user.uid);
        s.ssoTokens.add(s.ssoToken);
    }

    /** Ends the session, its SSO tokens and its device key (logging out forgets the device). */
    static synchronized void close(Session s) {
        SESSIONS.remove(s.key);
        for (String t : s.ssoTokens) {
            SsoTokens.revoke(t);
        }
        if (s.secretKey != null) {
            DEVICE_KEYS.remove(s.secretKey);
        }
    }

    /** The user an SSO token belongs to, or null. */
    static Users.User bySsoToken(String token) {
        String uid = SsoTokens.uid(token);
        return uid == null ? null : Users.get(uid);
    }

    // ---- login captcha ------------------------------------------------------------------------

    /** 3x5 dot patterns of the digits 0-9, one string of 15 cells per digit, row by row. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** Draws a new 4-digit captcha for the user name and remembers its text. */
    static byte[] captcha(String username, int width, int height) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(RANDOM.nextInt(10));
        }
        synchronized (Accounts.class) {
            CAPTCHAS.put(name(username), code.toString());
        }
        int w = Math.max(40, Math.min(width, 1000));
        int h = Math.max(20, Math.min(height, 400));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, 0xF2F2F2);
            }
        }
        // four glyphs of 3x5 cells with one empty cell between them: 19 columns, 5 rows
        int cell = Math.max(1, Math.min(w / 21, h / 7));
        int left = (w - 19 * cell) / 2;
        int top = (h - 5 * cell) / 2;
        for (int d = 0; d < 4; d++) {
            String dots = DIGITS[code.charAt(d) - '0'];
            for (int i = 0; i < 15; i++) {
                if (dots.charAt(i) == '1') {
                    int x0 = left + (d * 5 + i % 3) * cell;
                    int y0 = top + (i / 3) * cell;
                    for (int y = y0; y < y0 + cell; y++) {
                        for (int x = x0; x < x0 + cell; x++) {
                            image.setRGB(x, y, 0x1E4E8C);
                        }
                    }
                }
            }
        }
        return Files.png(image);
    }

    /** True when code is the captcha last drawn for the user; each captcha is good for one try. */
    static synchronized boolean checkCaptcha(String username, String code) {
        String expected = CAPTCHAS.remove(name(username));
        return expected != null && expected.equals(code);
    }
}
