/*
 * Checks GraphOperations.copyTables on the TREE data, copying everything under project 1 to
 * project 2 and checking the new ids, the remapped foreign keys and that other rows stay put.
 * setUp gives each test a fresh in-memory H2, a graph rooted at project and operations from source
 * 1 to target 2. Copy filters, ignored keys and static ids are set on those operations before the
 * copy runs.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CopyTablesTest {
    private Connection conn;
    private TableGraph graph;
    private GraphOperations ops;

    @BeforeEach
    void setUp() throws Exception {
        // h2 names each database with a new counter value, so one test's copies never show up in
        // another's.
        conn = TestDatabases.h2(TestDatabases.TREE);
        DbSchema schema = new DbSchema(conn);
        graph = new TableGraph(schema, schema.getTable("project"));
        ops = new GraphOperations(graph, 1, 2);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void copiesTheRowsUnderTheSourceRootToTheTargetRootWithNewIds() throws Exception {
        List<String> calls = new ArrayList<>();
        ops.copyTables(MtServerIdGenerator.create(), (table, count) -> calls.add(count + " " + table));

        // One report per copied table: FOLDER, TAG, DOC and DOC_TAG, with DOC_TAG, which hangs on
        // both doc and tag, last.
        assertEquals(4, calls.size());
        assertEquals("4 DOC_TAG", calls.get(3));
        // New ids come from the id_gen counters; FOLDER starts at 5000, so folders 10 and 11
        // become 5000 and 5001.
        assertEquals(List.of(5000L, 5001L), ids("select id from folder where project_id = 2 order by id"));
        assertEquals(List.of(6000L), ids("select id from tag where project_id = 2"));
        // The join checks that each doc copy points at a folder copy rather than at a source
        // folder.
        assertEquals(List.of(7000L, 7001L), ids("select d.id from doc d join folder f on d.folder_id = f.id"
                + " where d.project_id = 2 and f.project_id = 2 order by d.id"));
        // 200 is reached through doc and through tag, yet copied once, pointing at both copies.
        assertEquals(List.of(8000L, 8001L), ids("select dt.id from doc_tag dt join doc d on dt.doc_id = d.id"
                + " where d.project_id = 2 order by dt.id"));
        // So 200 (doc 100, tag 20) became 8000, with tag 20 mapped to 6000, and 201, whose tag is
        // null, became 8001.
        assertEquals(List.of(8000L), ids("select id from doc_tag where tag_id = 6000"));
        // Drawing 5000 and 5001 reserved the block up to 5999, so the FOLDER counter now stands at
        // 6000.
        assertEquals(List.of(6000L), ids("select id from id_gen where table_id = 'FOLDER'"));
        // The source root and the other root keep their rows.
        assertEquals(List.of(10L, 11L, 30L), ids("select id from folder where project_id <> 2 order by id"));
        assertEquals(List.of(200L, 201L, 301L), ids("select id from doc_tag where id < 1000 order by id"));
    }

    @Test
    void aCopyFilterLeavesOutRowsAndTheRowsThatHangOnThem() throws Exception {
        // The filter gets source ids and keeps those for which it returns true, so folder 11 is
        // left out.
        ops.getTableOperations("FOLDER").get().setCopyFilter(id -> id != 11);
        copy();
        assertEquals(List.of(5000L), ids("select id from folder where project_id = 2"));
        // Doc 101 sits in folder 11 and doc_tag 201 hangs on doc 101, so neither is copied.
        assertEquals(List.of(7000L), ids("select id from doc where project_id = 2"));
        assertEquals(List.of(8000L), ids("select id from doc_tag where id >= 1000"));
    }

    @Test
    void anIgnoredForeignKeyDropsItsChain() throws Exception {
        ops.getTableOperations("DOC_TAG").get().addIgnoredForeignKey("DOC_ID");
        copy();
        // 201 has no tag, so only the chain through doc reached it.
        assertEquals(List.of(8000L), ids("select id from doc_tag where id >= 1000"));
    }

    @Test
    void aStaticIdStandsForEveryRowOfItsTable() throws Exception {
        // Tag references in the copies become 31, the tag of project 3, and no tag rows are
        // copied.
        ops.getCopySupport().setStaticId("TAG", 31);
        copy();
        assertEquals(List.of(), ids("select id from tag where project_id = 2"));
        // The copy of 201 has a null tag, so only 8000 matches.
        assertEquals(List.of(8000L), ids("select id from doc_tag where id >= 1000 and tag_id = 31"));
    }

    @Test
    void copyingWithNoTargetIsRefused() throws Exception {
        // Without a target id these operations can only delete.
        GraphOperations deleteOnly = new GraphOperations(graph, 1);
        assertThrows(IllegalStateException.class, () -> deleteOnly.copyTables(MtServerIdGenerator.create(), (t, c) -> {}));
        // Folders 10, 11 and 30 are still the only ones, so the refusal came before any insert.
        assertEquals(List.of(3L), ids("select count(*) from folder"));
    }

    /**
     * Uses a fresh generator and a callback that ignores the reports.
     */
    private void copy() throws Exception {
        ops.copyTables(MtServerIdGenerator.create(), (table, count) -> {});
    }

    /**
     * Returns the first column as longs, in the order the query gives.
     */
    private List<Long> ids(String sql) throws Exception {
        return TestDatabases.longs(conn, sql);
    }
}
