/*
 * Records, per table, which target id each source row id was given, so later rows can remap their
 * references. A table given a static id maps every source id to that single value, and that
 * setting wins over any per-row entries.
 */
package se.pelrabex.db;

import java.util.HashMap;
import java.util.Map;

public class CopySupport {
    private final Map<String, Map<Long, Long>> idMap = new HashMap<>();
    private final Map<String, Long> staticIds = new HashMap<>();

    public void putId(String table, long sourceId, long targetId) {
        idMap.computeIfAbsent(table, key -> new HashMap<>()).put(sourceId, targetId);
    }

    public long getId(String table, long sourceId) {
        if (staticIds.containsKey(table)) {
            return staticIds.get(table);
        }
        // Callers check hasId first, because an unknown table or source id makes this lookup fail
        // with a NullPointerException when the result is unboxed.
        return idMap.get(table).get(sourceId);
    }

    public boolean hasId(String table, long sourceId) {
        if (staticIds.containsKey(table)) {
            return true;
        }
        return hasIdMap(table) && idMap.get(table).containsKey(sourceId);
    }

    public boolean hasIdMap(String table) {
        return staticIds.containsKey(table) || idMap.containsKey(table);
    }

    public void setStaticId(String tableName, long id) {
        staticIds.put(tableName, id);
    }
}
