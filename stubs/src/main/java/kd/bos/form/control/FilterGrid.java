/* Stand-in of the host platform's FilterGrid, written from what this project calls: its entity, columns and condition. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;

public class FilterGrid extends Control {

    private String entityNumber;

    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        /** The condition the grid shows, to which the user adds rows. */
        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
