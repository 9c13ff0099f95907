package cn.drasalio.android.codec.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests over byte arrays.
 */
public class DigestUtils {

    /**
     * @return the 20-byte SHA-1 digest of data
     */
    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }
}
