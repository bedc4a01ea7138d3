// Stand-in for the business platform's StringUtils.
package kd.bos.dataentity.utils;

public final class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
