/*
 * Checks Table.getReferenceChains, which lists the chains of foreign keys leading from one table
 * to another. Each case builds TREE or CYCLE in a fresh H2 database and compares the chains as
 * text.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import org.junit.jupiter.api.Test;

class ForeignKeyChainTest {
    /** a and b reference each other; a also references root. */
    private static final String[] CYCLE = {
        "create table root (id bigint primary key)",
        "create table a (id bigint primary key, b_id bigint, root_id bigint, foreign key (root_id) references root(id))",
        "create table b (id bigint primary key, a_id bigint, foreign key (a_id) references a(id))",
        "alter table a add foreign key (b_id) references b(id)",
    };

    @Test
    void theShortestChainWithNoNullableKeyWins() throws Exception {
        // doc reaches project in one step directly and in two through folder; neither chain has a
        // nullable key, and only the one-step chain comes back.
        assertEquals("[ForeignKeyChain: DOC.PROJECT_ID -> PROJECT.ID]", chains(TestDatabases.TREE, "doc", "project"));
    }

    @Test
    void withOnlyNullableChainsAllComeBack() throws Exception {
        // Both routes start with a nullable key of doc_tag, so neither is preferred and both are
        // listed.
        assertEquals("[ForeignKeyChain: DOC_TAG.DOC_ID -> DOC.ID, DOC.PROJECT_ID -> PROJECT.ID,"
                + " ForeignKeyChain: DOC_TAG.TAG_ID -> TAG.ID, TAG.PROJECT_ID -> PROJECT.ID]",
                chains(TestDatabases.TREE, "doc_tag", "project"));
    }

    @Test
    void aCycleEnds() throws Exception {
        // From b the walk goes to a, then to root; the loop back to b through a.b_id adds no chain
        // and does not stop the walk.
        assertEquals("[ForeignKeyChain: B.A_ID -> A.ID, A.ROOT_ID -> ROOT.ID]", chains(CYCLE, "b", "root"));
    }

    @Test
    void aTableToItselfGivesNone() throws Exception {
        // a reaches itself through b, yet gets no chain.
        assertEquals("[]", chains(CYCLE, "a", "a"));
    }

    private static String chains(String[] statements, String source, String target) throws Exception {
        try (Connection conn = TestDatabases.h2(statements)) {
            DbSchema schema = new DbSchema(conn);
            return schema.getTable(source).getReferenceChains(schema.getTable(target)).toString();
        }
    }
}
