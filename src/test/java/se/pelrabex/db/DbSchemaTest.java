package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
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
            assertEquals(Set.of("PROJECT", "FOLDER", "TAG", "DOC", "DOC_TAG", "ID_GEN"),
                    schema.getTables().stream().map(Table::getName).collect(Collectors.toSet()));
            assertEquals("[DOC.ID]", schema.getTable("doc").getPrimaryKeys().toString());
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

    private static Set<String> keys(Table table) {
        return table.getForeignKeys().stream().map(fk -> fk + " " + fk.isNullable()).collect(Collectors.toSet());
    }
}
