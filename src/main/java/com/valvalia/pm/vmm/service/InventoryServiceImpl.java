package com.valvalia.pm.vmm.service;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.RequiredTPModule;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPVersion;
import com.valvalia.pm.vmm.service.spi.inventory.InventoryService;
import com.valvalia.pm.vmm.service.spi.inventory.exception.TPModuleInfoException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InventoryServiceImpl extends ServiceImpl implements
		InventoryService {

	private static final String UDC_TECHPACK = "UDC";

	private static final String ADD_TPM = "{? = call vmm_tp_inventory_pkg.add_vmm_catalog_entry(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";

	private static final String ADD_REQUIRED_TPM_SP = "begin vmm_tp_inventory_pkg.add_required_tpm(?, ?, ?); end;";

	private static final String LIST_TPMS = "select * from vmm_catalog where uninstalled_flag ='N' AND tpmname != 'UDC' ORDER BY tp_id";

	/**
	 * Support for finding uninstalled techpack modules
	 */
	private static final String LIST_UNINSTALL_TPMS = "select * from vmm_catalog where uninstalled_flag ='Y' AND tpmname != 'UDC' ORDER BY tp_id";

	private static final String GET_REQUIRED_TPMS_SP = "{ call vmm_tp_inventory_pkg.get_required_tpms(?, ?) }";

	//This will update all tp dependency which has current tp_id as dep_tp_id with new tp_id
	private static final String UPDATE_DEPENDENCY = "update vmm_tp_dependency set  dep_tp_id = (select tp_id from vmm_catalog where tpmname = ? and  uninstalled_flag != 'Y') where  dep_tp_id =  ?  ";

	private static final String GET_DEPENDENT_TPMS_SP = "{ call vmm_tp_inventory_pkg.get_dependent_tpms(?, ?) }";

	private static final String CHECK_CATALOG = "select COUNT(*) from vmm_catalog where tpmname = ? and uninstalled_flag = 'N' AND tpmname != 'UDC'";

	private static final String CHECK_FOR_VERSION = "select COUNT(*) from vmm_catalog where tpmname = ? and valvalia_release like ? and uninstalled_flag ='N' AND tpmname != 'UDC'";

	private static final String GET_TP_MODULE = "select * from vmm_catalog where tpmname = ? AND tpmname != 'UDC' and uninstalled_flag = 'N'";

	/**
	 * Support for getting uninstalled techpack modules
	 */
	private static final String GET_DELETED_TP_MODULE = "select * from vmm_catalog where tpmname = ? AND tpmname != 'UDC' and uninstalled_flag = 'Y'";

	private static final String MARK_TP_AS_UNINSTALLED = "begin vmm_tp_inventory_pkg.uninstall_tpm(?, ?, ?); end;";

	private static final String MARK_TP_AS_PATCHED = "begin vmm_tp_inventory_pkg.patch_tpm(?, ?, ? ); end;";

	private static final String DELETE_TPM = "begin vmm_tp_inventory_pkg.delete_tpm(?); end;";

	private static final String FIND_TP_IN_CATALOG = "select COUNT(*) from vmm_catalog where tpmname = ? AND tpmname != 'UDC' AND uninstalled_flag = 'N'";

	private static final String GET_TP_DETAILS_FROM_CATALOG = "select VALVALIA_RELEASE, VALVALIA_COMPATIBLE_RELEASE from vmm_catalog where tpmname = ? AND tpmname != 'UDC' AND uninstalled_flag = 'N'";

	protected static CTLogger ctlogger = LoggingManager
			.getLogger(InventoryServiceImpl.class);

	 /**
     * Adds the TP Module to the database. WARNING: after calling this method,
     * the passed in TPModuleInfo may have it's ID altered!
     * 
     * @param data
     *            the TPModuleInfo to add.
     * @throws TPModuleInfoException
     */
    @Override
    public void addTPM(TPModuleInfo data) throws TPModuleInfoException {
        String context = null;
        ctlogger.debug1("addTPM tech pack " + data
                + " dependency list size: "
                + data.getRequiredTPMList().size());

        CallableStatement stmt = null;

        try {
            // ADD_TPM is a function call, so index 1 is the returned module ID and the IN values
            // start at 2; the order below must match the parameter list of add_vmm_catalog_entry
            // exactly, 16 values after the return slot.
            int colCount = 1;
            context = ADD_TPM;
            //NOTE: Calling a function... needs special syntax
            // sequence is {? = call functionname(parameterlist) }
            stmt = conn.prepareCall(ADD_TPM);

            // The function's return value is read back as an INTEGER after execute and becomes the
            // new module ID.
            stmt.registerOutParameter(colCount++, java.sql.Types.INTEGER);
            stmt.setString(colCount++, data.getName());

            stmt.setString(colCount++, data.getRelease());

            stmt.setString(colCount++, data.getCompatibleRelease());
            stmt.setString(colCount++, data.getVendor());
            stmt.setString(colCount++, data.getVendorShortName());
            stmt.setString(colCount++, data.getTechpack());
            stmt.setString(colCount++, data.getVendorVersion());
            stmt.setString(colCount++, data.getVersion()); //TPMVERSION
            stmt.setString(colCount++, data.getTechnology());
            stmt.setString(colCount++, data.getSubSystem());
            //TODO: add install_time and last_update to the API
            stmt.setLong(colCount++, System.currentTimeMillis()); //install time
            // A new entry starts with last_update and, below, patch time set to 0.
            stmt.setLong(colCount++, 0); //last_update

            //Data version is the drop file
            stmt.setString(colCount++, data.getDropFile());

            //set the flag
            String isCustomised = (data.isCustomisedFlag() ? "Y" : "N");
            stmt.setString(colCount++, isCustomised);

            //TODO: Do we need patch time? needed if FM
            stmt.setLong(colCount++, 0); //patch time

            //this is inserted into uninstalled_flag
            stmt.setString(colCount++, "N");

            // The ID assigned by the database is copied into the caller's object here, so the
            // caller sees it change; addDependancies relies on this ID being set first.
            stmt.execute();
            //set the module id
            data.setID(stmt.getInt(1));

            //now add all the modules this module depends on, and save the TP
            addDependancies(data);

            ctlogger.debug1("add_tpm added tech pack " + data.getName()
                + " id " + data.getID());
 

        //TODO: do we need to check for previous install
      
        } catch (SQLException e) {
            ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
                    e.getErrorCode()), e.getMessage(), context });
            //TODO: we are mixing data classes (TPModuleInfo with
            // TPModuleInfoException, which effectively casts
            // 'uncasted' exceptions.
            throw new TPModuleInfoException(e, data);
        } finally {
            // The statement is closed on every path; the dependency inserts already use their own
            // statement.
            WmSqlUtil.closeStatement(stmt);
        }
    }


    
    /**
     * Inserts one dependency row per required module, keyed by this module's ID and the required
     * module's catalog ID, not its name. The module must already have its ID set by addTPM. An
     * empty required list makes no inserts.
     */
    public void addDependancies(TPModuleInfo data)
    throws SQLException, TPModuleInfoException {
		CallableStatement addDependencyStmt = null;
		try {
			Iterator i = data.getRequiredTPMList().iterator();
			String context = ADD_REQUIRED_TPM_SP;
			// One prepared call is reused for every requirement; only the three parameters change
			// per row.
			addDependencyStmt = conn.prepareCall(ADD_REQUIRED_TPM_SP);
			while (i.hasNext()) {
			    RequiredTPModule rtpm = (RequiredTPModule) i.next();
			    ctlogger.debug4("addTPM() adding tech pack requirement: "
			        + rtpm);
	
			    ctlogger.debug4("addTPM() adding tech pack requirement:  data.getID "
			        + data.getID());
			    ctlogger.debug4("addTPM() adding tech pack requirement: requirement.getName "
			        + rtpm.getName());
			    ctlogger.debug4("addTPM() adding tech pack requirement: requirement.getRelease "
			        + rtpm.getRelease());
			    //store the ID of the required tech pack, not its name
			    TPModuleInfo tpmForReqTP = null;
			    try {
			    	// Looks the requirement up among installed entries only, so a required module
			    	// that is uninstalled or absent comes back null and is refused below.
			    	tpmForReqTP = getTPModuleInfo(rtpm.getName(), false);
	
				} catch (VMMException e) {
					// Lookup failures are rethrown against the module being added, so the caller
					// sees which install failed, not which requirement.
					throw new TPModuleInfoException(e.getMessage(),data);
				}
			    if (tpmForReqTP == null) {
			    	throw new TPModuleInfoException("Required tech pack " + rtpm.getName() + " is not installed", data);
			    }
	
			    addDependencyStmt.setInt(1, data.getID());
			    addDependencyStmt.setInt(2, tpmForReqTP.getID());
	
			    //TODO: we may want this in the API...
			    addDependencyStmt.setString(3, rtpm.getRelease());
	
			    addDependencyStmt.execute();
			}
		} finally {
			// If prepareCall itself fails there is no statement to close, and its SQLException
			// goes on.
			if (addDependencyStmt != null) {
				addDependencyStmt.close();
			}
		}

    }
    
    /**
     * Repoints every dependency that named the existing module's ID to the ID of the installed
     * entry with the new module's name. If no such entry exists the subquery yields null and those
     * dependencies lose their target.
     */
    @Override
    public void updateDependancies(TPModuleInfo existingmodule,TPModuleInfo newModule)
    throws SQLException, TPModuleInfoException {
    	PreparedStatement addDependencyStmt = null;
		try {
			addDependencyStmt = conn.prepareStatement(UPDATE_DEPENDENCY);
			addDependencyStmt.setString(1,newModule.getName());
			addDependencyStmt.setInt(2, existingmodule.getID());	    			    
			addDependencyStmt.execute();
		} finally {
			// As in addDependancies, a failed prepareStatement leaves nothing to close.
			if (addDependencyStmt != null) {
				addDependencyStmt.close();
			}
		}

    }

    /**
     * Returns all installed catalog entries except UDC, ordered by tp_id, each with its required
     * and dependent lists filled in. An empty catalog gives an empty list, not null.
     */
    @Override
    public List getInstallTPMList() throws VMMException {
		ResultSet result = null;
		Statement stmt = null;

		try {
			stmt = conn.createStatement();

			result = stmt.executeQuery(LIST_TPMS);
			List installedModules = new ArrayList();
			TPModuleInfo data = null;

			while (result.next()) {
				data = new TPModuleInfo();
				// Fill in the meta data so that we can return the data
				data.setID(result.getInt("TP_ID"));
				data.setName(result.getString("TPMNAME"));
				data.setVendorVersion(result.getString("TPMRELEASE"));
				data.setVendor(result.getString("VENDOR"));
				data.setVersion(result.getString("TPMVERSION"));
				data.setVendorShortName(result.getString("VENDOR_SHORT_NAME"));
				data.setInstallDate(result.getLong("INSTALL_TIME"));
				data.setLastUpdateTime(result.getLong("LAST_UPDATE"));
				data.setTechnology(result.getString("TECHNOLOGIES"));
				data.setSubSystem(result.getString("SUBSYSTEM"));
				data.setTechpack(result.getString("TECHPACK"));

				// the API carries the compatible valvalia release
				data.setRelease(result.getString("VALVALIA_RELEASE"));
				data.setCompatibleRelease(result
						.getString("VALVALIA_COMPATIBLE_RELEASE"));

				String isCustomised = result.getString("CUSTOMISED_FLAG");
				// CUSTOMISED_FLAG is dereferenced directly, so a null column throws here;
				// PATCH_FLAG below tolerates null and reads it as false.
				data.setCustomisedFlag(isCustomised.equalsIgnoreCase("Y"));

				//add patch info
				String isPatched = result.getString("PATCH_FLAG");
				data.setPatchedFlag("Y".equalsIgnoreCase(isPatched));
				data.setPatchTime(result.getLong("PATCH_TIME"));

				//go to the database, grab the required modules
				List requiredList = getRequiredTPMList(data
						.getTPModuleIdentifier());
				data.setRequiredTPMList(requiredList);

				//same for the dependent modules
				List dependentList = getDependentTPMList(data
						.getTPModuleIdentifier());
				data.setDependentTPMList(dependentList);

				//now stick it into the array we return
				installedModules.add(data);
			}
			//now return the entire list
			return installedModules;
		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), LIST_TPMS });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.closeResultSet(result);
			WmSqlUtil.closeStatement(stmt);
		}
	}// getInstallTPMList()

	/**
	 * Same as getInstallTPMList but for entries with uninstalled_flag 'Y', and it also sets the
	 * uninstalled flag on each result.
	 */
	@Override
	public List getUninstallTPMList() throws VMMException {
		ResultSet result = null;
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			result = stmt.executeQuery(LIST_UNINSTALL_TPMS);
			List installedModules = new ArrayList();
			TPModuleInfo data = null;

			while (result.next()) {
				data = new TPModuleInfo();
				// Fill in the meta data so that we can return the data
				data.setID(result.getInt("TP_ID"));
				data.setName(result.getString("TPMNAME"));
				data.setVendorVersion(result.getString("TPMRELEASE"));
				data.setVendor(result.getString("VENDOR"));
				data.setVersion(result.getString("TPMVERSION"));
				data.setVendorShortName(result.getString("VENDOR_SHORT_NAME"));
				data.setInstallDate(result.getLong("INSTALL_TIME"));
				data.setLastUpdateTime(result.getLong("LAST_UPDATE"));
				data.setTechnology(result.getString("TECHNOLOGIES"));
				data.setSubSystem(result.getString("SUBSYSTEM"));
				data.setTechpack(result.getString("TECHPACK"));

				// the API carries the compatible valvalia release
				data.setRelease(result.getString("VALVALIA_RELEASE"));
				data.setCompatibleRelease(result
						.getString("VALVALIA_COMPATIBLE_RELEASE"));

				String isCustomised = result.getString("CUSTOMISED_FLAG");
				data.setCustomisedFlag("Y".equalsIgnoreCase(isCustomised));

				//add patch info
				String isPatched = result.getString("PATCH_FLAG");
				data.setPatchedFlag("Y".equalsIgnoreCase(isPatched));
				data.setPatchTime(result.getLong("PATCH_TIME"));

				//now also get the uninstall flag
				String isUninstalled = result.getString("UNINSTALLED_FLAG");
				data.setUninstalleFlag("Y".equalsIgnoreCase(isUninstalled));

				//go to the database, grab the required modules
				List requiredList = getRequiredTPMList(data
						.getTPModuleIdentifier());
				data.setRequiredTPMList(requiredList);

				//same for the dependent modules
				List dependentList = getDependentTPMList(data
						.getTPModuleIdentifier());
				data.setDependentTPMList(dependentList);

				//now stick it into the array we return
				installedModules.add(data);
			} //while (rs.next()
			//now return the entire list
			return installedModules;
		} catch (SQLException e) {
			// The logged query text is LIST_TPMS even though LIST_UNINSTALL_TPMS was run.
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), LIST_TPMS });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.closeResultSet(result);
			WmSqlUtil.closeStatement(stmt);
		}
	} //getUninstallTPMList()

	/**
	 * Matches on name only; the release in the identifier is ignored. UDC never counts as
	 * installed.
	 */
	@Override
	public boolean isTPMInstalled(TPModuleIdentifier moduleIdentifier)
			throws VMMException {
		ctlogger.debug1("isTPMInstalled(TPModuleIdentifier moduleIdentifier) checking tech pack: "
				+ moduleIdentifier);

		ResultSet result = null;
		PreparedStatement stmt = null;
		// Starts at -1 so that a query returning no row reads as not installed.
		int numRows = -1;

		try {
			stmt = conn.prepareStatement(CHECK_CATALOG);
			stmt.setString(1, moduleIdentifier.getName());

			result = stmt.executeQuery();
			if (result.next()) {
				numRows = result.getInt(1);
			}

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), CHECK_CATALOG });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.close(result);
			WmSqlUtil.closeStatement(stmt);
		}
		//return the result to them
		return numRows > 0;
	}//isTPMInstalled()

	/**
	 * The release is bound into a LIKE pattern, so it may contain wildcards; a null release
	 * becomes "%" and matches any installed release of that name.
	 */
	@Override
	public boolean isTPMVersionInstalled(TPModuleIdentifier moduleIdentifier)
			throws VMMException {
		ctlogger.debug1("isTPMVersionInstalled(TPModuleIdentifier moduleIdentifier) checking tech pack: "
				+ moduleIdentifier);

		ResultSet result = null;
		PreparedStatement stmt = null;
		int numRows = -1;

		try {
			stmt = conn.prepareStatement(CHECK_FOR_VERSION);
			stmt.setString(1, moduleIdentifier.getName());

			// if the required version was not specified, any installed
			// version matches

			String release = moduleIdentifier.getRelease();
			stmt.setString(2, (release == null) ? "%" : release);
			result = stmt.executeQuery();

			// should only be one, so if we have a row, found the module
			if (result.next()) {
				numRows = result.getInt(1);
			}

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), CHECK_FOR_VERSION });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.close(result);
			WmSqlUtil.closeStatement(stmt);
		}

		//return the result to them
		return numRows >= 1;
	}//isTPMVersionInstalled()

	/**
	 * Unlike isTPMVersionInstalled, a null release is bound as-is, and LIKE against null matches
	 * nothing, so it returns false.
	 */
	public boolean isTPMSpecificVersionInstalled(
			TPModuleIdentifier moduleIdentifier) throws VMMException {
		ctlogger.debug1("isTPMSpecificVersionInstalled(TPModuleIdentifier moduleIdentifier) checking tech pack: "
						+ moduleIdentifier);

		ResultSet result = null;
		PreparedStatement stmt = null;
		int numRows = -1;

		try {
			stmt = conn.prepareStatement(CHECK_FOR_VERSION);
			stmt.setString(1, moduleIdentifier.getName());

			stmt.setString(2, moduleIdentifier.getRelease());
			result = stmt.executeQuery();

			// should only be one, so if we have a row, found the module
			if (result.next()) {
				numRows = result.getInt(1);
			}

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), CHECK_FOR_VERSION });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.close(result);
			WmSqlUtil.closeStatement(stmt);
		}

		//return the result to them
		return numRows >= 1;
	}//isTPMSpecificVersionInstalled()

	/**
	 * Two steps: first confirm an installed entry of that name exists, then load its release and
	 * compatible release and ask TPVersion whether the requested release fits between them.
	 */
	@Override
	public boolean isTPMCompatibleInstalled(
			TPModuleIdentifier moduleIdentifier) throws VMMException {
		ctlogger.debug1("isTPMCompatibleInstalled(TPModuleIdentifier moduleIdentifier) checking tech pack: "
				+ moduleIdentifier);

		ResultSet result = null;
		PreparedStatement stmt = null;
		int numRows = -1;

		try {
			//first see if there is a tech pack by that name
			stmt = conn.prepareStatement(FIND_TP_IN_CATALOG);
			stmt.setString(1, moduleIdentifier.getName());
			result = stmt.executeQuery();

			// should only be one, so if we have a row, found the module
			while (result.next()) {
				numRows = result.getInt(1);
			}

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), FIND_TP_IN_CATALOG });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.close(result);
			WmSqlUtil.closeStatement(stmt);
		}

		//if there is not a techpack of this name, return false
		if (numRows < 1) {
			return false;
		}

		//we found a tech pack with the same name, now get the
		//compatible valvalia release, and see if it satisifies this requirement
		String versionTPBeingInstalled = moduleIdentifier.getRelease();
		// The result set and statement were already closed in the finally block above; they are
		// cleared so the second query can reuse the variables.
		result = null;
		stmt = null;
		numRows = -1;
		String valvaliaRelease = null;
		String valvaliaCompatibleRelease = null;

		try {
			//get the releases of the installed tech pack
			stmt = conn.prepareStatement(GET_TP_DETAILS_FROM_CATALOG);
			stmt.setString(1, moduleIdentifier.getName());
			result = stmt.executeQuery();

			// If several rows match, the last row read wins.
			while (result.next()) {
				//TODO: handle multiple techpacks of same name??
				valvaliaRelease = result.getString("VALVALIA_RELEASE");
				valvaliaCompatibleRelease = result
						.getString("VALVALIA_COMPATIBLE_RELEASE");
			} // while

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(),
					GET_TP_DETAILS_FROM_CATALOG });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.close(result);
			WmSqlUtil.closeStatement(stmt);
		}

		// now check if the version we are installing falls within the rules
		
		//get the version of the tech pack installed
		TPVersion versionTPDependedOn = null;
		try {
			// Built from the installed entry's compatible release and release; a malformed stored
			// string is logged and treated as not compatible rather than thrown.
			versionTPDependedOn = new TPVersion(valvaliaCompatibleRelease,
					valvaliaRelease);
		} catch (TPVersion.InvalidVersionStringException e) {
			ctlogger.error(MessageCodes.INVALID_TP_VERSION_STRING, new Object[]{e.getMessage()});
			//TODO: do we return false, throw an exception, ??
			return false;
		}

		//Now compare the 2 version strings
		return versionTPDependedOn
				.isCompatible(versionTPBeingInstalled);
	}

	// Mark a TP as uninstalled in the inventory

	@Override
	public void unInstallTPM(TPModuleInfo data) throws TPModuleInfoException {
		// Marks the entry uninstalled through the stored procedure rather than deleting the row,
		// so it then appears in getUninstallTPMList and GET_DELETED_TP_MODULE. The uninstall time
		// is JVM epoch milliseconds.
		ctlogger.debug1("unInstallTPM(): " + data);

		CallableStatement stmt = null;

		try {
			stmt = conn.prepareCall(MARK_TP_AS_UNINSTALLED);
			stmt.setInt(1, data.getID());
			stmt.setString(2, data.getRelease());
			stmt.setLong(3, System.currentTimeMillis());

			stmt.execute();
			ctlogger.debug1("tech pack removed" + data.getName() + " id "
					+ data.getID());
			

		//TODO: handle this better
		} catch (SQLException ex) {
			// Unlike addTPM and deleteTPM, the SQL error is not logged before it is rethrown.
			throw new TPModuleInfoException(ex, data);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	} //unInstallTPM()

	// Mark the TPs as patched after sucessfully patching 

	public void patchTPM(TPModuleInfo data) throws TPModuleInfoException {
		// Passes the module version, not its release, to patch_tpm along with the current time in
		// milliseconds.
		ctlogger.debug1("patchTPM(): " + data);

		CallableStatement stmt = null;

		try {
			stmt = conn.prepareCall(MARK_TP_AS_PATCHED);

			ctlogger.debug1("tech pack patched : " + data.getName() + " id "
					+ data.getID());
			stmt.setInt(1, data.getID());
			stmt.setString(2, data.getVersion());
			stmt.setLong(3, System.currentTimeMillis());

			stmt.execute();

		} catch (SQLException ex) {
			throw new TPModuleInfoException(ex, data);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	} //patchTPM

	@Override
	public void deleteTPM(TPModuleInfo data) throws VMMException {
		ctlogger.debug1("deleteTPM() " + data);

		CallableStatement stmt = null;

		try {
			stmt = conn.prepareCall(DELETE_TPM);
			stmt.setInt(1, data.getID());
			stmt.execute();
			ctlogger.debug1("tech pack deleted " + data.getName() + " id "
					+ data.getID());

		} catch (SQLException e) {
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()), e.getMessage(), DELETE_TPM });
			throw new VMMException(e);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	} //deleteTPM()

	/**
	 * Returns null when no matching row exists; a null or empty name throws before any query. If
	 * several rows match, the last one read is returned.
	 */
	@Override
	public TPModuleInfo getTPModuleInfo(String techPackName,
			boolean isUninstalled) throws VMMException {
		if (techPackName == null || techPackName.length() == 0) {
			throw new VMMException(
					getClass()
							+ "#getTPModuleInfo: the specified techpackName cannot be null or empty. ");
		}

		if (ctlogger.isDebug1On()) {
			ctlogger.debug1("retrieving techpack info for name=" + techPackName
					+ ", isUninstalled=" + isUninstalled);
		}

		//pick the correct SQL string (these are private members)
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		TPModuleInfo tpModuleInfo = null;
		String sql = null;
		try {
			//retrieve the correct SQL statement
			if (isUninstalled) {
				sql = GET_DELETED_TP_MODULE;
			} else {
				sql = GET_TP_MODULE;
			}
			//output some debug before excuting the sql statement
			if (ctlogger.isDebug1On()) {
				ctlogger.debug1("executing statement: " + sql);
			}
			//create the prepared statement
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, techPackName);
			//return the result set
			resultSet = stmt.executeQuery();
			//cycle through the payload records
			while (resultSet.next()) {
				tpModuleInfo = new TPModuleInfo();
				tpModuleInfo.setID(resultSet.getInt("TP_ID"));
				// The name is taken from the argument rather than the row; since the query matches
				// on equality they are the same.
				tpModuleInfo.setName(techPackName);
				tpModuleInfo.setVersion(resultSet.getString("TPMVERSION"));
				tpModuleInfo.setDropFile(resultSet.getString("DROP_FILE"));
				tpModuleInfo.setRelease(resultSet
						.getString("VALVALIA_RELEASE"));
				tpModuleInfo.setSubSystem(resultSet.getString("SUBSYSTEM"));
				tpModuleInfo.setTechnology(resultSet.getString("TECHNOLOGIES"));
				tpModuleInfo.setTechpack(resultSet.getString("TECHPACK"));
				tpModuleInfo.setVendor(resultSet.getString("VENDOR"));
				tpModuleInfo.setVendorShortName(resultSet
						.getString("VENDOR_SHORT_NAME"));
				tpModuleInfo.setVendorVersion(resultSet.getString("TPMRELEASE"));
				tpModuleInfo
						.setInstallDate(resultSet.getLong("INSTALL_TIME"));
				tpModuleInfo.setLastUpdateTime(resultSet.getLong("LAST_UPDATE"));

				//grab the boolean flags ('Y' / 'N')
				String isCustomised = resultSet.getString("CUSTOMISED_FLAG");
				// Both flags use case-sensitive equals and fail with NullPointerException on a
				// null column, unlike the list methods.
				tpModuleInfo.setCustomisedFlag(isCustomised.equals("Y"));
				String isPatched = resultSet.getString("PATCH_FLAG");
				tpModuleInfo.setPatchedFlag(isPatched.equals("Y"));
				tpModuleInfo.setPatchTime(resultSet.getLong("PATCH_TIME"));

				//the API carries the compatible valvalia release
				tpModuleInfo.setCompatibleRelease(resultSet
						.getString("VALVALIA_COMPATIBLE_RELEASE"));

				//TODO: this needs to be removed, no point in always getting all this data
				List requiredList = getRequiredTPMList(tpModuleInfo
						.getTPModuleIdentifier());
				tpModuleInfo.setRequiredTPMList(requiredList);
				List dependentList = getDependentTPMList(tpModuleInfo
						.getTPModuleIdentifier());
				tpModuleInfo.setDependentTPMList(dependentList);
			} //while
		} catch (SQLException e) {
			String error = "Unable to retrieve techpack module for name="
					+ techPackName + ". Reason: " + e.getMessage();
			ctlogger.debug4(error, e);
			// The logged query text is always GET_TP_MODULE, even when the uninstalled query ran.
			ctlogger.error(MessageCodes.SQL_EXCEPTION_CODE, new Object[] { new Integer(
					e.getErrorCode()),
					e.getMessage(), GET_TP_MODULE });
			throw new VMMException(error, e);
		} finally {
			WmSqlUtil.close(resultSet);
			WmSqlUtil.closeStatement(stmt);
		}
		//output debug to the log
		if (tpModuleInfo == null) {
			ctlogger.debug1("getTPModuleInfo failed to find tech pack "
					+ techPackName);
		}
		return tpModuleInfo;
	}//getTPModuleInfo()  

	//This set of queries is used to support dependency checks
	
	private List getRequiredTPMList(TPModuleIdentifier identifier)
			throws SQLException {
		ArrayList dependencyList = new ArrayList();

		ctlogger.debug4("getRequiredTPMList() for tech pack: " + identifier);

		CallableStatement statement = null;
		ResultSet rs = null;

		try {
			statement = conn.prepareCall(GET_REQUIRED_TPMS_SP);
			statement.setInt(1, identifier.getID());
			statement.registerOutParameter(2, oracle.jdbc.driver.OracleTypes.CURSOR);

			statement.execute();
			rs = (ResultSet) statement.getObject(2);

			while (rs.next()) {
				int dependentID = rs.getInt(1);

				String name = rs.getString(2);
				String version = rs.getString(3);
				String compatibleRelease = rs.getString(4);

				//TODO: if we start taking compatibleRelease into account this needs to be changed
				RequiredTPModule requiredTPM = new RequiredTPModule(dependentID, name,
						version);

				//add the compatibleRelease
				requiredTPM.setCompatibleRelease(compatibleRelease);
				dependencyList.add(requiredTPM);
			}//while
		} finally {
			// Closes both the statement and the cursor; SQL errors propagate to the caller
			// unlogged.
			WmSqlUtil.close(statement, rs);
		}

		ctlogger.debug4("getRequiredTPMList() size: " + dependencyList.size());

		return dependencyList;
	}


	/**
	 * Same cursor layout as getRequiredTPMList, but the rows are modules that depend on this one
	 * and are returned as plain identifiers.
	 */
	private List getDependentTPMList(TPModuleIdentifier identifier)
			throws SQLException {
		ArrayList dependencyList = new ArrayList();

		ctlogger.debug4("getDependentTPMList() for tech pack: " + identifier);

		CallableStatement statement = null;
		ResultSet rs = null;

		try {
			statement = conn.prepareCall(GET_DEPENDENT_TPMS_SP);
			statement.setInt(1, identifier.getID());
			statement.registerOutParameter(2, oracle.jdbc.driver.OracleTypes.CURSOR);

			statement.execute();
			rs = (ResultSet) statement.getObject(2);

			while (rs.next()) {
				int dependentID = rs.getInt(1);

				String name = rs.getString(2);
				String version = rs.getString(3);
				String compatibleRelease = rs.getString(4);

				TPModuleIdentifier dependentTPM = new TPModuleIdentifier(dependentID,
						name, version, compatibleRelease);
				dependencyList.add(dependentTPM);
			}//while
		} finally {
			WmSqlUtil.close(statement, rs);
		}

		ctlogger.debug4("getDependentTPMList() size: " + dependencyList.size());

		return dependencyList;
	}

} //class
