/*
 * Holds one primary-key metadata row, the table name and the column name. A composite key gives
 * one PrimaryKey per column.
 */
package se.pelrabex.db;

import java.util.function.Function;

public class PrimaryKey {
    private final String pkTable;
    private final String pkColumn;

    public PrimaryKey(Function<String, String> row) {
        this.pkTable = row.apply("table_name");
        this.pkColumn = row.apply("column_name");
    }

    public String getPkTable() {
        return pkTable;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    @Override
    public String toString() {
        return pkTable + "." + pkColumn;
    }
}
