package com.valvalia.pm.vmm.service.dictionary;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.vmm.dbservice.object.RangePartitioning;
import com.watchmark.common.expressions.kpi.Rate;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A physical time series table partitioned by range on its time stamp. Subclasses set the
 * partitioning (retention, past and future partitions, period) and apply it to their relation;
 * once the table exists, register records it with its tablespace and partitioning settings in
 * part_tables, where the partition maintenance and the summary provider read them.
 */
public abstract class PartitionedTable
{
    private static final CTLogger logger = LoggingManager.getLogger(PartitionedTable.class);

    private static final String UPDATE_PART_TABLE = "UPDATE part_tables SET tablespace_name = ?, table_category = ?, "
            + "table_type = ?, partition_period = ?, data_parts = ?, past_parts = ?, future_parts = ? WHERE table_name = ?";

    private static final String INSERT_PART_TABLE = "INSERT INTO part_tables (tablespace_name, table_category, table_type, "
            + "partition_period, data_parts, past_parts, future_parts, table_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The partitioning settings. The partitioning rate starts as the table's own rate.
     */
    protected final RangePartitioning partitioning;

    private final String category;

    private final String partitionedTableType;

    /**
     * @param rate the rate of the table's data
     * @param category the kind of table, for example "summary"
     * @param partitionedTableType the partitioning type, for example "sSUMDaily"
     * @param partitionPrefix put before the generated partition names; may be empty
     */
    protected PartitionedTable(Rate rate, String category, String partitionedTableType, String partitionPrefix)
    {
        this.category = category;
        this.partitionedTableType = partitionedTableType;
        this.partitioning = new RangePartitioning(partitionPrefix);
        // The rate can be changed later through partitioning; register stores whatever rate it
        // holds then.
        this.partitioning.setPartitioningRate(rate);
    }

    /**
     * The name of the physical table.
     */
    protected abstract String getName();

    /**
     * Records the table in part_tables, replacing an earlier record of the same table. It runs on
     * the given connection, so it is part of that connection's transaction.
     */
    void register(Connection connection, String tablespace) throws VMMException
    {
        // Upper-cased so one table maps to one row whatever case its name was given in.
        String tableName = getName().toUpperCase();
        Rate rate = partitioning.getPartitioningRate();
        PreparedStatement stmt = null;
        try
        {
            // Update first, insert only when no row was there: registering again replaces the
            // settings instead of adding a second row.
            stmt = connection.prepareStatement(UPDATE_PART_TABLE);
            bind(stmt, tableName, tablespace, rate);
            int updated = stmt.executeUpdate();
            // Closed and cleared here so the finally block closes only the insert statement, and
            // never one twice.
            WmSqlUtil.closeStatement(stmt);
            stmt = null;
            if (updated == 0)
            {
                stmt = connection.prepareStatement(INSERT_PART_TABLE);
                bind(stmt, tableName, tablespace, rate);
                stmt.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            logger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(e.getErrorCode()), e.getMessage(), INSERT_PART_TABLE, tableName });
            throw new VMMException("Unable to register the partitioned table " + tableName, e);
        }
        finally
        {
            WmSqlUtil.closeStatement(stmt);
        }
        // Logged only after a successful update or insert.
        if (logger.isDebug1On())
        {
            logger.debug1("registered partitioned table " + tableName + " in tablespace " + tablespace + " with rate " + rate);
        }
    }

    /**
     * Both statements list table_name last and the other columns in the same order, so one binding
     * serves both.
     */
    private void bind(PreparedStatement stmt, String tableName, String tablespace, Rate rate) throws SQLException
    {
        stmt.setString(1, tablespace);
        stmt.setString(2, category);
        stmt.setString(3, partitionedTableType);
        // A null rate is stored as a NULL partition_period.
        stmt.setString(4, rate != null ? rate.getCode() : null);
        stmt.setInt(5, partitioning.getDataPart());
        stmt.setInt(6, partitioning.getPastPart());
        stmt.setInt(7, partitioning.getFuturePart());
        stmt.setString(8, tableName);
    }
}
