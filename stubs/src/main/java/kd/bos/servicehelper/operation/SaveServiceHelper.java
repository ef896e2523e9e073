/* Stand-in of the host platform's SaveServiceHelper, written from what this project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] records) {
        Object[] pks = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            DataStore.save(records[i]);
            pks[i] = records[i].getPkValue();
        }
        return pks;
    }
}
