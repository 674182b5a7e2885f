/*
 * Runs statements on an in-memory H2 database per route key; the platform's DB uses the database
 * configured for the route.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the Kingdee Cosmic platform: SQL on an in-memory H2 database, one for each route
 * (jdbc:h2:mem:&lt;route key&gt;).
 */
public class DB {
    public static void execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }
}
