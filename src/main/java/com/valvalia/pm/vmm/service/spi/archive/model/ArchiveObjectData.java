package com.valvalia.pm.vmm.service.spi.archive.model;

import com.valvalia.vmm.dbservice.object.DBObjectType;

/**
 * The archive record of a database object that a tech pack made: the object's type, the tech
 * pack's catalog id and the object's name. The record's sequence number is given by the archive
 * when the record is inserted.
 */
public abstract class ArchiveObjectData {
    /**
     * This stays 0 until ArchiveServiceDAO inserts the record; an update matches no record while
     * it is 0.
     */
    private long sequenceNumber = 0;
    private DBObjectType type = null;
    private int tpID = 0;
    private String name = null;

    protected ArchiveObjectData(DBObjectType type, int tpID, String name) {
        this.type = type;
        this.tpID = tpID;
        this.name = name;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set by ArchiveServiceDAO from vmm_archive_object_seq when the record is inserted.
     */
    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public DBObjectType getType() {
        return type;
    }

    public int getTpID() {
        return tpID;
    }

    public String getName() {
        return name;
    }

    /**
     * Used in the archive exception messages and the debug log. The type is set by every subclass.
     */
    public String toString() {
        return "(" + type.toString().toLowerCase() + ", " + name + ") (tp_id, " + tpID + ") (sequence_number, "
                + sequenceNumber + ")";
    }
}
