/* Stand-in of the host platform's BeforeImportDataEventArgs, written from what this project calls. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    private boolean cancel;

    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object sourceData) {
        super(sourceData);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int index, int rowIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
