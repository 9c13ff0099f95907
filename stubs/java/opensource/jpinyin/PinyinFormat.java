/*
 * Stand-in for jpinyin under its old package name (opensource.jpinyin), which is not served:
 * Maven Central serves the same library as com.github.stuxuhai:jpinyin. The formats map one to
 * one onto the served com.github.stuxuhai.jpinyin.PinyinFormat.
 */
package opensource.jpinyin;

public enum PinyinFormat {
    WITH_TONE_MARK(com.github.stuxuhai.jpinyin.PinyinFormat.WITH_TONE_MARK),
    WITHOUT_TONE(com.github.stuxuhai.jpinyin.PinyinFormat.WITHOUT_TONE),
    WITH_TONE_NUMBER(com.github.stuxuhai.jpinyin.PinyinFormat.WITH_TONE_NUMBER);

    final com.github.stuxuhai.jpinyin.PinyinFormat served;

    PinyinFormat(com.github.stuxuhai.jpinyin.PinyinFormat served) {
        this.served = served;
    }
}
