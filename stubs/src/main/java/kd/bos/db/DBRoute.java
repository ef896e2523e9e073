/* Stand-in of the host platform's DBRoute, written from what this project calls. */
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
