/*
 * Stand-in for jpinyin under its old package name (opensource.jpinyin), which is not served:
 * Maven Central serves the same library as com.github.stuxuhai:jpinyin, whose PinyinHelper does
 * the conversion. The old API declared no checked exception, so the served one's PinyinException
 * is rethrown unchecked.
 */
package opensource.jpinyin;

import com.github.stuxuhai.jpinyin.PinyinException;

public final class PinyinHelper {

    private PinyinHelper() {
    }

    public static String convertToPinyinString(String str, String separator, PinyinFormat pinyinFormat) {
        try {
            return com.github.stuxuhai.jpinyin.PinyinHelper.convertToPinyinString(str, separator, pinyinFormat.served);
        } catch (PinyinException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
