package com.valvalia.pm.vmm.service.spi.archive.model;

import com.valvalia.vmm.dbservice.object.DBObjectType;

/**
 * The archive record of a trigger that a tech pack made.
 */
public class ArchiveTriggerData extends ArchiveObjectData {
    /**
     * The type is always TRIGGER; its toString() is what the archive stores.
     */
    public ArchiveTriggerData(int tpID, String name) {
        super(DBObjectType.TRIGGER, tpID, name);
    }
}
