/*
 * Reads the table structure of a JDBC connection once, in the constructor, and keeps it as Table
 * objects keyed by name. The constructor first lists the tables. For each table it then reads the
 * primary keys, the nullability of each column and the imported foreign keys, and it builds
 * PrimaryKey and ForeignKey objects from the current metadata row. Later lookups use this
 * in-memory copy, so schema changes made afterwards are not seen.
 */
package se.pelrabex.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class DbSchema {
    private final Connection conn;
    private final DatabaseMetaData md;

    public enum Dbms {
        MYSQL, SQL_SERVER, H2;

        /**
         * Maps the product name the driver reports to a Dbms value. Any other name stops
         * construction with an IllegalStateException.
         */
        static Dbms fromMetaData(DatabaseMetaData md) throws SQLException {
            switch (md.getDatabaseProductName()) {
                case "Microsoft SQL Server":
                    return SQL_SERVER;
                case "MySQL":
                    return MYSQL;
                case "H2":
                    return H2;
            }
            throw new IllegalStateException("Unknown dbms: " + md.getDatabaseProductName());
        }
    }

    private final Map<String, Table> tables = new HashMap<>();
    private final Dbms dbms;

    public DbSchema(Connection conn) throws Exception {
        this.conn = conn;
        this.md = conn.getMetaData();
        this.dbms = Dbms.fromMetaData(md);

        String catalog = conn.getCatalog();
        String schema = getSchema(conn);

        readResultSet(md.getTables(catalog, schema, "%", null), row -> {
            String tableName = (String) row.apply("table_name");
            Table newTable = new Table(this, tableName);
            tables.put(tableName, newTable);
        });

        for (Table table : tables.values()) {
             readResultSet(md.getPrimaryKeys(catalog, schema, table.getName()), row -> {
                 table.addPrimaryKey(new PrimaryKey(columnName -> (String) row.apply(columnName)));
            });
            // Maps each column name to whether the column accepts nulls. Only columnNullable
            // counts, so columnNullableUnknown is treated as not nullable.
            Map<String, Boolean> nullableMap = new HashMap<>();
            readResultSet(md.getColumns(catalog, schema, table.getName(), null), row -> {
                 nullableMap.put((String) row.apply("column_name"), 
                         ((Number) row.apply("nullable")).intValue() == DatabaseMetaData.columnNullable);
            });
            Set<String> foreignKeys = new HashSet<>();
            readResultSet(md.getImportedKeys(catalog, schema, table.getName()), row -> {
                String fkColumnName = (String) row.apply("fkcolumn_name");
                // Only the first imported-key row for each foreign-key column is kept, so a column
                // that takes part in several keys gives a single ForeignKey.
                if (!foreignKeys.contains(fkColumnName)) {
                    foreignKeys.add(fkColumnName);
                    // Unboxing needs the column to have appeared in getColumns for the same table;
                    // if it did not, this line throws.
                    boolean nullable = nullableMap.get(fkColumnName);
                    table.addForeignKey(new ForeignKey(columnName -> (String) row.apply(columnName), nullable));
                }
            });
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public Collection<Table> getTables() {
        return tables.values();
    }

    public Table getTable(String name) {
        // H2 reports unquoted identifiers in upper case, so the name is upper-cased before the
        // lookup there. Other products need the exact stored name.
        return tables.get(getDbms() == Dbms.H2 ? name.toUpperCase() : name);
    }

    public Dbms getDbms() {
        return dbms;
    }

    /**
     * The function reads the cursor's current row, so it must not be kept past the callback.
     * SQLException is rethrown unchecked. The cursor is closed on return or failure.
     */
    private void readResultSet(ResultSet rs, Consumer<Function<String, Object>> rowConsumer) throws Exception {
        try (rs) {
            while (rs.next()) {
                rowConsumer.accept(columnName -> { try { return rs.getObject(columnName); } catch (SQLException ex) { throw new RuntimeException(ex); } });
            }
        }
    }

    private static String getSchema(Connection conn) throws SQLException {
        String schema = conn.getSchema();
        // A null or empty schema becomes "%", a metadata pattern that matches every schema in the
        // catalog.
        return schema != null && !schema.isEmpty() ? schema : "%";
    }
}
