/* Stand-in of the host platform's Row, written from what this project calls: one row of a DataSet, by column label. */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : Long.valueOf(value.toString());
    }

    public String getString(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }
}
