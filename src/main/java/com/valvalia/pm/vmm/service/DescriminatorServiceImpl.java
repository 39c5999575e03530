/*
 * Creates vendor, technology, qualifier and subsystem definitions and deletes a tech pack's
 * technology by calling PL/SQL package procedures over the connection inherited from ServiceImpl.
 * The four create methods walk their array and send each element through addDescriminator, which
 * binds name, short name and description to a fresh CallableStatement and runs it via the
 * inherited executeStatement. Each create method turns the first SQLException into its own
 * exception type carrying the element that failed; elements before it have already been executed
 * and nothing here undoes them.
 */
package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateQualifierException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateSubsystemException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateTechnologyException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.CreateVendorException;
import com.valvalia.pm.vmm.service.spi.descriminator.exception.DeleteTechnologyException;
import com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class DescriminatorServiceImpl
        extends ServiceImpl
        implements DescriminatorService {
    private static final CTLogger logger =
            LoggingManager
                    .getLogger(DescriminatorServiceImpl.class);

    /**
     * Each create block takes three bind parameters in the order name, short name, description,
     * matching the three setParameter calls in addDescriminator.
     */
    private static final String CREATE_TECHNOLOGY =
            "begin vmm_tp_dictionary_pkg.insert_technology_definition(?, ?, ?); end;";
    private static final String CREATE_VENDOR =
            "begin vmm_tp_dictionary_pkg.insert_vendor_definition(?, ?, ?); end;";
    private static final String CREATE_SUBSYSTEM =
            "begin vmm_tp_dictionary_pkg.insert_subsystem_definition(?, ?, ?); end;";
    private static final String CREATE_QUALIFIER =
            "begin vmm_tp_dictionary_pkg.insert_qualifier_definition(?, ?, ?); end;";
    /**
     * Takes one bind parameter, the tech pack ID set by deleteTechnology.
     */
    private static final String DELETE_TECHNOLOGY =
            "begin vmm_tp_dictionary_pkg.delete_technology_definition(?); end;";

    /**
     * @see com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService#createVendors(com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData[])
     */
    public void createVendors(DescriminatorData[] vendors)
            throws CreateVendorException {
        // Declared outside the try so the catch can name the element whose call failed; an
        // SQLException only arises inside the loop body, so i is always a valid index there.
        int i = 0;
        try {
            // A null array fails with a NullPointerException on length, which is not an
            // SQLException and so escapes unwrapped; an empty array does nothing.
            for (i = 0; i < vendors.length; i++) {
                // do not create vendor "neutral"...
                if (!"Neutral".equals(vendors[i].getName())) {
                    logger.debug1("Adding Vendor "
                            + vendors[i].getName());
                    addDescriminator(vendors[i],
                            CREATE_VENDOR);
                }
            }
        } catch (SQLException ex) {
            // For three vendors whose second call fails, the first is already created, the
            // exception carries vendors[1], and the third is never tried.
            throw new CreateVendorException(ex,
                    vendors[i]);
        }
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService#createTechnologies(com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData[])
     */
    public void createTechnologies(DescriminatorData[] technologies)
            throws CreateTechnologyException {
        int i = 0;
        try {
            for (i = 0; i < technologies.length; i++) {
                logger.debug1("Adding Technology "
                        + technologies[i].getName());
                addDescriminator(technologies[i],
                        CREATE_TECHNOLOGY);
            }
        } catch (SQLException ex) {
            throw new CreateTechnologyException(ex,
                    technologies[i]);
        }
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService#createQualifiers(com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData[])
     */
    public void createQualifiers(DescriminatorData[] qualifiers)
            throws CreateQualifierException {
        int i = 0;
        try {
            for (i = 0; i < qualifiers.length; i++) {
                logger.debug1("Adding Qualifier "
                        + qualifiers[i].getName());
                addDescriminator(qualifiers[i],
                        CREATE_QUALIFIER);
            }
        } catch (SQLException ex) {
            throw new CreateQualifierException(ex, qualifiers[i]);
        }
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService#createSubsystems(com.valvalia.pm.vmm.service.spi.descriminator.model.DescriminatorData[])
     */
    public void createSubsystems(DescriminatorData[] subsystems)
            throws CreateSubsystemException {
        int i = 0;
        try {
            for (i = 0; i < subsystems.length; i++) {
                logger.debug1("Adding Subsystem "
                        + subsystems[i].getName());
                addDescriminator(subsystems[i],
                        CREATE_SUBSYSTEM);
            }
        } catch (SQLException ex) {
            throw new CreateSubsystemException(ex,
                    subsystems[i]);
        }
    }

    /**
     * One statement is prepared per element and closed in the finally block whether or not the
     * call succeeds; SQLException is not caught here so the caller can wrap it with the element.
     */
    private void addDescriminator(DescriminatorData data, String procedure)
            throws SQLException {
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall(procedure);

            setParameter(stmt, 1, "pName", data.getName());
            setParameter(stmt, 2, "pShortname", data.getShortName());
            setParameter(stmt, 3, "pDescription", data.getDescription());

            executeStatement(stmt);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }

    /**
     * @see com.valvalia.pm.vmm.service.spi.descriminator.DescriminatorService#deleteTechnology(com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo)
     */
    public void deleteTechnology(TPModuleInfo tpModuleInfo)
            throws DeleteTechnologyException {

        CallableStatement stmt = null;

        try {
            logger.debug1("deleteTechnology() for Tech Pack ID "
                    + tpModuleInfo);
            stmt = conn.prepareCall(DELETE_TECHNOLOGY);

            // tpModuleInfo is dereferenced only here, after the log line and prepareCall, so a
            // null argument gives a NullPointerException that is not wrapped in
            // DeleteTechnologyException.
            stmt.setInt(1, tpModuleInfo.getID());
            executeStatement(stmt);
        } catch (SQLException ex) {
            throw new DeleteTechnologyException(ex);
        } finally {
            WmSqlUtil.closeStatement(stmt);
        }
    }
}
