/* Stand-in of the host platform's DeleteServiceHelper, written from what this project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
