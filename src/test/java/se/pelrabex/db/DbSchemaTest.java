/*
 * Checks that DbSchema reads tables, primary keys and foreign keys with their nullability, tells
 * the database product apart, and closes the metadata cursors it opens. The SQL Server case runs
 * on H2 through SqlServerStandIn, which here changes only the reported product name. The cursor
 * test wraps a live H2 connection in proxies that count the result sets the metadata hands out.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import sqlserver.SqlServerStandIn;

class DbSchemaTest {

    @Test
    void readsTablesPrimaryKeysAndForeignKeysWithTheirNullability() throws Exception {
        try (Connection conn = TestDatabases.h2(TestDatabases.TREE)) {
            DbSchema schema = new DbSchema(conn);

            assertEquals(DbSchema.Dbms.H2, schema.getDbms());
            // H2 folds unquoted names to upper case, yet getTable("doc") below still finds DOC.
            assertEquals(Set.of("PROJECT", "FOLDER", "TAG", "DOC", "DOC_TAG", "ID_GEN"),
                    schema.getTables().stream().map(Table::getName).collect(Collectors.toSet()));
            assertEquals("[DOC.ID]", schema.getTable("doc").getPrimaryKeys().toString());
            // Each key prints as "TABLE.COLUMN -> TABLE.COLUMN" followed by its nullability: doc's
            // keys are declared not null, doc_tag's are not.
            assertEquals(Set.of("DOC.FOLDER_ID -> FOLDER.ID false", "DOC.PROJECT_ID -> PROJECT.ID false"),
                    keys(schema.getTable("doc")));
            assertEquals(Set.of("DOC_TAG.DOC_ID -> DOC.ID true", "DOC_TAG.TAG_ID -> TAG.ID true"),
                    keys(schema.getTable("doc_tag")));
        }
    }

    @Test
    void recognisesSqlServer() throws Exception {
        try (Connection conn = SqlServerStandIn.wrap(TestDatabases.h2(TestDatabases.TREE))) {
            assertEquals(DbSchema.Dbms.SQL_SERVER, new DbSchema(conn).getDbms());
        }
    }

    @Test
    void closesEveryMetadataCursorItReads() throws Exception {
        List<ResultSet> cursors = new ArrayList<>();
        try (Connection h2 = TestDatabases.h2(TestDatabases.TREE)) {
            DatabaseMetaData md = h2.getMetaData();
            // Records each ResultSet the real metadata returns, then hands it back unchanged.
            DatabaseMetaData recording = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
                        Object result = method.invoke(md, args);
                        if (result instanceof ResultSet) {
                            cursors.add((ResultSet) result);
                        }
                        return result;
                    });
            // DbSchema gets only this wrapper, so its metadata calls go through the recorder while
            // other calls reach H2 directly.
            Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Connection.class}, (proxy, method, args) ->
                            method.getName().equals("getMetaData") ? recording : method.invoke(h2, args));

            new DbSchema(conn);

            // Nineteen cursors: one, plus three for each of the six tables TREE creates; any
            // change in how DbSchema reads metadata changes this count.
            assertEquals(1 + 6 * 3, cursors.size());
            for (ResultSet rs : cursors) {
                // A cursor still open after the constructor returns fails here.
                assertTrue(rs.isClosed());
            }
        }
    }

    /**
     * Collects key texts into a set, so the order in which keys come back does not matter.
     */
    private static Set<String> keys(Table table) {
        return table.getForeignKeys().stream().map(fk -> fk + " " + fk.isNullable()).collect(Collectors.toSet());
    }
}
