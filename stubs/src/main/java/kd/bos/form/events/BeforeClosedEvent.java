/* Stand-in of the host platform's BeforeClosedEvent, written from what this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** The stand-in closes without asking about unsaved changes. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
