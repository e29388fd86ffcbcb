/*
 * Checks GraphOperations.deleteTables, which with only a source id removes the rows under that
 * root and then the root row, reporting each table through the callback. Each test empties the
 * MariaDB database and builds its own tables first.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** On MariaDB: H2 does not parse the multi-table DELETE that TableOperations writes. */
class DeleteTablesTest {

    @Test
    void deletesTheRowsUnderTheRootAndTheRootRow() throws Exception {
        try (Connection conn = TestDatabases.mariadb(TestDatabases.TREE)) {
            DbSchema schema = new DbSchema(conn);
            List<String> calls = new ArrayList<>();
            new GraphOperations(new TableGraph(schema, schema.getTable("project")), 1)
                    .deleteTables((table, count) -> calls.add(count + " " + table));

            // The fifth report is the root table, after its four child tables; names stay lower
            // case as they were created.
            assertEquals("4 project", calls.get(4));
            assertEquals(List.of(2L, 3L), TestDatabases.longs(conn, "select id from project order by id"));
            // Each child table keeps only the row of project 3: folder 30, tag 31, doc 300 and
            // doc_tag 301; 201, with a null tag, went with doc 101.
            for (String table : List.of("folder", "tag", "doc", "doc_tag")) {
                assertEquals(List.of(1L), TestDatabases.longs(conn, "select count(*) from " + table), table);
            }
        }
    }

    @Test
    void aRootWithACompositePrimaryKeyIsRefusedBeforeAnythingIsDeleted() throws Exception {
        try (Connection conn = TestDatabases.mariadb(
                "create table region (a bigint, b bigint, primary key (a, b))",
                "create table site (id bigint primary key, region_a bigint not null, region_b bigint not null,"
                        + " foreign key (region_a, region_b) references region(a, b))",
                "insert into region values (1, 1)",
                "insert into site values (10, 1, 1)")) {
            DbSchema schema = new DbSchema(conn);
            // The root id 1 cannot name a row of region, whose key has two columns.
            GraphOperations ops = new GraphOperations(new TableGraph(schema, schema.getTable("region")), 1);

            assertThrows(IllegalStateException.class, () -> ops.deleteTables((table, count) -> {}));
            // Site 10 still exists, so nothing was deleted before the exception.
            assertEquals(List.of(1L), TestDatabases.longs(conn, "select count(*) from site"));
        }
    }
}
