/* Stand-in of the host platform's ListDataProvider, written from what this project calls: a page of the list entity's stored records. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DataStore;

public class ListDataProvider {

    private String entityId;

    /** The host names the list's entity. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId));
        List<DynamicObject> records = DataStore.load(entityId, null);
        page.addAll(records.subList(Math.min(start, records.size()), Math.min(start + limit, records.size())));
        return page;
    }
}
