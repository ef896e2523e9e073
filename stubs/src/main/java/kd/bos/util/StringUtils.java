/* Stand-in of the host platform's StringUtils, written from what this project calls. */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
