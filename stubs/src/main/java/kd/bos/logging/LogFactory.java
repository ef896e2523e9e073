/* Stand-in of the host platform's LogFactory, written from what this project calls. */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
