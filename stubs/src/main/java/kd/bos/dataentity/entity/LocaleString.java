/* Stand-in of the host platform's LocaleString, written from what this project calls: texts by language tag. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString localeString = new LocaleString();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                localeString.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return localeString.isEmpty() ? null : localeString;
    }

    static String currentLang() {
        return RequestContext.get().getLang().getLangTag();
    }

    /** The current language's text, else the first text held. */
    public String getLocaleValue() {
        String value = get(currentLang());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
