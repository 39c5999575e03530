package com.valvalia.pm.vmm.service.spi.archive.model;

/**
 * The archive record of a table that a tech pack made: the tech pack's catalog id and the table's
 * name. The record's sequence number is given by the archive when the record is inserted.
 */
public class ArchiveTableData {
    private long sequenceNumber = 0;
    private int tpID = 0;
    private String name = null;

    public ArchiveTableData(int tpID, String name) {
        this.tpID = tpID;
        this.name = name;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getTpID() {
        return tpID;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "(table, " + name + ") (tp_id, " + tpID + ") (sequence_number, " + sequenceNumber + ")";
    }
}
