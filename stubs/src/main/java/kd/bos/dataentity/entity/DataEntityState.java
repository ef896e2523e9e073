/* Stand-in of the host platform's DataEntityState, written from what this project calls: the dirty properties. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {

    private final DynamicObjectType type;

    private final Set<String> dirty = new LinkedHashSet<>();

    DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    void setDirty(String name) {
        dirty.add(name);
    }

    /** Forgets the changes, as a load or a save does. */
    public void clearDirty() {
        dirty.clear();
    }

    public List<DynamicProperty> GetDirtyProperties() {
        return dirty.stream().map(type::getProperty).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
