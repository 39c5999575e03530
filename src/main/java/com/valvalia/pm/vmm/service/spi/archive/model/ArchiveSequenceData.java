package com.valvalia.pm.vmm.service.spi.archive.model;

import com.valvalia.vmm.dbservice.object.DBObjectType;

/**
 * The archive record of a sequence that a tech pack made.
 */
public class ArchiveSequenceData extends ArchiveObjectData {
    /**
     * The type is always SEQUENCE; its toString() is what the archive stores.
     */
    public ArchiveSequenceData(int tpID, String name) {
        super(DBObjectType.SEQUENCE, tpID, name);
    }
}
