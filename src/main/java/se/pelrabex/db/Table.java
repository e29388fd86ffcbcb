/*
 * Holds a table's name and the key metadata that DbSchema attaches to it. It answers the questions
 * TableGraph asks: which chains lead to a given table, and whether all of its references point
 * into an allowed set. Equality and hashing use the name alone.
 */
package se.pelrabex.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Table {
    private final DbSchema schema;
    private final String name;
    private final List<PrimaryKey> primaryKeys = new ArrayList<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();

    public Table(DbSchema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPrimaryKey(PrimaryKey pk) {
        primaryKeys.add(pk);
    }

    public void addForeignKey(ForeignKey key) {
        foreignKeys.add(key);
    }

    public List<ForeignKey> getForeignKeys() {
        // Returns the live list, so changes made by callers affect this table.
        return foreignKeys;
    }

    public List<PrimaryKey> getPrimaryKeys() {
        return primaryKeys;
    }

    public List<ForeignKeyChain> getReferenceChains(Table target) {
        return ForeignKeyChain.chains(schema, this, target);
    }

    /**
     * True only when the table has at least one foreign key and each key points to an accepted
     * table, an exempted table, or back to this table. A table with no foreign keys returns false.
     */
    public boolean isOnlyReferencing(Set<String> accepted, Set<String> excempted) {
        return !foreignKeys.isEmpty() && foreignKeys.stream().allMatch(fk ->
            excempted.contains(fk.getPkTable()) || accepted.contains(fk.getPkTable()) || this.name.equals(fk.getPkTable()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Table name = ").append(name);
        if (!foreignKeys.isEmpty()) {
            sb.append("\n").append("\tForeign keys:\n");
            foreignKeys.forEach(key -> {
                sb.append("\t\t").append(key).append("\n");
            });
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Table table = (Table) o;
        return name.equals(table.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
