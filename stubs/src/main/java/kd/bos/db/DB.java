/*
 * Stand-in for the host platform's DB: runs the SQL as given through JDBC on an in-memory H2
 * database per route. On first use a route's database is created from the schema <route>.sql on
 * the class path.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection connection = CONNECTIONS.get(key);
        if (connection == null) {
            // Each route key gets its own in-memory H2 database, kept alive for the run by
            // DB_CLOSE_DELAY=-1 and cached in CONNECTIONS. The platform's DB instead uses the real
            // database configured for the route.
            connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/" + key + ".sql'");
            }
            CONNECTIONS.put(key, connection);
        }
        return connection;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Row> rows = new ArrayList<>();
        try (Statement statement = connection(route).createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    values.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return new DataSet(rows);
    }
}
