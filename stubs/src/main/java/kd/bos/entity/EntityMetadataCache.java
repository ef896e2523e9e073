/*
 * Stand-in of the host platform's EntityMetadataCache, written from what this project calls. It reads
 * the definition forms/<number>.json from the class path: pk ("long" or "text"), plugins, listPlugins,
 * controls (key to control type) and fields (key to kind, or to {kind, name, ref, required, table,
 * fields}).
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = read(number);
            TYPES.put(number, type);
        }
        return type;
    }

    private static MainEntityType read(String number) {
        JSONObject definition;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException(String.format("实体“%s”的元数据不存在。", number));
            }
            definition = JSON.parseObject(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .lines().collect(Collectors.joining("\n")));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<String, String> controls = new HashMap<>();
        JSONObject controlDefinition = definition.getJSONObject("controls");
        if (controlDefinition != null) {
            controlDefinition.forEach((key, value) -> controls.put(key, value.toString()));
        }
        MainEntityType type = new MainEntityType(number, names(definition, "plugins"), names(definition, "listPlugins"), controls);
        addFields(type, definition.getString("pk"), definition.getJSONObject("fields"), null);
        return type;
    }

    private static List<String> names(JSONObject definition, String key) {
        return definition.containsKey(key) ? definition.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    private static void addFields(DynamicObjectType type, String pkKind, JSONObject fields, String entry) {
        type.addProperty(new DynamicProperty("id", pkKind == null ? "long" : pkKind, null, null, entry, false, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue()
                    : new JSONObject().fluentPut("kind", field.getValue());
            String kind = spec.getString("kind");
            DynamicProperty property = new DynamicProperty(field.getKey(), kind, spec.getString("name"),
                    spec.getString("ref"), entry, spec.getBooleanValue("required"), spec.getString("table"));
            if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(field.getKey());
                if ("entry".equals(kind)) {
                    addFields(rowType, null, spec.getJSONObject("fields"), field.getKey());
                } else {
                    addFields(rowType, null, new JSONObject().fluentPut("fbasedataid",
                            new JSONObject().fluentPut("kind", "basedata").fluentPut("ref", spec.getString("ref"))), null);
                }
                property.setItemType(rowType);
            }
            type.addProperty(property);
        }
    }
}
