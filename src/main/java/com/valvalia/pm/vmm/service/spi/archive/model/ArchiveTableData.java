package com.valvalia.pm.vmm.service.spi.archive.model;

import com.valvalia.vmm.dbservice.object.DBObjectType;

/**
 * The archive record of a table that a tech pack made.
 */
public class ArchiveTableData extends ArchiveObjectData {
    /**
     * The type is always TABLE; its toString() is what the archive stores.
     */
    public ArchiveTableData(int tpID, String name) {
        super(DBObjectType.TABLE, tpID, name);
    }
}
