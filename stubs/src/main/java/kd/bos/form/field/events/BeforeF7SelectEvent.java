/* Stand-in of the host platform's BeforeF7SelectEvent, written from what this project calls. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's event, it gives no show parameter of the lookup, so a listener here can
 * only add filters or cancel.
 */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient DynamicProperty property;

    private final transient List<QFilter> customQFilters = new ArrayList<>();

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DynamicProperty property) {
        super(source);
        this.property = property;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
