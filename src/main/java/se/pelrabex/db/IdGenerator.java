package se.pelrabex.db;

import java.sql.SQLException;

/**
 * Gives a fresh id for a new row of the named table, using the schema's connection.
 */
@FunctionalInterface
public interface IdGenerator {
     long nextId(DbSchema schema, String table) throws SQLException;
}
