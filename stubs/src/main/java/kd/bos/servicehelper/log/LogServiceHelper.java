/* Stand-in of the host platform's LogServiceHelper, written from what this project calls: stores the operation log record. */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.DataStore;

public class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(OpLogAppInfo info) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_operationlog"));
        log.set("app", info.getBizAppID());
        log.set("object", info.getBizObjID());
        log.set("operation", info.getOpName());
        log.set("description", info.getOpDescription());
        DataStore.save(log);
    }
}
