/*
 * Copies or deletes the rows of one source table that reach a single root row, identified by
 * rootId, through chains of foreign keys. For each reference chain, rowSql builds a select or
 * delete that joins along the chain and filters the final key on rootId. Copying streams the
 * selected rows into a batched INSERT on the same connection. That insert gives the single primary
 * key a new id from IdGenerator and rewrites mapped foreign keys through CopySupport's id maps.
 * Each new source-to-target id pair is recorded there, so tables processed later can remap their
 * references to these rows.
 */
package se.pelrabex.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TableOperations {

    private final DbSchema schema;
    private final Table source;
    private final Table root;
    private final CopySupport copySupport;
    private final long rootId;
    /**
     * Matched against the foreign key column of a chain's first link, which is the column on the
     * source table itself.
     */
    private final Set<String> ignoredForeignKeys = new HashSet<>();
    /**
     * Null means no filtering; when set, it is tested against the source primary key value only.
     */
    private Predicate<Long> copyFilter;

    public TableOperations(DbSchema schema,
                           Table source,
                           Table root,
                           CopySupport copySupport,
                           long rootId) throws SQLException {
        this.schema = schema;
        this.source = source;
        this.root = root;
        this.copySupport = copySupport;
        this.rootId = rootId;
    }

    public Table getSource() {
        return source;
    }

    public void addIgnoredForeignKey(String keyColumn) {
        ignoredForeignKeys.add(keyColumn);
    }

    public void setCopyFilter(Predicate<Long> copyFilter) {
        this.copyFilter = copyFilter;
    }

    /**
     * Every chain that is not ignored is copied in turn, so a row reachable through several chains
     * is selected more than once; InsertStatement.prepare skips the repeats through
     * copySupport.hasId.
     */
    public void copyRows(IdGenerator idGen) {
        source.getReferenceChains(root)
                .stream()
                .filter(chain -> !ignoredForeignKeys.contains(chain.iterator().next().getFkColumn()))
                .forEach(chain -> copyRows(chain, idGen));
    }

    /**
     * The per-chain counts returned by deleteRows(chain) are discarded here.
     */
    public void deleteRows() {
        source.getReferenceChains(root)
                .stream()
                .filter(chain -> !ignoredForeignKeys.contains(chain.iterator().next().getFkColumn()))
                .forEach(this::deleteRows);
    }

    private void copyRows(ForeignKeyChain chain, IdGenerator idGen) {
        String rowSql = rowSql(false, chain);

        System.out.println("Fetching source rows: " + source.getName() + ": " + rowSql);
        try (Statement st = schema.getConnection().createStatement();
             ResultSet rs = st.executeQuery(rowSql);
             InsertStatement insert = new InsertStatement(rs, idGen)) {

            System.out.println("Executing copy: " + source.getName());

            // The count grows only for rows actually added to the batch, so the batch is flushed
            // once it holds 1001 rows.
            int count = 0;
            while (rs.next()) {
                if (insert.prepare(rs)) {
                    if (++count > 1000) {
                        count = 0;
                        insert.execute();
                    }
                }
            }
            // Flushes the remainder; execute does nothing when the batch is empty, so zero
            // matching rows is harmless.
            insert.execute();
            System.out.println("Copy completed: " + source.getName());

        } catch (SQLException ex) {
            System.out.println("Failed: " + rowSql);
            throw new RuntimeException(ex);
        }
    }

    private int deleteRows(ForeignKeyChain chain) {
        String rowSql = rowSql(true, chain);

        try (Statement st = schema.getConnection().createStatement()) {
            return st.executeUpdate(rowSql);
        } catch (SQLException ex) {
            System.out.println("Failed: " + rowSql);
            throw new RuntimeException(ex);
        }
    }

    /**
     * With a two-link chain (A.a_fk to B.id, then B.b_fk to the root) and rootId 42, this gives
     * "select t0.* from A t0 inner join B t1 on t0.a_fk = t1.id where t1.b_fk = 42". The aliases
     * t0, t1 and so on follow the chain depth.
     */
    private String rowSql(boolean delete, ForeignKeyChain chain) {
        StringBuilder sb = new StringBuilder();
        int chainCount = 0;

        if (delete) {
            sb.append("delete t").append(chainCount);
        } else {
            sb.append("select t").append(chainCount).append(".*");
        }
        sb.append(" from ").append(source.getName()).append(" t").append(chainCount);

        StringBuilder nullableKeys = new StringBuilder();
        Iterator<ForeignKey> keys = chain.iterator();
        while (keys.hasNext()) {
            ForeignKey key = keys.next();
            // The last link always writes the where clause, so the "and" conditions appended after
            // the loop have a clause to attach to.
            if (!keys.hasNext()) {
                sb.append(" where t").append(chainCount).append(".").append(key.getFkColumn()).append(" = ").append(rootId);
            } else {
                sb.append(" inner join ").append(key.getPkTable()).append(" t").append(chainCount + 1).append(" on t").append(chainCount).append(".").append(key.getFkColumn()).append(" = t").append(chainCount + 1).append(".").append(key.getPkColumn());
                // Only intermediate links add an "is not null" condition; the last link's column
                // is compared to rootId directly.
                if (key.isNullable()) {
                    nullableKeys.append(" and t").append(chainCount).append(".").append(key.getFkColumn()).append(" is not null");
                }
                chainCount++;
            }
        }

        return sb.toString() + nullableKeys.toString();
    }

    private class InsertStatement implements AutoCloseable {

        private final PreparedStatement ps;
        private final List<String> columns;
        /**
         * SQL types from the metadata, used when binding nulls with setNull.
         */
        private final Map<String, Integer> columnTypes = new HashMap<>();
        private final String pkColumn;
        /**
         * Holds only foreign keys whose parent table already has an id map in copySupport; other
         * foreign key columns are copied verbatim.
         */
        private final Map<String, ForeignKey> foreignKeyColumns = new HashMap<>();
        private boolean batchEmpty = true;
        private IdGenerator idGen;

        public InsertStatement(ResultSet rs, IdGenerator idGen) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            this.idGen = idGen;

            columns = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String columnName = md.getColumnName(i);
                columns.add(columnName);
                columnTypes.put(columnName, md.getColumnType(i));

                source.getForeignKeys().stream()
                        .filter(fk -> fk.getFkColumn().equalsIgnoreCase(columnName))
                        .filter(fk -> copySupport.hasIdMap(fk.getPkTable()))
                        .findAny()
                        .ifPresent(fk -> {
                            foreignKeyColumns.put(columnName, fk);
                        });
            }

            // With a composite primary key or none, pkColumn is null, so no new id is generated
            // and no mapping is recorded.
            pkColumn = source.getPrimaryKeys().size() == 1
                    ? source.getPrimaryKeys().get(0).getPkColumn()
                    : null;

            // The column list comes from the "t0.*" select, so it covers exactly the source
            // table's columns, in result order.
            ps = schema.getConnection().prepareStatement("INSERT INTO " + source.getName() +
                    " (" + columns.stream().collect(Collectors.joining(", ")) + ")" +
                    " VALUES (" + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")");

        }

        /**
         * Returns false to skip the row without adding it to the batch. Every parameter is set
         * again on each call, so values left from a skipped row never reach a later insert.
         */
        public boolean prepare(ResultSet row) throws SQLException {
            Long sourceId = null;
            Long targetId = null;

            for (int i = 1; i <= columns.size(); i++) {

                String column = columns.get(i - 1);
                // Read the value so that wasNull() reflects this column
                row.getObject(i);

                if (column.equalsIgnoreCase(pkColumn)) {
                    // Check if already generated
                    sourceId = row.getLong(i);

                    // This check runs before the filter, so a row already copied through another
                    // chain is not inserted twice.
                    if (copySupport.hasId(source.getName(), sourceId)) {
                        return false;
                    }
                    if (copyFilter != null && !copyFilter.test(sourceId)) {
                        return false;
                    }
                    // Generate new ID for target
                    targetId = nextId();
                    ps.setLong(i, targetId);

                } else if (!row.wasNull() && foreignKeyColumns.containsKey(column)) {
                    // Only copy rows that exist in target
                    ForeignKey key = foreignKeyColumns.get(column);
                    // A reference to a parent row that has no mapped copy drops the whole row.
                    if (!copySupport.hasId(key.getPkTable(), row.getLong(i))) {
                        return false;
                    }

                    // Dereference the source ID to the target's
                    ps.setLong(i, copySupport.getId(key.getPkTable(), row.getLong(i)));

                } else if (row.wasNull()) {
                    ps.setNull(i, columnTypes.get(column));
                } else {
                    ps.setObject(i, row.getObject(i));
                }
            }

            // Recorded when the row is batched, before the batch is actually executed.
            if (sourceId != null && targetId != null) {
                copySupport.putId(source.getName(), sourceId, targetId);
            }

            ps.addBatch();
            batchEmpty = false;
            return true;
        }

        public void execute() throws SQLException {
            // Skips executeBatch when nothing has been added since the last flush.
            if (!batchEmpty) {
                ps.executeBatch();
                ps.clearBatch();
                batchEmpty = true;
            }
        }

        public void close() throws SQLException {
            ps.close();
        }

        private long nextId() throws SQLException {
            // prepare calls this only when pkColumn is set, and pkColumn is set only for a single
            // primary key, so this guard repeats that condition.
            if (getSource().getPrimaryKeys().size() != 1) {
                throw new IllegalStateException("Should never get here, trying to generate ID for table " + getSource().getName());
            }
            return idGen.nextId(schema, getSource().getName());
        }
    }

}
