/*
 * Checks that MtServerIdGenerator hands out ids from the id_gen table in blocks of a thousand on
 * H2, MariaDB and SQL Server, the last through SqlServerStandIn over H2. Each run takes the same
 * steps against a DOC counter that starts at 5000.
 */
package se.pelrabex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.Test;
import sqlserver.SqlServerStandIn;

class MtServerIdGeneratorTest {
    private static final String[] ID_GEN = {
        "create table id_gen (table_id varchar(50) primary key, id bigint not null)",
        "insert into id_gen values ('DOC', 5000), ('EXTERNAL_LINK', 9000)",
    };
    private static final String DOC_COUNTER = "select id from id_gen where table_id = 'DOC'";

    @Test
    void servesBlocksOnH2() throws Exception {
        servesBlocksOfAThousand(TestDatabases.h2(ID_GEN));
    }

    @Test
    void servesBlocksOnMySql() throws Exception {
        servesBlocksOfAThousand(TestDatabases.mariadb(ID_GEN));
    }

    @Test
    void servesBlocksOnSqlServer() throws Exception {
        servesBlocksOfAThousand(SqlServerStandIn.wrap(TestDatabases.h2(ID_GEN)));
    }

    private static void servesBlocksOfAThousand(Connection connection) throws Exception {
        // Takes over the connection it is given and closes it at the end.
        try (Connection conn = connection) {
            DbSchema schema = new DbSchema(conn);
            IdGenerator ids = MtServerIdGenerator.create();

            // The first call takes 5000 and moves the stored counter to 6000, reserving 5000 to
            // 5999.
            assertEquals(5000, ids.nextId(schema, "doc"));
            assertEquals(List.of(6000L), TestDatabases.longs(conn, DOC_COUNTER));
            // These 999 ids come from the reserved block, so the stored counter is not touched.
            for (long id = 5001; id < 6000; id++) {
                assertEquals(id, ids.nextId(schema, "doc"));
            }
            assertEquals(List.of(6000L), TestDatabases.longs(conn, DOC_COUNTER));
            // The block is used up, so 6000 starts a new one and the counter moves to 7000.
            assertEquals(6000, ids.nextId(schema, "doc"));
            assertEquals(List.of(7000L), TestDatabases.longs(conn, DOC_COUNTER));
            // external_doc is listed in getTableGenerator under the key EXTERNAL_LINK.
            assertEquals(9000, ids.nextId(schema, "external_doc"));
        }
    }
}
