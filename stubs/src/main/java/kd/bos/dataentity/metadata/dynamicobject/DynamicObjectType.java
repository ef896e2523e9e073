/* Stand-in of the host platform's DynamicObjectType, written from what this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
