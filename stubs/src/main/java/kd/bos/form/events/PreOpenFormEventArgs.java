/* Stand-in of the host platform's PreOpenFormEventArgs, written from what this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private String cancelMessage;

    private String cancelFormShowParameter;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    /** The form shown in place of the cancelled one, as its parameter's JSON. */
    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
