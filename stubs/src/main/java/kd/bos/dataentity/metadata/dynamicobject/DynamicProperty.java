/*
 * Stand-in of the host platform's entity property, written from what this project calls: a field of a
 * form definition with its kind (text, localetext, boolean, integer, long, decimal, date, combo,
 * basedata, mulbasedata, entry), display name and referenced entity. Values set on a field become the
 * field's kind.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicProperty {

    private final String name;

    private final String kind;

    private final LocaleString displayName;

    private final String refEntity;

    private final String entry;

    private final boolean required;

    private final String table;

    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String displayName, String refEntity, String entry,
            boolean required, String table) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.refEntity = refEntity;
        this.entry = entry;
        this.required = required;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata or mulbasedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The entry this field belongs to, null for a header field. */
    public String getEntry() {
        return entry;
    }

    public boolean isRequired() {
        return required;
    }

    /** The table an entry is mirrored to, or null. */
    public String getTable() {
        return table;
    }

    /** The row type of an entry or mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Object convert(Object value) {
        if (kind == null || isCollection() || "basedata".equals(kind) || "date".equals(kind)) {
            return value;
        }
        switch (kind) {
            case "localetext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue localeValue = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> localeValue.setItem(String.valueOf(k), v == null ? null : v.toString()));
                } else if (value != null) {
                    localeValue.putAll(new LocaleString(value.toString()));
                }
                return localeValue;
            case "boolean":
                return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
            case "integer":
                return number(value).intValue();
            case "long":
                return number(value).longValue();
            case "decimal":
                return number(value);
            default:
                return value == null ? null : value.toString();
        }
    }

    private static BigDecimal number(Object value) {
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public Object getDefault() {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "localetext":
                return new OrmLocaleValue();
            case "boolean":
            case "integer":
            case "long":
            case "decimal":
                return convert(null);
            default:
                return null;
        }
    }
}
