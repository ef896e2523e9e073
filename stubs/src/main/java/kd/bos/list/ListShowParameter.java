/* Stand-in of the host platform's ListShowParameter, written from what this project calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** A lookup returns the rows its form is closed with (FormView.closeShownForm). */
    public void setLookUp(boolean lookUp) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public static class ListFilterParameter {

        private final List<QFilter> qFilters = new ArrayList<>();

        public void setFilter(QFilter filter) {
            qFilters.clear();
            qFilters.add(filter);
        }

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
