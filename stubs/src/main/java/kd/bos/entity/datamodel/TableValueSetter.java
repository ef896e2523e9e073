/* Stand-in of the host platform's TableValueSetter, written from what this project calls: field values by row index. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String field, Object value, int index) {
        while (rows.size() <= index) {
            rows.add(new HashMap<>());
        }
        rows.get(index).put(field, value);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
