// Stand-in for the host platform (not the real one): SQL on an in-memory H2 database whose
// tables and rows the data file gives ("sql": table name to rows), and the global id counter.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.exception.KDException;

/**
 * Runs every query against an in-memory H2 database built from the current store's data file,
 * whatever route is passed. In this stub the route argument is ignored, unlike the platform, where
 * the route chooses which database the statement goes to.
 */
public class DB {
    private static Store owner;
    private static Connection connection;

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql.getSql())) {
            List<Object> params = sql.getParams();
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    /** The database of the current store, made from its data file's "sql" tables. */
    private static synchronized Connection connection() throws SQLException {
        if (owner != Store.get()) {
            if (connection != null) {
                connection.close();
            }
            owner = Store.get();
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + System.identityHashCode(owner));
            JSONObject tables = owner.file().getJSONObject("sql");
            if (tables != null) {
                for (String table : tables.keySet()) {
                    create(table, tables.getJSONArray(table));
                }
            }
        }
        return connection;
    }

    private static void create(String table, JSONArray rows) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (Object r : rows) {
            for (String c : ((JSONObject) r).keySet()) {
                if (!cols.contains(c)) {
                    cols.add(c);
                }
            }
        }
        StringBuilder ddl = new StringBuilder("create table " + table + " (");
        for (int i = 0; i < cols.size(); i++) {
            Object sample = null;
            for (Object r : rows) {
                sample = sample != null ? sample : ((JSONObject) r).get(cols.get(i));
            }
            ddl.append(i == 0 ? "" : ", ").append(cols.get(i)).append(sample instanceof Number ? " bigint" : " varchar(255)");
        }
        connection.createStatement().execute(ddl.append(')').toString());
        for (Object r : rows) {
            StringBuilder ins = new StringBuilder("insert into " + table + " values (");
            for (int i = 0; i < cols.size(); i++) {
                ins.append(i == 0 ? "?" : ", ?");
            }
            try (PreparedStatement ps = connection.prepareStatement(ins.append(')').toString())) {
                for (int i = 0; i < cols.size(); i++) {
                    ps.setObject(i + 1, ((JSONObject) r).get(cols.get(i)));
                }
                ps.execute();
            }
        }
    }
}
