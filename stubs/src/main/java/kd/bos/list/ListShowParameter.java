/* Stand-in of the host platform's ListShowParameter, written from what this project calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private boolean lookUp;

    private boolean multiSelect = true;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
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
