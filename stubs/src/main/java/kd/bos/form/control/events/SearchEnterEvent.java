/* Stand-in of the host platform's SearchEnterEvent, written from what this project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Map<String, Object>> searchFields;

    /** Each search field holds "fieldName" (the field names) and "value" (the texts sought). */
    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
