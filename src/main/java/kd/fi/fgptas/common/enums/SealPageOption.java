/*
 * Maps the seal recognition page choices to the codes stored in pageoptions, e.g. FIRST_AND_LAST
 * is "firstandlast".
 */
package kd.fi.fgptas.common.enums;

/**
 * 印章识别页码选项，取值为pageoptions的下拉值
 */
public enum SealPageOption {

    ALL("all"),

    FIRST("first"),

    LAST("last"),

    FIRST_AND_LAST("firstandlast");

    private final String code;

    SealPageOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
