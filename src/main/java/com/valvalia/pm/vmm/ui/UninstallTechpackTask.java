/*
 * Uninstalls a named tech pack from the VMM schema while holding the VMM file lock, and writes an
 * audit-log row for each outcome. execute acquires the lock, opens an auto-commit audit connection
 * and checks that the module is installed, then calls removeModule. removeModule opens a
 * connection without auto-commit and hands it to the two-argument overload. The overload loads the
 * module info and refuses to continue if the module is patched and the user declines, or if it has
 * dependants and ignoreDependants is not set; otherwise it deletes the module's dictionary,
 * network and technology data and marks it uninstalled. tpModuleInfo also acts as an in-progress
 * marker for a shutdown hook that audits interrupted runs.
 */
package com.valvalia.pm.vmm.ui;

import com.comnitel.ant.BootstrapHelper;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.DescriminatorServiceImpl;
import com.valvalia.pm.vmm.service.DictionaryServiceImpl;
import com.valvalia.pm.vmm.service.InventoryServiceImpl;
import com.valvalia.pm.vmm.service.NetworkServiceImpl;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.watchmark.common.util.WmSqlUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;

/**
 * Task for uninstalling a tech pack from the VMM.
 */
public class UninstallTechpackTask extends MultiUserLockingTask
{
	/**
	 * Used as the lookup key for both the installed check and the TPModuleInfo load, and appears
	 * in every audit and log message.
	 */
	private String techPackName = null;

    /** LoggingManager-supplied logger */
    private CTLogger logger = LoggingManager.getLogger(UninstallTechpackTask.class);
    
    /** Initially null. Assigned in all but the shutdown hook thread before execute() completes */
    private TPModuleInfo tpModuleInfo = null;

    /** When set, dependent tech packs do not block the uninstall */
    private boolean ignoreDependants;


    /**
     * Throws instead of returning null, so the info can only be read while an uninstall holds it:
     * after removeModule loads it and before it is reset to null.
     */
    public TPModuleInfo getTPModuleInfo () throws NullPointerException
    {
        if (null == tpModuleInfo)
        {
            throw new NullPointerException (this.getClass ()
                + "#getTPModuleInfo: the 'tpModuleInfo' property is null, please check that you have set it before invoking me!");
        }
        return tpModuleInfo;
    }

    /**
     * Rejects null; the task clears the field by direct assignment instead, because the shutdown
     * hook reads null as "no uninstall in progress".
     */
    public void setTPModuleInfo (TPModuleInfo tp) throws NullPointerException
    {
        if (tp == null)
        {
            throw new NullPointerException (this.getClass () + "#setTPModuleInfo: the specified tp value cannot be null");
        }
        tpModuleInfo = tp;
    }    	

	/**
	 * The lock comes first. If acquireLock returns false, the task warns and fails without
	 * touching the database. Any failure in the inner block is audited by handleExecuteException
	 * and rethrown as a BuildException whose text carries the original message.
	 */
	public void execute() throws BuildException
	{
        try
        {
            // attempt to acquire multiuser lock
            logger.debug3("Acquiring VMM multiuser lock...");

            // acquireLock uses a non-blocking tryLock, so false means another process already
            // holds the lock on vmm.lock.
            if (!acquireLock())
            {
                logger.debug3("VMM multiuser lock unavailable.");
                log(logger.localise(MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[0]), 
                    Project.MSG_WARN);
                throw new BuildException(logger.localise(MessageCodes.UNABLE_TO_ACQUIRE_LOCK, new String[0]));
            } else
            {
                logger.debug3("VMM multiuser lock acquired.");
    
                AuditLogServiceImpl alsImpl = null;
                AuditLogData auditLog = null;
    
                try 
                {
                    // The audit connection auto-commits, so each audit row persists even when the
                    // DML work later rolls back.
                    Connection auditLogConnection = getConnection();
                    auditLogConnection.setAutoCommit(true);
                    alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);
    
                    // A missing module is audited with the release "Release unknown", because no
                    // TPModuleInfo exists to supply one. The BuildException thrown here is caught
                    // just below, so handleExecuteException writes a second failure row.
                    if (! checkModuleExists())
                    {
                        auditLog = new AuditLogData(techPackName, "Release unknown", 
                            System.currentTimeMillis(), logger.localise(MessageCodes.UNINSTALL_TECHPACK_FAILED, 
                                new String[] {techPackName, "Tech pack does not exist."}));
                        insertAuditLog(alsImpl, auditLog);

                        throw new BuildException("Tech Pack " + techPackName + " does not exist");
                    }
                    else
                    {
                        removeModule();
                        logger.debug1("Teck Pack " + techPackName + " has been successfully uninstalled");
                    }
                }
                catch (Exception ex)
                {                            
                    String error = "Unable to uninstall techpack name=" + techPackName + ". Reason: " + ex.getMessage();
    
                    logger.debug4(error, ex);
                    handleExecuteException (ex, alsImpl);
                    
                    // Clears the in-progress marker, so the failed run is not later reported as
                    // interrupted.
                    tpModuleInfo = null;

                    // Rethrow - avoids any success-related logging statements downstream
                    throw new BuildException(error, ex);
                }
                finally
                {
                    // Closes every connection opened through getConnection during this run;
                    // closeConnections ignores SQLExceptions from close.
                    closeConnections();
                }
            }
        } catch (IOException ioe)
        {
            // Only acquireLock can reach this handler: the inner catch turns every exception from
            // the removal into a BuildException.
            throw new BuildException(logger.localise(MessageCodes.ERROR_ACQUIRING_LOCK, new String[] {ioe.getMessage()}), ioe);
        } finally
        {
            // Runs whether or not the lock was acquired, because releaseLock does nothing when no
            // lock is held. A failed release is only logged, so it cannot replace the exception
            // already in flight.
            try 
            {
                // Runs on every exit path.
                releaseLock();

                logger.debug3("VMM multiuser lock released.");
            } catch (IOException ioe)
            {
                logger.debug3("Failed to release multiuser lock [" + ioe.getMessage() + "]");
                logger.debug4("", ioe);
            }
        }
	}
	
	/**
	 * Opens a fresh connection, which is tracked for closeConnections, and checks by name only:
	 * the identifier's other two fields are passed as null.
	 */
	public boolean checkModuleExists() throws VMMException
	{
		Connection connection = getConnection();
    	InventoryServiceImpl service = new InventoryServiceImpl();
    	
    	service.setConnection(connection);
    	TPModuleIdentifier moduleIdentifier = new TPModuleIdentifier(techPackName, null, null);
        return service.isTPMInstalled(moduleIdentifier);
	}
	
	/**
	 * Runs the removal as one transaction on a connection without auto-commit; the overload
	 * commits it on success and passes it to rollbackAndClose in its finally.
	 */
	public void removeModule() throws VMMException, SQLException, BuildException, IOException
	{
        Connection dmlConnection = getConnection();
        dmlConnection.setAutoCommit(false);
        removeModule (dmlConnection, true);
	}

   /**
    * Uses three connections. dmlConnection carries all deletes in one transaction, ddlConnection
    * auto-commits the schema analyze call, and an auto-commit audit connection records the start,
    * any refusal and the completion. When commit is false, the caller owns dmlConnection, and this
    * method neither commits it nor passes it to rollbackAndClose.
    */
   public void removeModule( Connection dmlConnection, boolean commit )
                throws VMMException, SQLException, BuildException, IOException
   {
       Connection ddlConnection = getConnection ();
       ddlConnection.setAutoCommit(true);

		Connection auditLogConnection = getConnection();
        auditLogConnection.setAutoCommit(true);
        final AuditLogServiceImpl alsImpl = AuditLogServiceImpl.getInstance(auditLogConnection);

        AuditLogData auditLog = null;
        
        // Create a shutdown hook to log a cancelled event if the uninstallation
        // is aborted. It is removed again when removeModule ends.
        final Thread shutdownHook = new Thread("TPUninstallShutdown")
        {
        	// A non-null tpModuleInfo means the removal was under way when the JVM began shutting
        	// down, so the hook audits an interrupted event and releases the lock itself. Any
        	// exception is logged as a cleanup failure, so shutdown continues.
        	@Override
        	public void run() 
            {
                logger.debug4("Running UninstallTechpackTask shutdown hook...");
                
                // If we have no tech pack info the uninstallation has not started or has already finished
                try
                {
                	// Was entered & interrupted.
                	if (null != tpModuleInfo)
	                {
	                    logger.debug4("UninstallTechpackTask interrupted...");
                        
                        String installTerminatedMsg = logger.localise(MessageCodes.UNINSTALL_TECHPACK_INTERRUPTED, new String[] {techPackName});

	                    log(installTerminatedMsg);
                        
	                    AuditLogData ald = 
	                        new AuditLogData (tpModuleInfo.getName (), tpModuleInfo.getRelease (), System.currentTimeMillis (), installTerminatedMsg);
                        insertAuditLog(alsImpl, ald);
                                                   
                        try
                        {
                            releaseLock();
                        } catch (IOException ioe) { /* silently ignore */        	
                        }
	                }
                	else
                	{
                        logger.debug4("Normal UninstallTechpackTask shutdown.");
                	}
                }                
                catch (Exception e)
                {
                    logger.error(MessageCodes.CLEANUP_FAILED_ON_TERM, new String[] {e.toString()});
                }
                logger.debug4("UninstallTechpackTask shutdown hook complete.");
            }
        };
        // Registered before the catalog lookup and all deletes, so an exit during them is audited;
        // the finally below removes it again.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        
		try
		{
			long start = System.currentTimeMillis();
			
			// pass in a table relation manager to allow deletion of tables
            TableManager relationManager = new TableManager(true, true);
            // The TableManager built with true flags is passed in to allow tables to be deleted.
            // All four services come from this manager, which is built on dmlConnection, so their
            // changes fall into one transaction.
            ServiceManager serviceMgr = new ServiceManager(dmlConnection, relationManager, false);
            NetworkServiceImpl networkService        = (NetworkServiceImpl)      serviceMgr.getNetworkService();
            DictionaryServiceImpl dictionaryService     = (DictionaryServiceImpl)   serviceMgr.getDictionaryService();
            InventoryServiceImpl inventoryService    = (InventoryServiceImpl)    serviceMgr.getInventoryService();
            DescriminatorServiceImpl descriminatorService = (DescriminatorServiceImpl)serviceMgr.getDescriminatorService();
            
            // populate TPModuleInfo.
            tpModuleInfo = inventoryService.getTPModuleInfo(techPackName, false);
            
            // A null result fails the removal before any start row is audited or anything is
            // deleted.
            if (null == tpModuleInfo)
            {
                throw new VMMException (this.getClass () 
                    + "#removeModule: no techpack found with name " + techPackName + " in the catalog");
            }
            
            // if the tech pack has been patched files prompt if to continue
            if (tpModuleInfo.isPatchedFlag() && ! promptTPPatchedContinueUninstall())
            {
                // Cleared before throwing, so the shutdown hook does not treat the user's refusal
                // as an interruption.
                tpModuleInfo = null;
                throw new BuildException(logger.localise(MessageCodes.TECHPACK_HAS_BEEN_PATCHED, new String[] {getTechPackName()}));
            }
            
            log(logger.localise(MessageCodes.UNINSTALLING_TECHPACK, new String[] {getTechPackName()}));
            log ("");
            
            // log audit log start of uninstallation.
	        auditLog = new AuditLogData(tpModuleInfo.getName (), tpModuleInfo.getRelease(), 
               start, logger.localise(MessageCodes.UNINSTALL_TECHPACK_STARTED, new String[] {techPackName}));
	        
	        // start was taken before the catalog lookup; it serves as both the time of this row
	        // and the base for the duration reported at the end.
	        insertAuditLog(alsImpl, auditLog);
	        
            List dependentTPMList = tpModuleInfo.getDependentTPMList ();
            // With ignoreDependants set, the removal goes on after the debug logging, and the
            // joined names go unused.
            if (!dependentTPMList.isEmpty())
            {
                logger.debug1 ("removeModule() of tech pack " + techPackName + " failed as it has dependencies");
                logger.debug1 ("removeModule() dependency list is: " + dependentTPMList);

                // there are TPM's installed that dependent on this tpm,
                // return as not removed as it has important dependencies

                // Get dependancy names.
                StringBuffer sb = new StringBuffer();
                int i;
                // Joins the names with ", " and leaves none after the last. For [A, B, C], the
                // loop appends "A, " and "B, " and stops with i at 2, and the next lines append
                // "C". With one dependant, the loop is skipped and i stays 0; the list is
                // non-empty here, so get(i) is in range.
                for (i = 0; i < dependentTPMList.size () - 1; i++)
                {
                    TPModuleIdentifier dependency = (TPModuleIdentifier)dependentTPMList.get(i);
                    sb.append (dependency.getName() + ", ");
                }

                TPModuleIdentifier dependency = (TPModuleIdentifier) dependentTPMList.get (i);
                sb.append (dependency.getName());

                if (!ignoreDependants ) {
                    log(logger.localise(MessageCodes.UNINSTALL_FAILED_REASON_DEPENDENCY, new String[] {techPackName, sb.toString ()}));

             	    auditLog = new AuditLogData(tpModuleInfo.getName (), tpModuleInfo.getRelease (), 
                         start, logger.localise(MessageCodes.UNINSTALL_FAILED_REASON_DEPENDENCY, 
                          new String[] {techPackName, sb.toString ()}));
                    insertAuditLog(alsImpl, auditLog);
                    throw new BuildException ("Cannot remove tech pack. It has dependent tech packs: " + sb);
                }
            }
                                    
            // Only RuntimeException is caught, so an SQLException from the analyze call propagates
            // and aborts the removal before any delete.
            try 
            {
                // run schema analyze
                (ddlConnection.prepareCall("{call vmm_analyze.analyze_schema_objects}")).execute();
            }
            catch (RuntimeException e) 
            {
                logger.debug1(e.getStackTrace());
            }
            
            // None of these deletes is committed until the commit below. If one throws, the
            // finally passes dmlConnection to rollbackAndClose, but only when commit is true.
            logger.debug1 ("removeModule() - deleting fields");
            dictionaryService.deleteFields(tpModuleInfo);

            logger.debug1 ("removeModule() - deleting tables");
            dictionaryService.deleteTables(tpModuleInfo);

            logger.debug1 ("removeModule() - removing entities and instances");
            networkService.deleteEntities(tpModuleInfo);

            logger.debug1 ("removeModule() - deleting technologies");
			descriminatorService.deleteTechnology(tpModuleInfo);
			
            logger.debug1 ("removeModule() - mark tech pack as uninstalled");
            inventoryService.unInstallTPM(tpModuleInfo);

            // With commit false, committing is left to the caller; the rollbackAndClose in the
            // finally is skipped as well.
            if (commit) dmlConnection.commit();

			// The duration is whole seconds by integer division: a start of 1000 and a finish of
			// 62999 give 61999 ms, logged as "61".
			long finish = System.currentTimeMillis();

			// log audit log end of uninstallation.
            auditLog = new AuditLogData(tpModuleInfo.getName (), tpModuleInfo.getRelease(), 
               System.currentTimeMillis(), logger.localise(MessageCodes.UNINSTALL_TECHPACK_INFO, 
                new String[] {techPackName, (new Long((finish-start)/1000)).toString()}));

            insertAuditLog(alsImpl, auditLog);
            
        	// Cleared once the end row is written, so any exit from here on counts as normal in
        	// the hook, even if the dictionary step below fails.
        	tpModuleInfo = null;
        	
        	try
            {
        		// A failure here is only a warning, because the uninstall has already been
        		// committed and audited.
        		new WmDDImporterInvoker(getWMCROOT()).disableDictionaryTask();
            }
            catch( RunDictionaryTaskException e )
            {
            	log(logger.localise(MessageCodes.RUN_DICTIONARY_FAILED, new String[0]), Project.MSG_WARN);            	
            }
        }
        finally
        {
        	// Only when this method owns the transaction is dmlConnection passed to
        	// rollbackAndClose. On a failure path, this is where the uncommitted deletes are
        	// dropped.
        	if (commit) WmSqlUtil.rollbackAndClose(dmlConnection);
        	WmSqlUtil.closeConnection(ddlConnection);
        	WmSqlUtil.closeConnection(auditLogConnection);
        	// Unregisters the hook on every exit path, so it never fires after this method
        	// returns.
        	Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
    }

    /**
     * Prompt the user to decide if they want to continue the uninstall of the
     * tech pack as the tech pack give has been patched.
     * 
     * @return <code>true</code> if the user wants to continue with the uninstall, <code>false</code>
     *         otherwise
     */
    private boolean promptTPPatchedContinueUninstall() throws IOException
    {
        // Called only for patched modules. Its answer decides whether removeModule goes on or
        // throws TECHPACK_HAS_BEEN_PATCHED.
        log ("");
        String warning = logger.localise(MessageCodes.WARNING, null);
        String warnMsg = logger.localise(MessageCodes.TECHPACK_HAS_BEEN_PATCHED , new String[] {getTechPackName()});
        
        log(warning + ": " + warnMsg + "!");
        log(logger.localise(MessageCodes.PROMPT_CONTINUE_WITH_UNINSTALL, null));

        char response;
        // Only the first y, Y, n or N byte counts. For input "ok yes", the bytes 'o', 'k' and
        // space are skipped and 'y' returns true; the rest stays unread in System.in.
        do
        {
            // Reads one byte at a time and skips everything else, newlines included. The end of
            // input counts as n.
            int read = System.in.read();
            response = read == -1 ? 'n' : (char) read;
        }
        while (response != 'y' && response != 'Y' && response != 'n' && response != 'N');

        if (response == 'n' || response == 'N')
        {
            return false;
        }
        else 
        {
            return true;
        }
    }

   /** Safe audit log insert. Does not throw exceptions on DB error as the caller
    *  is often already in a failure state. Trying heroically to log even when
    *  other inserts have failed can cause exceptions with confusing messages.
    *
    */
    private void insertAuditLog (AuditLogServiceImpl alsImpl, AuditLogData auditLog)
    {
        // A null service means the audit connection was never set up, and then nothing is
        // recorded.
        if (alsImpl == null || auditLog == null)
        {
            return;

        }
        // Catches every exception, not only SQL ones, so a failed audit insert never replaces the
        // exception the caller is already handling.
        try
        {
            alsImpl.insertAuditLog(auditLog);
        }
        catch (Exception auditLogEx)
        {
            // Don't Stop! Log original exception along with auditLogEx - SQLException either
            // way, so log to warn, caller already on error path.
            logger.warn (MessageCodes.AUDITLOG_INSERT_ERROR, new String[] {auditLog.toString (), auditLogEx.toString ()});
        }
    }

    /** Helper for failure paths. Failed to create the TPModuleInfo? failed to uninstall the tech pack?
     *  log it and don't worry about the details.     
     */
    private void handleExecuteException (Exception e, AuditLogServiceImpl alsImpl)
    {
    	if (logger.isDebug2On ()) logger.debug2 ("Entering UninstallTechpackTask.handleExecuteException");
    	
        // alsImpl is null when execute failed before the audit service was created; in that case
        // no failure row is written.
        if (null == e 
            || alsImpl == null)
        {
            logger.debug2 ("Either the Exception object or the connection object passed " +
                           "in were null so returning with adding a row to the the audit log table");
            return;
        }

        // The real release is only available if removeModule loaded tpModuleInfo before failing;
        // execute clears the field only after this call returns.
        String release = "<not available>";
        if (tpModuleInfo != null)
        {
            release = tpModuleInfo.getRelease ();
        }
        
        AuditLogData auditLog 
            = new AuditLogData(techPackName, release, System.currentTimeMillis(), 
                               logger.localise(MessageCodes.UNINSTALL_TECHPACK_FAILED, 
                                               new String[] {techPackName, "The following Exception was thrown: " +  e.getMessage ()}));

        insertAuditLog(alsImpl, auditLog);

        if (logger.isDebug4On()) logger.debug4 ("Unable to uninstall techpack: " + techPackName + 
            ". Reason: " + e.getMessage(), e);
    }

    /**
     * Command-line entry that needs exactly three arguments: the config root, which also serves as
     * the dbconnection name, the tech pack name and the TP root directory. Any other count throws.
     */
    public static void main(String[] args) throws BuildException
	{
    	int numArgs = args.length;
    	
    	switch (numArgs) {
	    	case 3 :
		    	{
		    		UninstallTechpackTask task = new UninstallTechpackTask();
		    		Project project = new Project();
	                // args[0] sets the config-root project property before BootstrapHelper
	                // executes against the same Project.
	                project.setProperty("com.comnitel.config.root", args[0]);
		    		project.addTaskDefinition("wmcInit", BootstrapHelper.class);
		    		project.addTaskDefinition("db", task.getClass());
		            Target target = new Target();
		            target.setProject(project);
		            target.setName("UninstallTechPack");
		    		BootstrapHelper helper = new BootstrapHelper();
		    		helper.setProject(project);
		            helper.setOwningTarget(target);
		    		helper.execute();
		    		task.setProject(project);
		    		task.setDbConnection(args[0]);
		    		task.setTechPackName(args[1]);
		    		// Must happen before execute: getWMCROOT reads tpRoot, and acquireLock reaches
		    		// it through getVMMVarDir.
		    		task.setTPRoot(args[2]);
		    		task.execute();
		    	}
	            break;
	        default:
	    		throw new BuildException("Incorrect number of args supplied.");
    	}
	}
    
    public String getTechPackName()
    {
		return techPackName;
	}

	public void setTechPackName(String techPackName)
	{
		this.techPackName = techPackName;
	}
	
	/**
	 * Fails fast unless the path exists and is a directory. getWMCROOT calls
	 * tpRoot.getAbsolutePath() before checking dir.build, so tpRoot must be set before the lock is
	 * taken.
	 */
	public void setTPRoot(String dir)
	{
        tpRoot = new File(dir);

        if (!tpRoot.exists())
        {
            throw new BuildException("TPRoot " + dir + " does not exist");
        }

        if (!tpRoot.isDirectory())
        {
            throw new BuildException(dir + " is not a directory");
        }
	}

    public boolean isIgnoreDependants ()
    {
        return ignoreDependants;
    }

    /**
     * Set to true, it lets a tech pack be removed even when other installed packs depend on it;
     * the dependants are then only written to the debug log.
     */
    public void setIgnoreDependants (boolean ignoreDependants)
    {
        this.ignoreDependants = ignoreDependants;
    }
}
