package cn.drasalio.android.codec.binary;

/**
 * Base64 (RFC 4648). The upload part list names each part by the URL-safe form of its SHA-1,
 * without padding.
 */
public class Base64 {

    private static final char[] URL_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * URL-safe alphabet ('-' and '_' in place of '+' and '/'), no padding and no line breaks: 20
     * bytes give 27 characters.
     */
    public static String encodeBase64URLSafeString(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder((binaryData.length * 4 + 2) / 3);
        int i = 0;
        for (; i + 2 < binaryData.length; i += 3) {
            int n = ((binaryData[i] & 0xff) << 16) | ((binaryData[i + 1] & 0xff) << 8) | (binaryData[i + 2] & 0xff);
            sb.append(URL_SAFE_ALPHABET[(n >> 18) & 0x3f]).append(URL_SAFE_ALPHABET[(n >> 12) & 0x3f])
                    .append(URL_SAFE_ALPHABET[(n >> 6) & 0x3f]).append(URL_SAFE_ALPHABET[n & 0x3f]);
        }
        int rest = binaryData.length - i;
        if (rest == 1) {
            int n = (binaryData[i] & 0xff) << 16;
            sb.append(URL_SAFE_ALPHABET[(n >> 18) & 0x3f]).append(URL_SAFE_ALPHABET[(n >> 12) & 0x3f]);
        } else if (rest == 2) {
            int n = ((binaryData[i] & 0xff) << 16) | ((binaryData[i + 1] & 0xff) << 8);
            sb.append(URL_SAFE_ALPHABET[(n >> 18) & 0x3f]).append(URL_SAFE_ALPHABET[(n >> 12) & 0x3f])
                    .append(URL_SAFE_ALPHABET[(n >> 6) & 0x3f]);
        }
        return sb.toString();
    }
}
