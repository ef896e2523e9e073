/*
 * Names the codes stored in an audit element row's fieldtype; getType returns the stored code,
 * e.g. AMOUNT gives "2".
 */
package kd.fi.fgptas.common.enums;

/**
 * 审核要素字段类型，取值为分录fieldtype的下拉值
 */
public enum AuditElementFieldType {

    TEXT("1"),

    AMOUNT("2"),

    SHORT_DATE("3"),

    LONG_DATE("4"),

    TIME("5");

    private final String type;

    AuditElementFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
