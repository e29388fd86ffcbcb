package se.pelrabex.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens the test databases: a new in-memory H2 each call, or the MariaDB server named by the
 * environment variables MARIADB_URL, MARIADB_USER and MARIADB_PASSWORD, emptied first.
 */
final class TestDatabases {
    private static final AtomicInteger H2_COUNT = new AtomicInteger();

    /**
     * Root table project; folder and tag under it; doc reaches project directly and through
     * folder, both keys not null; doc_tag reaches it only through nullable keys to doc and tag.
     * Project 1 is the source tree, 2 an empty target, 3 another root.
     */
    static final String[] TREE = {
        "create table project (id bigint primary key, name varchar(50))",
        "create table folder (id bigint primary key, project_id bigint not null, name varchar(50),"
                + " foreign key (project_id) references project(id))",
        "create table tag (id bigint primary key, project_id bigint not null, foreign key (project_id) references project(id))",
        "create table doc (id bigint primary key, folder_id bigint not null, project_id bigint not null,"
                + " foreign key (folder_id) references folder(id), foreign key (project_id) references project(id))",
        "create table doc_tag (id bigint primary key, doc_id bigint, tag_id bigint,"
                + " foreign key (doc_id) references doc(id), foreign key (tag_id) references tag(id))",
        "create table id_gen (table_id varchar(50) primary key, id bigint not null)",
        "insert into id_gen values ('FOLDER', 5000), ('TAG', 6000), ('DOC', 7000), ('DOC_TAG', 8000)",
        "insert into project values (1, 'source'), (2, 'target'), (3, 'other')",
        "insert into folder values (10, 1, 'a'), (11, 1, 'b'), (30, 3, 'c')",
        "insert into tag values (20, 1), (31, 3)",
        "insert into doc values (100, 10, 1), (101, 11, 1), (300, 30, 3)",
        "insert into doc_tag values (200, 100, 20), (201, 101, null), (301, 300, 31)",
    };

    private TestDatabases() {}

    static Connection h2(String... statements) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:test" + H2_COUNT.incrementAndGet());
        exec(conn, statements);
        return conn;
    }

    static Connection mariadb(String... statements) throws SQLException {
        Connection conn = DriverManager.getConnection(System.getenv("MARIADB_URL"),
                System.getenv("MARIADB_USER"), System.getenv("MARIADB_PASSWORD"));
        List<String> drops = new ArrayList<>(List.of("set foreign_key_checks = 0"));
        try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", null)) {
            while (rs.next()) {
                drops.add("drop table " + rs.getString("TABLE_NAME"));
            }
        }
        drops.add("set foreign_key_checks = 1");
        exec(conn, drops.toArray(new String[0]));
        exec(conn, statements);
        return conn;
    }

    static void exec(Connection conn, String... statements) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /** The first column of every row that the query returns. */
    static List<Long> longs(Connection conn, String sql) throws SQLException {
        List<Long> values = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getLong(1));
            }
        }
        return values;
    }
}
