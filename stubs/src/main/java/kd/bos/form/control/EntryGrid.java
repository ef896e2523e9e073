/* Stand-in of the host platform's EntryGrid, written from what this project calls: the selected rows of an entry. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            ((AbstractFormDataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }
}
