package com.veldevia.tools;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 出站版工具方法
 */
public class OutUtil {

    private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);");

    /**
     * 把数字字符引用（&#20013; 或 &#x4E2D;）还原成字符，其余文字不变；null 原样返回。
     */
    public static String characterReferenceDecode(String str) {
        if (str == null) {
            return null;
        }
        Matcher m = CHARACTER_REFERENCE.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1);
            int codePoint;
            try {
                codePoint = ref.charAt(0) == 'x' || ref.charAt(0) == 'X'
                        ? Integer.parseInt(ref.substring(1), 16) : Integer.parseInt(ref);
            } catch (NumberFormatException e) {
                continue;
            }
            if (!Character.isValidCodePoint(codePoint)) {
                continue;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 文件大小的显示：512B、1.5KB、2.31MB、1.02GB
     */
    public static String showSuitableLength(long length) {
        if (length < 1024) {
            return length + "B";
        } else if (length < 1024L * 1024) {
            return String.format(Locale.US, "%.1fKB", length / 1024f);
        } else if (length < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", length / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fGB", length / (1024f * 1024 * 1024));
    }
}
