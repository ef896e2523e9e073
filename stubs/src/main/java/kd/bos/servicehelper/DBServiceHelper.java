/* Stand-in of the host platform's DBServiceHelper, written from what this project calls: ids from one sequence. */
package kd.bos.servicehelper;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        return DataStore.genLongIds(count);
    }
}
