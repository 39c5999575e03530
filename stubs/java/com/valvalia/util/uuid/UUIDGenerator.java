/*
 * Stand-in for the UUID library (com.valvalia.util.uuid), which is not available: a source of new
 * KPI UUIDs.
 */
package com.valvalia.util.uuid;

public interface UUIDGenerator {
    /** A new UUID, usable as an Oracle column name (at most 30 characters, a letter first). */
    String generateUUID();
}
