/* Stand-in of the host platform's ChangeData, written from what this project calls. */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;

    private final Object newValue;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
