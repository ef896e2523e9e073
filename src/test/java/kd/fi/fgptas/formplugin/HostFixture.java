package kd.fi.fgptas.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the stand-in host: an empty store, stored records, the ocr_system parameter. */
public final class HostFixture {

    private HostFixture() {
    }

    public static void reset() {
        DataStore.clear();
        RequestContext.set(new RequestContext());
    }

    /** Stores a record of the entity with the given field values (name, value, name, value...). */
    public static DynamicObject store(String entity, Object... values) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    public static void ocrSystem(String value) {
        store("fgptas_paramconfig", "number", "ocr_system", "value", value);
    }

    public static Map<String, Object> values(Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put((String) values[i], values[i + 1]);
        }
        return map;
    }
}
