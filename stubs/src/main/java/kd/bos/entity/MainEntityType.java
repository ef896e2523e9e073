/* Stand-in of the host platform's MainEntityType, written from what this project calls: a form's entity with its plug-ins and controls. */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final List<String> plugins;

    private final List<String> listPlugins;

    private final Map<String, String> controls;

    public MainEntityType(String name, List<String> plugins, List<String> listPlugins, Map<String, String> controls) {
        super(name);
        this.plugins = plugins;
        this.listPlugins = listPlugins;
        this.controls = controls;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** The type of a control that is not a field, e.g. TreeView; null when the definition names none. */
    public String getControlType(String key) {
        return controls.get(key);
    }

    /** A header field, or a field of one of the entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicProperty entry : getProperties().values()) {
            if ("entry".equals(entry.getKind()) && !"id".equals(name) && entry.getItemType().getProperty(name) != null) {
                return entry.getItemType().getProperty(name);
            }
        }
        return null;
    }
}
