package com.valvalia.pm.vmm.service.spi.audit.model;

/**
 * One audit log entry: the tech pack and release it is about, when it was written and its
 * (localised) message.
 */
public class AuditLogData {
    /**
     * Entries read back from the table can have a null release.
     */
    private String techPackName = null;
    private String release = null;
    /**
     * Together with the tech pack name and release, this time is what identifies the entry.
     */
    private long logTime = 0;
    private String message = null;

    /**
     * @param timeMillis the time of the entry in milliseconds since the epoch.
     */
    public AuditLogData(String techPackName, String release, long timeMillis, String message) {
        this.techPackName = techPackName;
        this.release = release;
        this.logTime = timeMillis;
        this.message = message;
    }

    public String getTechPackName() {
        return techPackName;
    }

    public String getRelease() {
        return release;
    }

    public long getLogTime() {
        return logTime;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Used in the exception messages; the message is printed in full, not cut.
     */
    public String toString() {
        return "(tpmname, " + techPackName + ") (tp_release, " + release + ") (log_time, " + logTime
                + ") (message, " + message + ")";
    }
}
