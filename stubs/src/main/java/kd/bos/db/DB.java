/*
 * Stand-in of the host platform's DB, written from what this project calls: runs SQL with its
 * parameters over JDBC. The URL is the system property kd.db.url, by default an in-memory H2 database.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

public class DB {

    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (PreparedStatement statement = prepare(sql.getSql(), sql.getParams()); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                }
                rows.add(new Row(row));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new KDBizException(algoKey + ": " + e.getMessage());
        }
    }

    /** Runs a statement that reads nothing, as the store does to mirror what it saves. */
    public static void execute(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
