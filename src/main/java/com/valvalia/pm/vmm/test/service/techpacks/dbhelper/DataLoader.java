package com.valvalia.pm.vmm.test.service.techpacks.dbhelper;

import com.valvalia.networkassure.tools.tableloader.cli.NCTableLoaderCLI;
import com.valvalia.networkassure.tools.tableloader.cli.TrafficTableLoaderCLI;
import com.valvalia.networkassure.tools.tableloader.model.Entity;
import com.valvalia.networkassure.tools.tableloader.model.TableLoaderConfiguration;
import com.watchmark.common.testutil.DBTestCase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Test helper that fills NC entity and KPI traffic tables through the table loader command-line
 * classes. The static start and end dates are shared by every load, so genDates must run before
 * any loader method.
 */
public class DataLoader 
extends
DBTestCase
{

    static Date startDate, endDate;
    
    public DataLoader(String name) {
        super(name);
    }
    
    public static void main(String[] args) {
    }
    
    public void testLoad() throws SQLException {
        
        genDates(1);
        loadEntityData(_connection,"Huawei","GPRS",30, "MTP3_LinkPoint",10, false);
        loadEntityData(_connection,"Huawei","GPRS",30, "GGSN",10, false);
        loadKPIData(_connection,"MTP3_LinkPoint","MTP3_DPC", 30,10,true,"Huawei","GPPRS");

        // The commit follows all three loads, so the test's connection work is committed together.
        _connection.commit();
    }

    /**
     * Utility method to load fake data into the NC entity tables
     * 
     * @param connection an active database connection.
     * @param vendor the vendor of the entities.
     * @param tech the technology that all the entities belong too.
     * @param interval the element interval time
     * @param entityName the actual name of the entity to load data into e.g. ATM2, GTP_PATH e.t.c
     * @param entityCount the number of entities to load.
     * @param clear set to true if you wish to clear the tables before inserting data.
     */
    public static void loadEntityData(Connection connection, 
                                      String vendor,
                                      String tech, 
                                      int interval,                                      
                                      String entityName, 
                                      int entityCount,
                                      boolean clear) 
    {
        try {
            List<Entity> hierarchy = new ArrayList<Entity>();  
            hierarchy.add(new Entity(entityName,entityCount));            
            final TableLoaderConfiguration loaderConfig = new TableLoaderConfiguration();
            loaderConfig.startDate = startDate;
            loaderConfig.endDate = endDate;
            loaderConfig.interval = interval;
            // The loader is asked to commit its own work, so rows persist even if the test's
            // connection is rolled back.
            loaderConfig.commit = true;
            loaderConfig.vendor = vendor;
            loaderConfig.clearTables = clear;
            // Any checked failure is wrapped in a RuntimeException, so callers need no throws
            // clause.
            NCTableLoaderCLI.populateNC(connection,loaderConfig,hierarchy);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Loads KPI data 
     * @param connection the connection to thew database to nuse
     * @param focalEntity the focal entity to load data for
     * @param kpiGroup the kpi group to load data for
     * @param instances the number of elements
     */
    public void loadKPIData(Connection connection, String focalEntity, String kpiGroup, 
            int interval, int instances, boolean clearTables,String vendor, String tech) {
        
        System.out.println("Entity : " + focalEntity + " group: " + kpiGroup + " vendor : " + vendor +  " tech: " + tech );
        
        TableLoaderConfiguration loaderConfig = new TableLoaderConfiguration();
                    
        loaderConfig.startDate = startDate;
        loaderConfig.endDate = endDate;
        loaderConfig.instanceCount = instances;
        loaderConfig.interval = interval;
        loaderConfig.kpiName = kpiGroup;
        // The NC entity tables are not populated here; entity data must already be loaded, as
        // testLoad does before this call.
        loaderConfig.populateNCTable = false;
        loaderConfig.commit = true;
        loaderConfig.clearTables = clearTables;
        loaderConfig.focalEntity = focalEntity;
        loaderConfig.vendor = vendor;
        // A null traffic table leaves the table choice to the loader, based on the focal entity
        // and the KPI group.
        loaderConfig.trafficTable = null;
                    
        try {
            TrafficTableLoaderCLI.populateTable(connection, loaderConfig);

        } catch (Exception e) {
            throw new RuntimeException("Fatal error attempting to load traffic data for " + kpiGroup +
                " reason " + e, e);
        }
    }
        
    
    
    /**
     * Sets the end date to 13 December 2009 at the current hour and the start date numDays before it.
     */
    public static void genDates(int numDays) {
        Calendar cal = Calendar.getInstance();
        // Clearing the calendar first and then zeroing minute, second and millisecond keeps the
        // current hour and drops everything below it.
        cal.clear();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.MILLISECOND,0);
        cal.set(Calendar.DAY_OF_MONTH,13);
        cal.set(Calendar.MONTH,Calendar.DECEMBER);
        cal.set(Calendar.YEAR,2009);
        endDate = cal.getTime();
        // The start date lies numDays whole days before the end date, for example numDays 1 gives
        // a one-day window at the same hour.
        cal.add(Calendar.DAY_OF_MONTH, numDays * -1);
        startDate = cal.getTime();
    }

}
