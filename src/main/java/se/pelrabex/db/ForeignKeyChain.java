/*
 * Finds paths of foreign keys that lead from one table to a target table, searching depth first. A
 * chain is an ordered list of keys, and the table referenced by its last key is the end of the
 * path. At each level of the search, only the shortest chain is kept if any chain has no nullable
 * link; otherwise every chain found is returned.
 */
package se.pelrabex.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ForeignKeyChain implements Iterable<ForeignKey> {
    private final DbSchema schema;
    private final Table source;
    private final Table target;
    private List<ForeignKey> chain = new ArrayList<>();

    /**
     * Example: A has a non-null key to B and a nullable key to C, and both B and C reference the
     * target. The search finds A→B→target and A→C→target, and only the first is returned. A source
     * equal to the target gets an empty list.
     */
    public static final List<ForeignKeyChain> chains(DbSchema schema, Table source, Table target) {
        if (source.equals(target)) {
            return new ArrayList<>();
        }
        List<ForeignKeyChain> chains = new ArrayList<>();
        for (ForeignKey fk : source.getForeignKeys()) {
            // Each starting key gets its own visited set that already holds the source, so a path
            // that loops back to the source stops.
            Set<Table> visited = new HashSet<>();
            visited.add(source);
            ForeignKeyChain intermediateChain = new ForeignKeyChain(schema, source, target, fk);
            chains.addAll(chains(intermediateChain, visited));
        }
        return chains.stream()
                .filter(chain -> !chain.isNullable())
                .sorted(Comparator.comparingInt(ForeignKeyChain::length))
                .findFirst().map(List::of).orElse(chains);
    }

    private ForeignKeyChain(DbSchema schema, Table source, Table target, ForeignKey fk) {
        this.schema = schema;
        this.source = source;
        this.target = target;
        this.chain.add(fk);
    }

    private ForeignKeyChain(ForeignKeyChain parent, ForeignKey fk) {
        this.schema = parent.schema;
        this.source = parent.source;
        this.target = parent.target;
        this.chain.addAll(parent.chain);
        this.chain.add(fk);
    }

    public boolean isNullable() {
        return chain.stream().anyMatch(ForeignKey::isNullable);
    }

    public int length() {
        return chain.size();
    }

    @Override
    public Iterator<ForeignKey> iterator() {
        return chain.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ForeignKeyChain: ");
        sb.append(chain.stream()
                .map(fk -> fk.getFkTable() + "." + fk.getFkColumn() + " -> " + fk.getPkTable() + "." + fk.getPkColumn())
                .collect(Collectors.joining(", ")));
        return sb.toString();
    }

    private Table lastTable() {
        // Resolves the referenced table through the schema, so on H2 the name is upper-cased
        // before the lookup.
        return schema.getTable(chain.get(chain.size() - 1).getPkTable());
    }

    /**
     * Checks nullability only from the first key that leaves the given table up to the end of the
     * chain. It throws if no key in the chain leaves that table.
     */
    private boolean isSubChainNullable(Table source) {
        for (int i = 0; i < chain.size(); i++) {
            ForeignKey fk = chain.get(i);
            if (fk.getFkTable().equals(source.getName())) {
                return chain.subList(i, chain.size()).stream().anyMatch(ForeignKey::isNullable);
            }
        }
        throw new IllegalArgumentException("Table " + source.getName() + " is not part of foreign key chain.");
    }

    private static List<ForeignKeyChain> chains(ForeignKeyChain c, Set<Table> visited) {
        if (c.lastTable().equals(c.target)) {
            return List.of(c);
        }
        if (!visited.contains(c.lastTable())) {
            List<ForeignKeyChain> result = new ArrayList<>();
            visited.add(c.lastTable());
            for (ForeignKey fk : c.lastTable().getForeignKeys()) {
                // Each branch gets a copy of visited. Sibling branches may pass through the same
                // tables, but one branch cannot revisit its own.
                result.addAll(chains(new ForeignKeyChain(c, fk), new HashSet<>(visited)));
            }
            return result.stream()
                    .filter(chain -> !chain.isSubChainNullable(c.lastTable()))
                    .sorted(Comparator.comparingInt(ForeignKeyChain::length))
                    .findFirst().map(List::of).orElse(result);
        }
        // A table already visited on this path ends the path with no chains, which breaks cycles.
        return Collections.EMPTY_LIST;
    }
}
