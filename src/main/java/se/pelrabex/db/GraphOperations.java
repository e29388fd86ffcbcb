/*
 * Runs copy or delete work over the tables of a TableGraph, with one TableOperations per table in
 * the graph's order. All of them share one CopySupport seeded with the root's source-to-target id
 * pair, so ids assigned while copying earlier tables are visible to later ones. Copying walks the
 * tables in order. Deleting walks them in reverse and then removes the root row itself.
 */
package se.pelrabex.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class GraphOperations {
    private final TableGraph tableGraph;
    private final long sourceId;
    private final long targetId;
    private final List<TableOperations> tableOperations;
    private final CopySupport copySupport;

    public GraphOperations(TableGraph tableGraph, long sourceId) {
        // -1 marks that no target id is given; such an instance can delete but not copy.
        this(tableGraph, sourceId, -1);
    }

    public GraphOperations(TableGraph tableGraph, long sourceId, long targetId) {
        this.tableGraph = tableGraph;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.copySupport = new CopySupport();
        copySupport.putId(tableGraph.getRoot().getName(), sourceId, targetId);
        // A SQLException from building a TableOperations is rethrown unchecked, because the lambda
        // cannot throw checked exceptions.
        this.tableOperations = tableGraph.getOrderedTables().stream()
                .map(table -> {
                    try {
                        return new TableOperations(tableGraph.getSchema(), table, tableGraph.getRoot(), copySupport, sourceId);
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Counts the dependent tables only; the graph never includes the root among them.
     */
    public long getTotalCount() {
        return tableOperations.size();
    }

    public Optional<TableOperations> getTableOperations(String tableName) {
        return tableOperations.stream().filter(t -> t.getSource().getName().equals(tableName)).findAny();
    }

    public CopySupport getCopySupport() {
        return copySupport;
    }

    public void copyTables(IdGenerator idGen, BiConsumer<String, Long> callback) throws SQLException {
        if (targetId == -1) {
            throw new IllegalStateException("No target ID specified for table copy.");
        }
        long count = 0;
        for (TableOperations tableOps : tableOperations) {
            tableOps.copyRows(idGen);
            // The callback gets the table name and how many tables are done so far, starting at 1.
            callback.accept(tableOps.getSource().getName(), ++count);
        }
    }

    public void deleteTables(BiConsumer<String, Long> callback) throws SQLException {
        Table root = tableGraph.getRoot();
        if (root.getPrimaryKeys().size() != 1) {
            throw new IllegalStateException("Delete only supported for tables with single primary key.");
        }
        List<TableOperations> list = new ArrayList<>(tableOperations);
        // Reversed so that later tables, which may reference earlier ones, are cleared before the
        // rows they point to.
        Collections.reverse(list);
        long count = 0;
        for (TableOperations tableOps : list) {
            tableOps.deleteRows();
            callback.accept(tableOps.getSource().getName(), ++count);
        }
        try (Statement st = tableGraph.getSchema().getConnection().createStatement()) {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ")
                    .append(tableGraph.getRoot().getName())
                    .append(" where ")
                    .append(root.getPrimaryKeys().get(0).getPkColumn())
                    .append(" = ")
                    .append(this.sourceId);
            st.executeUpdate(sb.toString());
            // The callback for the root row repeats the final table count instead of adding one.
            callback.accept(root.getName(), count);
        }
    }

}
