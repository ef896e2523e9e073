/* Stand-in of the host platform's QueryServiceHelper, written from what this project calls. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * Ignores orderBy, unlike the platform; rows come in stored order.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
