/* Stand-in of the host platform's OrmLocaleValue, written from what this project calls: a localetext field's value. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public void setItem(String lang, String value) {
        put(lang, value);
    }
}
