/* Stand-in of the host platform's ResManager, written from what this project calls: gives the default text. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String resource) {
        return text;
    }

    /** The default text, formatted with the arguments when there are any. */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String resource) {
        return new LocaleString(text);
    }
}
