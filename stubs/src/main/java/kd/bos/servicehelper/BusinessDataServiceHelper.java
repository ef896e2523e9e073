/* Stand-in of the host platform's BusinessDataServiceHelper, written from what this project calls: loads copies of whole records from the store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.loadByPk(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.loadByPk(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }
}
