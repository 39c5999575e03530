package com.valvalia.pm.vmm.service.spi.archive.dao;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveDetailsException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveSequenceException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveTableException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveTriggerException;
import com.valvalia.pm.vmm.service.spi.archive.exception.ArchiveViewException;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveObjectData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveSequenceData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTableData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveTriggerData;
import com.valvalia.pm.vmm.service.spi.archive.model.ArchiveViewData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.object.DBObjectType;
import com.valvalia.vmm.dbservice.object.Sequence;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the archive in table vmm_archive_object: one record per tech pack and database object
 * (table, sequence, trigger or view) that the tech pack made, numbered from sequence
 * vmm_archive_object_seq. An uninstall leaves those objects in the database; a delete reads the
 * records of the tech pack to drop them. Two tech packs (two releases of one tech pack, say) can
 * record the same object; the object stays as long as one of them still records it.
 * <p>
 * Every statement runs on the connection given to the constructor, which this class never
 * commits, rolls back or closes.
 */
public class ArchiveServiceDAO {
    private static final CTLogger logger = LoggingManager.getLogger(ArchiveServiceDAO.class);

    /** The suffix the view service gives the view of a table */
    private static final String VIEW_SUFFIX = "_V";

    /**
     * A number taken from an Oracle sequence is used up even when the insert after it fails or is
     * rolled back, so sequence numbers can have gaps.
     */
    private static final String NEXT_SEQUENCE_NUMBER =
            "SELECT vmm_archive_object_seq.NEXTVAL FROM dual";
    private static final String INSERT_OBJECT =
            "INSERT INTO vmm_archive_object (sequence_number, tp_id, object_type, object_name) VALUES (?, ?, ?, ?)";
    /**
     * The record is found by sequence number and type, and its type never changes. A data object
     * that was never inserted still has sequence number 0 and matches no row, which is not an
     * error.
     */
    private static final String UPDATE_OBJECT =
            "UPDATE vmm_archive_object SET tp_id = ?, object_name = ? WHERE sequence_number = ? AND object_type = ?";
    private static final String DELETE_OBJECTS =
            "DELETE FROM vmm_archive_object WHERE tp_id = ?";
    /**
     * Names are compared exactly, case included. updateArchiveDetails records upper-case names, so
     * later runs find those records again.
     */
    private static final String OBJECT_RECORDED =
            "SELECT COUNT(*) FROM vmm_archive_object WHERE tp_id = ? AND object_type = ? AND object_name = ?";
    /** The objects of the type that the tech pack alone records */
    private static final String GET_OBJECTS =
            "SELECT a.object_name FROM vmm_archive_object a WHERE a.tp_id = ? AND a.object_type = ? "
            + "AND NOT EXISTS (SELECT 1 FROM vmm_archive_object o WHERE o.object_type = a.object_type "
            + "AND o.object_name = a.object_name AND o.tp_id <> a.tp_id) ORDER BY a.sequence_number";
    /** The dictionary tables the tech pack owns */
    private static final String GET_TP_TABLES =
            "SELECT t.table_name FROM vmm_tp_table_mapping m, wmd_dict_table t "
            + "WHERE t.table_id = m.table_id AND m.tp_id = ? ORDER BY t.table_name";
    /**
     * A table or view in any schema the user can see counts as existing. A sequence counts only in
     * the user's own schema. Unquoted names are stored upper case in these Oracle views.
     */
    private static final String TABLE_EXISTS = "SELECT COUNT(*) FROM all_tables WHERE table_name = ?";
    private static final String VIEW_EXISTS = "SELECT COUNT(*) FROM all_views WHERE view_name = ?";
    private static final String SEQUENCE_EXISTS = "SELECT COUNT(*) FROM user_sequences WHERE sequence_name = ?";

    private Connection conn = null;

    public ArchiveServiceDAO(Connection conn) {
        this.conn = conn;
    }

    /**
     * Records the table and sets the record's sequence number on the data.
     */
    public void insertArchiveTable(ArchiveTableData data) throws ArchiveTableException {
        // If this fails, the data may already hold a new sequence number even though no record was
        // inserted.
        try {
            insertObject(data);
        } catch (SQLException e) {
            throw new ArchiveTableException("Unable to archive table " + data, e);
        }
    }

    /**
     * Gives the table record with the data's sequence number the data's tech pack and name.
     */
    public void updateArchiveTable(ArchiveTableData data) throws ArchiveTableException {
        // The data's sequence number must come from an earlier insert. If no record matches,
        // nothing changes and no exception is thrown.
        try {
            updateObject(data);
        } catch (SQLException e) {
            throw new ArchiveTableException("Unable to update the archive of table " + data, e);
        }
    }

    public void insertArchiveSequence(ArchiveSequenceData data) throws ArchiveSequenceException {
        try {
            insertObject(data);
        } catch (SQLException e) {
            throw new ArchiveSequenceException("Unable to archive sequence " + data, e);
        }
    }

    public void updateArchiveSequence(ArchiveSequenceData data) throws ArchiveSequenceException {
        try {
            updateObject(data);
        } catch (SQLException e) {
            throw new ArchiveSequenceException("Unable to update the archive of sequence " + data, e);
        }
    }

    public void insertArchiveTrigger(ArchiveTriggerData data) throws ArchiveTriggerException {
        try {
            insertObject(data);
        } catch (SQLException e) {
            throw new ArchiveTriggerException("Unable to archive trigger " + data, e);
        }
    }

    public void updateArchiveTrigger(ArchiveTriggerData data) throws ArchiveTriggerException {
        try {
            updateObject(data);
        } catch (SQLException e) {
            throw new ArchiveTriggerException("Unable to update the archive of trigger " + data, e);
        }
    }

    public void insertArchiveView(ArchiveViewData data) throws ArchiveViewException {
        try {
            insertObject(data);
        } catch (SQLException e) {
            throw new ArchiveViewException("Unable to archive view " + data, e);
        }
    }

    public void updateArchiveView(ArchiveViewData data) throws ArchiveViewException {
        try {
            updateObject(data);
        } catch (SQLException e) {
            throw new ArchiveViewException("Unable to update the archive of view " + data, e);
        }
    }

    /**
     * Removes every record of the tech pack. The objects themselves are left as they are.
     */
    public void deleteArchiveDetails(TPModuleInfo tpModuleInfo) throws ArchiveDetailsException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(DELETE_OBJECTS);
            stmt.setInt(1, tpModuleInfo.getID());
            // A tech pack with no records gives a count of 0, which is not an error.
            int count = stmt.executeUpdate();
            logger.debug1("deleteArchiveDetails() removed " + count + " records of tech pack " + tpModuleInfo.getID());
        } catch (SQLException e) {
            throw new ArchiveDetailsException("Unable to delete the archive of tech pack " + tpModuleInfo.getName(), e);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * @return the names (Strings) of the objects of the given type that the tech pack records and
     *         no other tech pack records, oldest record first: the ones a delete of the tech pack
     *         may drop.
     */
    public Collection getArchiveDetails(TPModuleInfo tpModuleInfo, DBObjectType type) throws ArchiveDetailsException {
        try {
            // The type string must be the one insertObject stored, getType().toString(). The
            // collection is empty when the tech pack alone records no object of the type.
            return getNames(GET_OBJECTS, tpModuleInfo.getID(), type.toString());
        } catch (SQLException e) {
            throw new ArchiveDetailsException("Unable to read the archive of tech pack " + tpModuleInfo.getName(), e);
        }
    }

    /**
     * Records the objects that the tech pack has in the database now and that are not recorded for
     * it yet: each table of the tech pack's dictionary that exists, with its view and its sequence
     * when they exist.
     */
    public void updateArchiveDetails(TPModuleInfo tpModuleInfo) throws ArchiveDetailsException {
        int tpID = tpModuleInfo.getID();
        try {
            // A null type binds only the tech pack id, which is the one parameter of
            // GET_TP_TABLES.
            List tables = getNames(GET_TP_TABLES, tpID, null);
            for (Iterator iter = tables.iterator(); iter.hasNext();) {
                // The name is upper-cased so that it matches the Oracle dictionary views and the
                // records that earlier runs made.
                String table = ((String) iter.next()).toUpperCase();
                // For a table that is in the dictionary but not in the database, its view and
                // sequence are not checked either.
                if (!exists(TABLE_EXISTS, table)) {
                    continue;
                }
                recordObject(new ArchiveTableData(tpID, table));
                // A table's triggers go with it when it is dropped, so they are not recorded.
                String view = table + VIEW_SUFFIX;
                // For example, table CELL_STATS gives view CELL_STATS_V.
                if (exists(VIEW_EXISTS, view)) {
                    recordObject(new ArchiveViewData(tpID, view));
                }
                String sequence = table + Sequence.SUFFIX;
                if (exists(SEQUENCE_EXISTS, sequence)) {
                    recordObject(new ArchiveSequenceData(tpID, sequence));
                }
            }
            // The count includes the tables that were skipped because they do not exist.
            logger.debug1("updateArchiveDetails() checked " + tables.size() + " tables of tech pack " + tpID);
        } catch (SQLException e) {
            // Records inserted before the failure stay unless the caller rolls back the
            // connection.
            throw new ArchiveDetailsException("Unable to archive the objects of tech pack " + tpModuleInfo.getName(), e);
        }
    }

    /**
     * Inserts a record of the object for the tech pack unless there is one already.
     */
    private void recordObject(ArchiveObjectData data) throws SQLException {
        // Because of this check, calling updateArchiveDetails again for the same tech pack adds no
        // second record.
        if (!isRecorded(data)) {
            insertObject(data);
        }
    }

    /**
     * Inserts the record and sets its sequence number on the data.
     */
    private void insertObject(ArchiveObjectData data) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The number is fetched first so that it can be bound and kept on the data for later
            // updates of the record.
            stmt = conn.prepareStatement(NEXT_SEQUENCE_NUMBER);
            rs = stmt.executeQuery();
            rs.next();
            data.setSequenceNumber(rs.getLong(1));
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        // This keeps the finally below from closing the first statement again if prepareStatement
        // throws.
        stmt = null;
        try {
            stmt = conn.prepareStatement(INSERT_OBJECT);
            stmt.setLong(1, data.getSequenceNumber());
            stmt.setInt(2, data.getTpID());
            stmt.setString(3, data.getType().toString());
            stmt.setString(4, data.getName());
            stmt.executeUpdate();
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
        // This is logged only once the insert has succeeded.
        logger.debug4("insertObject() " + data);
    }

    private void updateObject(ArchiveObjectData data) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(UPDATE_OBJECT);
            stmt.setInt(1, data.getTpID());
            stmt.setString(2, data.getName());
            stmt.setLong(3, data.getSequenceNumber());
            stmt.setString(4, data.getType().toString());
            stmt.executeUpdate();
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    private boolean isRecorded(ArchiveObjectData data) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(OBJECT_RECORDED);
            stmt.setInt(1, data.getTpID());
            stmt.setString(2, data.getType().toString());
            stmt.setString(3, data.getName());
            rs = stmt.executeQuery();
            // COUNT(*) gives one row; a count of 0 means not recorded.
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }

    private boolean exists(String sql, String name) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            // The name is compared as given, so the caller must pass it in dictionary case.
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
    }

    /**
     * The first column of the rows that the query gives for the tech pack id and, when it is not
     * null, the object type.
     */
    private List getNames(String sql, int tpID, String type) throws SQLException {
        List names = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, tpID);
            // The query must have one parameter when the type is null and two when it is not.
            if (type != null) {
                stmt.setString(2, type);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        return names;
    }
}
