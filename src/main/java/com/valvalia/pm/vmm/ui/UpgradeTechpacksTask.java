package com.valvalia.pm.vmm.ui;

import com.comnitel.ant.BootstrapHelper;
import com.comnitel.ant.CTTask;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.GomletUpgradeException;
import com.valvalia.pm.vmm.service.ColumnExtendInfo;
import com.valvalia.pm.vmm.service.DictionaryUpgradeVerifier;
import com.valvalia.pm.vmm.service.NetworkServiceUpgradeVerifier;
import com.valvalia.pm.vmm.service.TpUpgradeDifference;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.pm.vmm.xml.XMLFileProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;

/**
 * A task that upgrades techpacks.
 */
public class UpgradeTechpacksTask extends ApplyTechpacksTask
{
	/**
	 * Whether we are only checking if we can proceed. Default false.
	 */
	private boolean							checkOnly	= false;
	protected HashSet<ColumnExtendInfo>		colExtends	= null;

	public UpgradeTechpacksTask()
	{
		super();
		// Upgrade mode is set on the parent class so that its shared install code follows the
		// upgrade path. isUpgradeMode also always returns true.
		super.seUpgradeMode(true);
	}

	public String getTechPackName()
	{
		return techPackName;
	}

	public void setTechPackName(String techPackName)
	{
		this.techPackName = techPackName;
	}

	public void setTpVersion(String v)
	{
		tpVersion = v;
	}

	public void setCheckOnly(boolean v)
	{
		checkOnly = v;
	}

	/**
	 * @return Returns the checkOnly.
	 */
	@Override
	public boolean getCheckOnly()
	{
		return checkOnly;
	}

	@Override
	public boolean isUpgradeMode()
	{
		return true;
	}

	@Override
	protected List getTechpacks()
	{
		List modules = new ArrayList();

		// When tpVersion is empty this gives "name " and trim removes the space. If techPackName
		// is null, the entry starts with "null".
		modules.add((techPackName + " " + tpVersion).trim());

		return modules;
	}

	private UninstallTechpackTask getUninstallTask()
	{
		UninstallTechpackTask uninstallerTask = new UninstallTechpackTask();

		// Set up the project
		Project project = new Project();

		// properties for Uninstall task
		project.setProperty("com.comnitel.config.root", "moduleInventory");

		// Init the property dictionary, and load initial property set
		project.addTaskDefinition("wmcInit", BootstrapHelper.class);

		// Task definitions for Uninstaller Task
		project.addTaskDefinition("db", uninstallerTask.getClass());

		// The target name is only a label for the bootstrap helper. The helper has to run before
		// setProject so that the property set is loaded into the project first.
		Target target = new Target();
		target.setProject(project);
		target.setName("UninstallTechpackTask");

		BootstrapHelper helper = new BootstrapHelper();
		helper.setProject(project);
		helper.setOwningTarget(target);
		helper.execute();
		uninstallerTask.setProject(project);

		uninstallerTask.setDbConnection(dbConnection);

		uninstallerTask.setTPRoot(tpRoot.getAbsolutePath());
		return uninstallerTask;
	}

	public void executeColExtendTask(ColumnExtendInfo colExtend) throws Exception
	{
		// Any exception thrown inside the task arrives wrapped in InvocationTargetException.
		// postInstall therefore logs the cause's message when there is one.
		Class colExtendClass = Class.forName("com.ibm.tivoli.tnpmw.tpupgrade.tasks.ColExtendTask");

		CTTask extendTask = (CTTask) colExtendClass.newInstance();

		// Set up the project
		Project project = new Project();

		// properties for the column extend task
		project.setProperty("com.comnitel.config.root", "moduleInventory");

		// Init the property dictionary, and load initial property set
		project.addTaskDefinition("wmcInit", BootstrapHelper.class);

		// Task definitions for the column extend task
		project.addTaskDefinition("db", extendTask.getClass());

		Target target = new Target();
		target.setProject(project);
		target.setName("UninstallTechpackTask");

		BootstrapHelper helper = new BootstrapHelper();
		helper.setProject(project);
		helper.setOwningTarget(target);
		helper.execute();
		extendTask.setProject(project);

		// The extend task is loaded and configured by reflection, so its setter names and
		// parameter types must match that class exactly. A wrong name shows up only at run time,
		// as NoSuchMethodException.
		Method method = colExtendClass.getMethod("setentityName", String.class);
		method.invoke(extendTask, colExtend.getEntityName());
		method = colExtendClass.getMethod("setSize", int.class);
		method.invoke(extendTask, colExtend.getNewColumnSize());
		method = colExtendClass.getMethod("setColumnName", String.class);
		method.invoke(extendTask, colExtend.getColumnName());
		// The lookup asks for a String parameter, but the argument passed is the dbConnection
		// field.
		method = colExtendClass.getMethod("setDbConnection", String.class);
		method.invoke(extendTask, dbConnection);

		method = colExtendClass.getMethod("execute");
		method.invoke(extendTask);

	}

	/**
	 * Upgrades the techpack according to given details
	 */
	@Override
	protected XMLFileProcessor upgrade(
			XMLFileProcessor xmlFileProcessor, 
			Set customizedEntitiesCollector, 
			Connection dmlConnection,
			TableMapper tableMapper,
			File metaLayerDir, 
			String name) throws Exception
	{
		serviceMgr.setUpgradeValidationMode(true);
		// 300: dictionary service, 200: network service
		DictionaryUpgradeVerifier dictUpdate = (DictionaryUpgradeVerifier) serviceMgr
			.getService(300);
		NetworkServiceUpgradeVerifier netUpdate = (NetworkServiceUpgradeVerifier) serviceMgr
			.getService(200);
		TpUpgradeDifference upgradeDiff = new TpUpgradeDifference(dmlConnection);
		dictUpdate.setUpgradeDiff(upgradeDiff);
		netUpdate.setUpgradeDiff(upgradeDiff);

		// verification pass; its database changes are rolled back afterwards
		xmlFileProcessor = new XMLFileProcessor(serviceMgr, summaryTypes, ncMode, createSummaryTables);
		xmlFileProcessor.getMainParser().setUpgradeVerification(true);
		xmlFileProcessor.getMainParser().setCallingTask(this);
		xmlFileProcessor.getMainParser().setUpgradeDiff(upgradeDiff);
		upgradeDiff.setDictService(serviceMgr.getDictionaryService());
		xmlFileProcessor.processModule(name, metaLayerDir, isCustomisedTP, customizedEntitiesCollector, tableMapper);
		// This rolls back everything the verification pass wrote, so the pass only fills
		// upgradeDiff. The real changes come from the second pass further down.
		dmlConnection.rollback();
		upgradeDiff.setInstalledTpModule(netUpdate.getInstalledTpModule());
		// make sure that the upgrade can be done.
		netUpdate.validateUpgrade();
		dictUpdate.validateUpgrade();

		if (getCheckOnly())
		{
			log(upgradeDiff.toString());

			if (upgradeDiff.getExceptions().size() == 0)
			{
				log(logger.localise(MessageCodes.GOM_CHECK_SUCC,
					new String[]
					{
						netUpdate.getInstalledTpModule().getName(), netUpdate.getInstalledTpModule().getRelease(),
						xmlFileProcessor.getMainParser().getTPModuleInfo().getRelease()
					}));
			}
			else
			{
				log(logger.localise(MessageCodes.GOM_CHECK_FAILED,
					new String[]
					{
						netUpdate.getInstalledTpModule().getName(), netUpdate.getInstalledTpModule().getRelease(),
						xmlFileProcessor.getMainParser().getTPModuleInfo().getRelease()
					}));
			}

			// In check-only mode nothing is uninstalled or applied. Only the verification result
			// is logged, whether or not exceptions were collected.
			return xmlFileProcessor;
		}
		else
		{
			logger.trace(upgradeDiff.toString());
		}

		GomletUpgradeException exception = upgradeDiff.getException();
		if (exception != null)
		{
			throw exception;
		}

		// The column extensions are kept here so that postInstall can run them once the new
		// version is in place.
		colExtends = dictUpdate.getColExtends();

		// we are actually going to do the upgrade from here on..

		// we have established that the upgrade can be made. So uninstall the
		// previous version of the techpack
		UninstallTechpackTask uninstallTask = this.getUninstallTask();

		TPModuleInfo installedInfo = xmlFileProcessor.getMainParser().getInstalledTpModule();
		uninstallTask.setTechPackName(installedInfo.getTPModuleIdentifier().getName());
		// flag that even if this tp is not cleanly uninstallable(because of
		// dependants) we want to uninstall it.
		uninstallTask.setIgnoreDependants(true);
		// The old version is removed before the new one is applied. A failure after this point
		// leaves neither version installed.
		uninstallTask.removeModule(dmlConnection, false);

		// apply the upgrade for real
		serviceMgr.setUpgradeValidationMode(false);
		// A new processor is built so that no parser state from the verification pass (such as the
		// upgrade verification flag) carries into the real run.
		xmlFileProcessor = new XMLFileProcessor(serviceMgr, summaryTypes, ncMode, createSummaryTables);
		xmlFileProcessor.getMainParser().setUpgradeVerification(false);
		xmlFileProcessor.getMainParser().setUpgradeMode(true);
		xmlFileProcessor.getMainParser().setInstalledTpModule(installedInfo);
		// The second pass must see the installed module that the first pass found, because the
		// uninstall above has already removed it from the database.
		xmlFileProcessor.getMainParser().setCallingTask(this);
		xmlFileProcessor.getMainParser().setUpgradeDiff(upgradeDiff);
		// upgrade the tables.
		xmlFileProcessor.processModule(name, metaLayerDir, isCustomisedTP, customizedEntitiesCollector, tableMapper);

		return xmlFileProcessor;
	}

	@Override
	protected void postInstall()
	{
		// Each extension is tried on its own. A failure is logged and the loop moves on to the
		// next one, so postInstall itself never fails because of an extension.
		if (colExtends != null && colExtends.size() > 0)
		{
			for (ColumnExtendInfo colExtend : colExtends)
			{
				log(logger.localise(MessageCodes.GOM_COL_EXTEND_EXECUTE, new String[] { colExtend.toString() }));
				try
				{
					executeColExtendTask(colExtend);
				}
				catch (Exception e)
				{
					if (e.getCause() != null)
						log(logger.localise(MessageCodes.GOM_COL_EXTEND_FAILED, new String[] { e.getCause().getMessage() }));
					else
						log(logger.localise(MessageCodes.GOM_COL_EXTEND_FAILED, new String[] { e.getMessage() }));
				}
			}
		}
		
		// remove the successfully upgraded techpack from new_techpacks file
		File file = new File(tpRoot, this.newTechpacks);
		File outFile = new File(tpRoot, this.newTechpacks + ".tmp");
		if (!file.exists())
		{
			logger.debug1("No new_techpacks file" + file.getAbsolutePath());
			return;
		}
		
		int numOtherTps = 0;
		String tpName = techPackName;
		// Only the text before the first space is matched, e.g. "abc 1.2" becomes "abc". A name
		// that starts with a space (indexOf == 0) is left as it is.
		if (tpName.indexOf(" ") > 0)
		{
			tpName = tpName.substring(0, tpName.indexOf(" "));
		}

		try
		{
			InputStream inputStream = new FileInputStream(file);
			OutputStream outputStream = new FileOutputStream(outFile);

			Reader reader = new InputStreamReader(inputStream);
			Writer writer = new OutputStreamWriter(outputStream);

			BufferedReader buffer = new BufferedReader(reader);

			String line = null;

			while ((line = buffer.readLine()) != null)
			{
				if (line.startsWith("#") || "".equals(line))
				{
					writer.write(line + "\n");
					continue;
				}
				// The line's name, the text before its first space, is matched without regard to
				// case, so a line for "abcd" stays when "abc" is upgraded. Comment lines and empty
				// lines are always kept.
				if (!line.trim().split("\\s+")[0].equalsIgnoreCase(tpName))
				{
					writer.write(line + "\n");
					// Only lines for other techpacks are counted; kept comment lines and blank
					// lines do not count.
					numOtherTps = numOtherTps + 1;
				}
			}
			
			// The writer must be closed before the rename or delete below, so that its buffered
			// output reaches outFile. If an exception is thrown earlier, the streams are not
			// closed.
			writer.close();
			reader.close();
		}
		catch (IOException ex)
		{
			throw new BuildException("Could not read file " + file, ex);
		}
		
		// if no other techpacks, delete both the files
		if (numOtherTps == 0)
		{
			// If no other techpack lines remain, both files are removed, even if comment lines
			// were written to the temp file.
			outFile.delete();
			file.delete();
		}
		else
		{
			// if there are other techpacks, delete old file
			file.delete();
			// The old file is deleted first because renameTo may fail if the target already
			// exists. The return values of delete and renameTo are not checked.
			outFile.renameTo(file);
		}
	}
}
