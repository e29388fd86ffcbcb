/*
 * Holds one imported-key metadata row: the referencing table and column, the referenced table and
 * column, and whether the referencing column accepts nulls.
 */
package se.pelrabex.db;

import java.util.function.Function;

public class ForeignKey {
    private final String pkTable;
    private final String pkColumn;
    private final String fkTable;
    private final String fkColumn;
    private final boolean nullable;

    /**
     * Reads the four names through row, so it must run while the metadata cursor still sits on
     * that row. The nullable flag comes from the column metadata, not from this row.
     */
    public ForeignKey(Function<String, String> row, boolean nullable) {
        this.pkTable = row.apply("pktable_name");
        this.pkColumn = row.apply("pkcolumn_name");
        this.fkTable = row.apply("fktable_name");
        this.fkColumn = row.apply("fkcolumn_name");
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getPkTable() {
        return pkTable;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getFkTable() {
        return fkTable;
    }

    public String getFkColumn() {
        return fkColumn;
    }

    @Override
    public String toString() {
        return fkTable + "." + fkColumn + " -> " + pkTable + "." + pkColumn;
    }
}
