/* Stand-in of the host platform's StringUtils, written from what this project calls: the same checks as the data entity one. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
