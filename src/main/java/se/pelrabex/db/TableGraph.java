/*
 * Orders the tables that reach the root through foreign keys so that each comes after the tables
 * it references. Candidates are the tables that are not ignored and that have a reference chain to
 * the root. Every other table, the root included, counts as exempted. Each pass of the loop places
 * the candidates whose references all point to exempted, already placed or own tables. Tables
 * still left when a pass places nothing are not ordered.
 */
package se.pelrabex.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TableGraph {
    private final DbSchema schema;
    private final Table root;
    private final List<Table> orderedTables = new ArrayList<>();

    public TableGraph(DbSchema schema, Table root) {
        this(schema, root, Collections.EMPTY_SET);
    }

    public TableGraph(DbSchema schema, Table root, Set<String> ignoredTables) {
        this.schema = schema;
        this.root = root;
        Set<Table> sourceTables = schema.getTables().stream()
                .filter(table -> !ignoredTables.contains(table.getName()))
                .filter(table -> !table.getReferenceChains(root).isEmpty())
                .collect(Collectors.toSet());
        Set<String> excempted = schema.getTables().stream()
                .filter(t -> !sourceTables.contains(t))
                .map(Table::getName)
                .collect(Collectors.toSet());
        Set<String> accepted = new HashSet<>();
        accepted.add(root.getName());

        Collection<Table> toAdd;
        do {
            toAdd = sourceTables.stream().filter(table -> table.isOnlyReferencing(accepted, excempted))
                    .collect(Collectors.toList());
            toAdd.forEach(table -> accepted.add(table.getName()));
            orderedTables.addAll(toAdd);
            sourceTables.removeAll(toAdd);
        } while (!toAdd.isEmpty() && !sourceTables.isEmpty());
    }

    public DbSchema getSchema() {
        return schema;
    }

    public Table getRoot() {
        return root;
    }

    public List<Table> getOrderedTables() {
        return orderedTables;
    }
}
