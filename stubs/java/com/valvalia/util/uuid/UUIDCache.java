/*
 * Stand-in for the UUID library (com.valvalia.util.uuid), which is not available: the UUIDs of
 * KPIs, keyed by entity, focal entity and KPI full name.
 */
package com.valvalia.util.uuid;

public interface UUIDCache {
    /** The UUID of a KPI, or null if none is known. */
    String getUUID(String entity, String focalEntity, String kpiName);

    /**
     * Registers a KPI's UUID, unless one is known already, and returns the UUID the KPI has
     * afterwards. table is the KPI's table, "n/a" for a reference entry.
     */
    String addUUID(String entity, String focalEntity, String kpiName, String table, String uuid, String uuid2);

    /** Stores the entries added since the last flush. */
    void flush() throws Exception;

    /** Drops what the cache holds; unflushed entries are lost. */
    void close();
}
