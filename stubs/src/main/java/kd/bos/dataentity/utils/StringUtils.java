/* Stand-in of the host platform's StringUtils, written from what this project calls. */
package kd.bos.dataentity.utils;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
