/* Stand-in of the host platform's CollectionUtils, written from what this project calls. */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
