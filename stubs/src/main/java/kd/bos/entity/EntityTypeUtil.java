/* Stand-in of the host platform's EntityTypeUtil, written from what this project calls: a bill type's filter columns. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {

    /** One column {fieldName, caption} for each header field but the key and the collections. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty property : entityType.getProperties().values()) {
            if ("id".equals(property.getName()) || property.isCollection()) {
                continue;
            }
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", property.getName());
            column.put("caption", property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            columns.add(column);
        }
        return columns;
    }
}
