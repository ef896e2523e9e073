/* Stand-in of the host platform's BeforeCreateListColumnsArgs, written from what this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
