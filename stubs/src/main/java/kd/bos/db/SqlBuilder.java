/* Stand-in of the host platform's SqlBuilder, written from what this project calls: SQL text and its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(") ");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
