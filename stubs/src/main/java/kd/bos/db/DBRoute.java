// Stand-in for the host platform (not the real one): which database a statement goes to. The
// stand-in has one.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
