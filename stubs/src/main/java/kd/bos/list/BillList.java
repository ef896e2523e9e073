/* Stand-in of the host platform's BillList, written from what this project calls: the rows of a list page and the selection. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private DynamicObjectCollection rows;

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The user selects rows by primary key. */
    public void select(Object... pks) {
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
