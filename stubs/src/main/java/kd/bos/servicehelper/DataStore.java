/*
 * Part of the stand-in host: the in-memory store behind the service helpers, one per JVM. Loads give
 * copies. Saving gives new ids to new records and entry rows and mirrors the entries whose definition
 * names a table to that table (fid, fentryid, f<field>) and their localetext fields to <table>_l
 * (fentryid, flocaleid, f<field>), so what a form saves is what SQL reads.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    /**
     * Records live only in this static map, keyed by entity name and then by primary key as Long
     * or String, and are lost when the JVM exits, unlike the platform, which keeps them in its
     * database.
     */
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();

    private static final Set<String> TABLES = new LinkedHashSet<>();

    private static long lastId = 100000L;

    private DataStore() {
    }

    /** Empties the store and the mirrored tables. */
    public static synchronized void clear() {
        RECORDS.clear();
        TABLES.forEach(table -> DB.execute("delete from " + table));
    }

    public static synchronized long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ++lastId;
        }
        return ids;
    }

    public static synchronized void save(DynamicObject record) {
        DynamicObjectType type = record.getDataEntityType();
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = QFilter.plain(record.get(property.getName()));
            if (property.isRequired() && (value == null || value.toString().isEmpty())) {
                throw new KDBizException(ResManager.loadKDString("“%1$s”不能为空。", "DataStore_0", "bos-stub",
                        property.getDisplayName() == null ? property.getName() : property.getDisplayName()));
            }
            if (property.isCollection() && "entry".equals(property.getKind())) {
                record.getDynamicObjectCollection(property.getName()).forEach(DataStore::giveId);
            }
        }
        giveId(record);
        records(type.getName()).put(key(type, record.getPkValue()), copy(record));
        record.getDataEntityState().clearDirty();
        mirror(type, record.getPkValue(), record);
    }

    private static void giveId(DynamicObject record) {
        Object pk = record.getPkValue();
        if ("long".equals(record.getDataEntityType().getProperty("id").getKind()) && ((Number) pk).longValue() == 0L) {
            record.set("id", genLongIds(1)[0]);
        }
    }

    private static Object key(DynamicObjectType type, Object pk) {
        return "long".equals(type.getProperty("id").getKind()) ? Long.valueOf(pk.toString()) : pk.toString();
    }

    private static Map<Object, DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject loadByPk(String entity, Object pk) {
        DynamicObject record = records(entity).get(key(EntityMetadataCache.getDataEntityType(entity), pk));
        return record == null ? null : copy(record);
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        return records(entity).values().stream().filter(r -> passes(filters, r, Collections.emptyMap()))
                .map(DataStore::copy).collect(Collectors.toList());
    }

    /** Flat rows named as in the select list; one row per entry row when a path goes through an entry. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<String> select = Arrays.stream(fields.split(",")).map(String::trim).collect(Collectors.toList());
        List<String> paths = new ArrayList<>(select);
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> paths.addAll(f.getProperties()));
        }
        String entry = paths.stream().map(p -> p.split("\\.")[0]).filter(p -> entityType.getProperty(p) != null
                && "entry".equals(entityType.getProperty(p).getKind())).findFirst().orElse(null);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        select.forEach(field -> rowType.addProperty(new DynamicProperty(field, null, null, null, null, false, null)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject record : records(entity).values()) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = entry == null ? Collections.emptyMap() : Collections.singletonMap(entry, entryRow);
                if (passes(filters, record, bound)) {
                    DynamicObject row = result.addNew();
                    select.forEach(field -> row.set(field, QFilter.plain(QFilter.values(record, field, bound).get(0))));
                }
            }
        }
        return result;
    }

    private static boolean passes(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> bound) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record, bound));
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = load(entity, filters);
        for (DynamicObject record : found) {
            records(entity).remove(key(type, record.getPkValue()));
            mirror(type, record.getPkValue(), null);
        }
        return found.size();
    }

    /** Whether another stored record refers to this one through a basedata or mulbasedata field. */
    public static synchronized boolean isReferred(String entity, Object pk) {
        return RECORDS.values().stream().flatMap(m -> m.values().stream()).anyMatch(r -> refersTo(r, entity, pk));
    }

    private static boolean refersTo(DynamicObject record, String entity, Object pk) {
        for (DynamicProperty property : record.getDataEntityType().getProperties().values()) {
            Object value = record.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) value).stream().anyMatch(row -> refersTo(row, entity, pk))) {
                    return true;
                }
            } else if (value instanceof DynamicObject && entity.equals(property.getRefEntity())
                    && String.valueOf(pk).equals(String.valueOf(((DynamicObject) value).getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties().values()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            } else if (value instanceof DynamicObject) {
                copy.set(property.getName(), copy((DynamicObject) value));
            } else if (value instanceof LocaleString) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) value);
                copy.set(property.getName(), text);
            } else {
                copy.set(property.getName(), value);
            }
        }
        copy.getDataEntityState().clearDirty();
        return copy;
    }

    private static void mirror(DynamicObjectType type, Object pk, DynamicObject record) {
        for (DynamicProperty entry : type.getProperties().values()) {
            if (entry.getTable() == null) {
                continue;
            }
            String table = entry.getTable();
            List<DynamicProperty> fields = entry.getItemType().getProperties().values().stream()
                    .filter(p -> !"id".equals(p.getName()) && !p.isCollection()).collect(Collectors.toList());
            List<DynamicProperty> texts = fields.stream().filter(p -> "localetext".equals(p.getKind())).collect(Collectors.toList());
            if (TABLES.add(table)) {
                // Every mirrored field becomes a varchar(4000) column and each value is written as
                // its text, so SQL run on these tables compares strings, where the platform's own
                // entry tables have typed columns.
                DB.execute("create table if not exists " + table + " (fid bigint, fentryid bigint"
                        + fields.stream().map(p -> ", f" + p.getName() + " varchar(4000)").collect(Collectors.joining()) + ")");
                TABLES.add(table + "_l");
                DB.execute("create table if not exists " + table + "_l (fentryid bigint, flocaleid varchar(20)"
                        + texts.stream().map(p -> ", f" + p.getName() + " varchar(4000)").collect(Collectors.joining()) + ")");
            }
            DB.execute("delete from " + table + "_l where fentryid in (select fentryid from " + table + " where fid = ?)", pk);
            DB.execute("delete from " + table + " where fid = ?", pk);
            if (record == null) {
                continue;
            }
            String columns = fields.stream().map(p -> ", f" + p.getName()).collect(Collectors.joining());
            for (DynamicObject row : record.getDynamicObjectCollection(entry.getName())) {
                List<Object> values = new ArrayList<>(Arrays.asList(pk, row.getPkValue()));
                Set<String> locales = new LinkedHashSet<>();
                for (DynamicProperty field : fields) {
                    Object value = row.get(field.getName());
                    if (value instanceof LocaleString) {
                        locales.addAll(((LocaleString) value).keySet());
                        // the main table holds the first text given
                        value = ((LocaleString) value).isEmpty() ? null : ((LocaleString) value).values().iterator().next();
                    }
                    value = QFilter.plain(value);
                    values.add(value == null ? null : value.toString());
                }
                DB.execute("insert into " + table + " (fid, fentryid" + columns + ") values (?, ?"
                        + String.join("", Collections.nCopies(fields.size(), ", ?")) + ")", values.toArray());
                for (String locale : locales) {
                    List<Object> localeValues = new ArrayList<>(Arrays.asList(row.getPkValue(), locale));
                    texts.forEach(p -> localeValues.add(((LocaleString) row.get(p.getName())).get(locale)));
                    DB.execute("insert into " + table + "_l (fentryid, flocaleid" + texts.stream().map(p -> ", f" + p.getName())
                            .collect(Collectors.joining()) + ") values (?, ?" + String.join("", Collections.nCopies(texts.size(), ", ?")) + ")",
                            localeValues.toArray());
                }
            }
        }
    }
}
