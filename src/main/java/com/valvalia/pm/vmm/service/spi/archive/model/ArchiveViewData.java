package com.valvalia.pm.vmm.service.spi.archive.model;

import com.valvalia.vmm.dbservice.object.DBObjectType;

/**
 * The archive record of a view that a tech pack made.
 */
public class ArchiveViewData extends ArchiveObjectData {
    /**
     * The type is always VIEW; its toString() is what the archive stores.
     */
    public ArchiveViewData(int tpID, String name) {
        super(DBObjectType.VIEW, tpID, name);
    }
}
