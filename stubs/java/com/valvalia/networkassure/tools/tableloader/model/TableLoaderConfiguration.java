/*
 * Stand-in for the network-assurance table loader's configuration (not available): what to
 * generate, for which entity and KPI group, over which period.
 */
package com.valvalia.networkassure.tools.tableloader.model;

import java.util.Date;

public class TableLoaderConfiguration {
    /** First timestamp generated (inclusive) */
    public Date startDate;
    /** End of the period (exclusive) */
    public Date endDate;
    /** Minutes between two timestamps */
    public int interval;
    /** Number of focal entity instances that get traffic rows */
    public int instanceCount;
    /** Commit once the rows are in */
    public boolean commit;
    /** Empty the table before loading */
    public boolean clearTables;
    /** Also generate the focal entity's NC rows before its traffic rows */
    public boolean populateNCTable;
    public String vendor;
    /** The KPI (field) group whose traffic table is loaded */
    public String kpiName;
    public String focalEntity;
    /** The traffic table to load; null picks it from the focal entity and the KPI group */
    public String trafficTable;
}
