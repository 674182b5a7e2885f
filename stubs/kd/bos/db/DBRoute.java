package kd.bos.db;

/**
 * Stand-in for the Kingdee Cosmic platform: the database a statement runs on, by route key.
 */
public class DBRoute {
    public static final DBRoute basedata = of("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
