/* Stand-in of the host platform's Log, written from what this project calls: writes to standard error. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Only info and error exist in this stub, while the platform's Log also offers levels such as
     * warn and debug.
     */
    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(message);
        Throwable thrown = null;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            }
        }
        System.err.println(level + " " + name + " - " + text);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
