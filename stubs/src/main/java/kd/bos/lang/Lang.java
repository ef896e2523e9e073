/* Stand-in of the host platform's Lang, written from what this project calls. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public String getLangTag() {
        return name();
    }
}
