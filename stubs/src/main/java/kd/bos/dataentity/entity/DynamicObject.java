/*
 * Stand-in of the host platform's DynamicObject, written from what this project calls: a record whose
 * values follow the kinds of its type's fields. The primary key is the property "id".
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.state = new DataEntityState(type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null && property.isCollection()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
            values.put(name, rows);
            return rows;
        }
        Object value = property == null ? null : property.getDefault();
        if (value instanceof OrmLocaleValue) {
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        Object old = get(name);
        Object converted = property == null ? value : property.convert(value);
        values.put(name, converted);
        if (!isSame(old, converted)) {
            state.setDirty(name);
        }
    }

    /** Equal values; records count as equal when their primary keys are. */
    public static boolean isSame(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
