/*
 * Checks TableGraph.getOrderedTables for the TREE schema rooted at project: it lists the tables
 * under the root, without the root itself, placing referenced tables before the tables that
 * reference them, and leaves out tables named as ignored.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class TableGraphTest {

    @Test
    void eachTableFollowsTheTablesItReferences() throws Exception {
        List<String> order = order(Set.of());
        assertEquals(Set.of("FOLDER", "TAG", "DOC", "DOC_TAG"), Set.copyOf(order));
        // FOLDER and TAG reference only project, so their order relative to each other is not
        // checked.
        assertTrue(order.indexOf("FOLDER") < order.indexOf("DOC"), order::toString);
        assertTrue(order.indexOf("DOC") < order.indexOf("DOC_TAG"), order::toString);
        assertTrue(order.indexOf("TAG") < order.indexOf("DOC_TAG"), order::toString);
    }

    @Test
    void anIgnoredTableDropsOut() throws Exception {
        // DOC_TAG stays, since it is still reached through DOC.
        assertEquals(Set.of("FOLDER", "DOC", "DOC_TAG"), Set.copyOf(order(Set.of("TAG"))));
    }

    private static List<String> order(Set<String> ignoredTables) throws Exception {
        try (Connection conn = TestDatabases.h2(TestDatabases.TREE)) {
            DbSchema schema = new DbSchema(conn);
            // Names come back in upper case, as H2 stores them.
            return new TableGraph(schema, schema.getTable("project"), ignoredTables).getOrderedTables().stream()
                    .map(Table::getName).collect(Collectors.toList());
        }
    }
}
