import java.sql.Connection;
import java.sql.DriverManager;
import java.util.function.BiConsumer;
import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.MtServerIdGenerator;
import se.pelrabex.db.TableGraph;

/**
 * Copies every row under one root row to another root row, or, with no target id, deletes them and
 * the root row. Prints each table as it is done.
 *
 * java -cp target/classes:DRIVERS example/CopyTree.java URL USER PASSWORD ROOT_TABLE SOURCE_ID [TARGET_ID]
 */
public class CopyTree {
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: CopyTree URL USER PASSWORD ROOT_TABLE SOURCE_ID [TARGET_ID]");
            System.exit(2);
        }
        try (Connection conn = DriverManager.getConnection(args[0], args[1], args[2])) {
            DbSchema schema = new DbSchema(conn);
            TableGraph graph = new TableGraph(schema, schema.getTable(args[3]));
            long sourceId = Long.parseLong(args[4]);
            BiConsumer<String, Long> callback = (table, count) -> System.out.println("done " + count + ": " + table);
            if (args.length > 5) {
                new GraphOperations(graph, sourceId, Long.parseLong(args[5]))
                        .copyTables(MtServerIdGenerator.create(), callback);
            } else {
                new GraphOperations(graph, sourceId).deleteTables(callback);
            }
        }
    }
}
