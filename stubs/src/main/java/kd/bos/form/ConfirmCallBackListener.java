/* Stand-in of the host platform's ConfirmCallBackListener, written from what this project calls. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in the answer goes to; null sends it to every plug-in of the form. */
    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
