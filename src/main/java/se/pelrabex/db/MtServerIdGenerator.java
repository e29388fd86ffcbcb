/*
 * Hands out ids from an id_gen table that has one row per generator name. It reserves blocks of
 * RESERVE_SIZE ids and serves them from memory. For each table, next holds the next id to return
 * and max holds the last id of the current block. The database is contacted only when no block is
 * held or the block is used up, with SQL specific to each supported product.
 */
package se.pelrabex.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class MtServerIdGenerator implements IdGenerator {
    private static final long RESERVE_SIZE = 1000;
    private Map<String, Long> next = new HashMap<>();
    private Map<String, Long> max = new HashMap<>();

    public static MtServerIdGenerator create() {
        return new MtServerIdGenerator();
    }

    private MtServerIdGenerator() {}

    @Override
    public synchronized long nextId(DbSchema schema, String table) throws SQLException {
        long nextId = this.next.getOrDefault(table, 0L);
        long maxReservedId = this.max.getOrDefault(table, 0L);
        // Example: a block starting at 5000 sets max to 5999. Calls return 5000 through 5999, and
        // the call that finds next at 6000 reserves a new block.
        if (nextId <= 0 || nextId > maxReservedId) {
            if (schema.getDbms() == DbSchema.Dbms.MYSQL) {
                // The user variable captures the counter before the increment in the same
                // statement, and the select that follows reads it on the same connection.
                String sql = "update id_gen set id = (@cur_value := id) + " + RESERVE_SIZE +
                        " where table_id = ?";
                try (PreparedStatement ps = schema.getConnection().prepareStatement(sql);
                     Statement st = schema.getConnection().createStatement()) {
                    ps.setString(1, getTableGenerator(table));
                    ps.executeUpdate();
                    try (ResultSet rs = st.executeQuery("select @cur_value")) {
                        rs.next();
                        nextId = rs.getLong(1);
                        this.max.put(table, nextId + RESERVE_SIZE - 1);
                    }
                }
            } else if (schema.getDbms() == DbSchema.Dbms.SQL_SERVER) {
                // OUTPUT deleted.id returns the value before the update, so the reserved block
                // starts at the old counter.
                String sql = "update id_gen set id = id + " + RESERVE_SIZE +
                        " output deleted.id where table_id = ?";
                try (PreparedStatement ps = schema.getConnection().prepareStatement(sql)) {
                    ps.setString(1, getTableGenerator(table));
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        nextId = rs.getLong(1);
                        this.max.put(table, nextId + RESERVE_SIZE - 1);
                    }
                }
            } else if (schema.getDbms() == DbSchema.Dbms.H2) {
                // Reads the current counter, and the update below advances it by RESERVE_SIZE.
                String sql = "select id from id_gen where table_id = ? for update";
                try (PreparedStatement ps = schema.getConnection().prepareStatement(sql)) {
                    ps.setString(1, getTableGenerator(table));
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        nextId = rs.getLong(1);
                        this.max.put(table, nextId + RESERVE_SIZE - 1);
                    }
                }
                long newMax = nextId + RESERVE_SIZE;
                try (PreparedStatement ps = schema.getConnection()
                        .prepareStatement("update id_gen set id = " + newMax + " where table_id = ?")) {
                    ps.setString(1, getTableGenerator(table));
                    ps.executeUpdate();
                }
            } else {
                throw new IllegalStateException("Id generation not supported for " + schema.getDbms().name());
            }
        }
        this.next.put(table, nextId + 1);
        return nextId;
    }

    /**
     * A few table names map to fixed generator names; any other table uses its name in upper case.
     */
    public String getTableGenerator(String table) {
        switch (table) {
            case "external_doc":
                 return "EXTERNAL_LINK";
            case "server_settings":
                return "SERVER_SETTING";
            case "subscribers":
                return "SUBSCRIBER";
            case "layer_type":
                return "LAYER";
            default:
                 return table.toUpperCase();
        }
     }
}
