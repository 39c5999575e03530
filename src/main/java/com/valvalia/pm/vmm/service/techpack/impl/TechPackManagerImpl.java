/*
 * Runs techpack install, upgrade, uninstall, delete, existence-check and patch operations by
 * building a new Ant task object for each call and executing it in-process. Two setters hold the
 * techpack root directory and the database connection URL. Every public operation except
 * patchTechPack calls checkProperties first, so both values must be set before those calls. Each
 * getXxxTask helper creates its own Ant Project, registers BootstrapHelper and the task class,
 * runs the bootstrap, and then wires the task to that project and the stored settings.
 */
package com.valvalia.pm.vmm.service.techpack.impl;

import com.comnitel.ant.BootstrapHelper;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.techpack.TechPackManager;
import com.valvalia.pm.vmm.ui.ApplyTechpacksTask;
import com.valvalia.pm.vmm.ui.DeleteTechpackTask;
import com.valvalia.pm.vmm.ui.PatchTechpacksTask;
import com.valvalia.pm.vmm.ui.UninstallTechpackTask;
import com.valvalia.pm.vmm.ui.UpgradeTechpacksTask;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;

public class TechPackManagerImpl implements TechPackManager
{
  /**
   * Used only by patchTechPack, which logs a failed patch at debug4 level before rethrowing it as
   * a VMMException.
   */
  private static final CTLogger logger = LoggingManager.getLogger(TechPackManagerImpl.class);
  
  /**
   * Root directory of the techpacks. It stays null until the setter is called, and checkProperties
   * turns that into a VMMException. It is passed as TPRoot to the install, upgrade and uninstall
   * tasks, and it prefixes the patch directory.
   */
  private String techPacksLocation = null;
  
  public void setTechPacksLocation(String location) throws NullPointerException
  {
    // Rejecting null and empty here means the field is either never set (null) or non-empty, so
    // checkProperties only needs a null test.
    if (location == null || location.length() == 0) 
      throw new NullPointerException(getClass() + "#setTechPacksLocation: the specified location value is null or empty");
    this.techPacksLocation = location;
  }
  
  /**
   * Connection URL handed to setDbConnection on every task built in this class.
   */
  private String databaseConnectionUrl = null;
  
  public void setDatabaseConnectionUrl(String url) throws NullPointerException
  {
    // Same null-or-empty rule as setTechPacksLocation, enforced with a NullPointerException.
    if (url == null || url.length() == 0) 
      throw new NullPointerException(getClass() + "#setDatabaseConnectionUrl: - the specified location url is null or empty");
    this.databaseConnectionUrl = url;
  }
  
/**
 * use this method to get a task instance, configured to run on the techpack 
 * root location and targeting the configuration database
 */
  private ApplyTechpacksTask getInstallTask()
  {
    // The overloads without a summaryTypes argument all come here and get "DWM" as the summarize
    // value. The upgrade-capable overload passes its own summaryTypes value instead.
    return getInstallTask("DWM");
  }
  
  /**
   * Builds an UpgradeTechpacksTask with the same project bootstrap and the same settings as
   * getInstallTask(String). Only the task class and the target name UpgradeTechpackTask differ.
   */
  private UpgradeTechpacksTask getUpgradeTask(String summarize)
  {
    UpgradeTechpacksTask upgraderTask = new UpgradeTechpacksTask();
    upgraderTask.setAllowTechPackExtensions(true);
    // A new Project per call means no Ant state carries over between operations. The config-root
    // property is set before the bootstrap helper runs against this project.
    Project project = new Project();
    project.setProperty("com.comnitel.config.root", "moduleInventory");
    // Registers the bootstrap helper as "wmcInit" and this task's own class as "db" in the new
    // project.
    project.addTaskDefinition("wmcInit", BootstrapHelper.class);
    project.addTaskDefinition("db", upgraderTask.getClass());
    Target target = new Target();
    target.setProject(project);
    target.setName("UpgradeTechpackTask");
    // The helper runs once with its owning target. Only after that is the project attached to the
    // upgrade task.
    BootstrapHelper helper = new BootstrapHelper();
    helper.setProject(project);
    helper.setOwningTarget(target);
    helper.execute();
    upgraderTask.setProject(project);
    upgraderTask.setSummarize(summarize);
    upgraderTask.setLcmAdmin("lcm_admin");
    upgraderTask.setOldLayout(false);
    upgraderTask.setNewTechpacks("new_techpacks");
    upgraderTask.setUseFieldIdsForColumns(true);
    upgraderTask.setDbConnection(this.databaseConnectionUrl);
    upgraderTask.setTPRoot(this.techPacksLocation);
    // Every install and upgrade task built here gets the same fixed flags. Only summarize and the
    // two stored properties vary between calls.
    upgraderTask.setUseDefaultTablespaces(true);
    return upgraderTask;
  }
  
/**
 * use this method to get a task instance, configured to run on the techpack 
 * root location and targeting the configuration database
 */
  private ApplyTechpacksTask getInstallTask(String summarize)
  {
    ApplyTechpacksTask installerTask = new ApplyTechpacksTask();
    installerTask.setAllowTechPackExtensions(true);
    Project project = new Project();
    project.setProperty("com.comnitel.config.root", "moduleInventory");
    project.addTaskDefinition("wmcInit", BootstrapHelper.class);
    project.addTaskDefinition("db", installerTask.getClass());
    Target target = new Target();
    target.setProject(project);
    target.setName("ApplyTechpackTask");
    BootstrapHelper helper = new BootstrapHelper();
    helper.setProject(project);
    helper.setOwningTarget(target);
    helper.execute();
    installerTask.setProject(project);
    installerTask.setSummarize(summarize);
    installerTask.setLcmAdmin("lcm_admin");
    installerTask.setOldLayout(false);
    installerTask.setNewTechpacks("new_techpacks");
    installerTask.setUseFieldIdsForColumns(true);
    installerTask.setDbConnection(this.databaseConnectionUrl);
    installerTask.setTPRoot(this.techPacksLocation);
    installerTask.setUseDefaultTablespaces(true);
    return installerTask;
  }
  
  /**
   * The patch task receives only the database connection. Its directory is set per call in
   * patchTechPack from techPacksLocation plus a folder name.
   */
  private PatchTechpacksTask getPatchTask()
  {
    PatchTechpacksTask task = new PatchTechpacksTask();
    Project project = new Project();
    project.setProperty("com.comnitel.config.root", "moduleInventory");
    project.addTaskDefinition("wmcInit", BootstrapHelper.class);
    project.addTaskDefinition("db", task.getClass());
    Target target = new Target();
    target.setProject(project);
    target.setName("PatchTechpackTask");
    BootstrapHelper helper = new BootstrapHelper();
    helper.setProject(project);
    helper.setOwningTarget(target);
    helper.execute();
    task.setProject(project);
    task.setDbConnection(this.databaseConnectionUrl);
    return task;
  }
  
/**
 * use this method to get a task instance, configured to run on the techpack 
 * root location and targeting the configuration database
 */
  private UninstallTechpackTask getUninstallTask()
  {
    // Also used by isTechPackInstalled, which queries checkModuleExists without executing the
    // task.
    UninstallTechpackTask uninstallerTask = new UninstallTechpackTask();
    Project project = new Project();
    project.setProperty("com.comnitel.config.root", "moduleInventory");
    project.addTaskDefinition("wmcInit", BootstrapHelper.class);
    project.addTaskDefinition("db", uninstallerTask.getClass());
    Target target = new Target();
    target.setProject(project);
    target.setName("UninstallTechpackTask");
    BootstrapHelper helper = new BootstrapHelper();
    helper.setProject(project);
    helper.setOwningTarget(target);
    helper.execute();
    uninstallerTask.setProject(project);
    uninstallerTask.setDbConnection(this.databaseConnectionUrl);
    uninstallerTask.setTPRoot(this.techPacksLocation);
    return uninstallerTask;
  }

/**
 * use this method to get a task instance, configured for
 * targeting the configuration database
 */
  private DeleteTechpackTask getDeleteTask()
  {
    // The delete task gets only the database connection, not the techpack root. The techpack name
    // is set by deleteTechPack.
    DeleteTechpackTask deleteTask = new DeleteTechpackTask();
    Project project = new Project();
    project.setProperty("com.comnitel.config.root", "moduleInventory");
    project.addTaskDefinition("wmcInit", BootstrapHelper.class);
    project.addTaskDefinition("db", deleteTask.getClass());
    Target target = new Target();
    target.setProject(project);
    target.setName("UninstallTechpackTask");
    BootstrapHelper helper = new BootstrapHelper();
    helper.setProject(project);
    helper.setOwningTarget(target);
    helper.execute();
    deleteTask.setProject(project);
    deleteTask.setDbConnection(this.databaseConnectionUrl);
    return deleteTask;
  }
  
  private void checkProperties() throws VMMException
  {
    // The URL is checked first, so when both properties are missing the message names
    // databaseConnectionUrl.
    if (this.databaseConnectionUrl == null) throw new VMMException("missing property 'databaseConnectionUrl' in service " + getClass());
    if (this.techPacksLocation == null) throw new VMMException("missing property 'techPacksLocation' in service " + getClass());
  }
  
  public void installAllTechPacks() throws VMMException
  {
    checkProperties();
    // Calls execute() with no argument on a task built with the default "DWM" summarize value.
    getInstallTask().execute();
  }
  
  public void installTechPack(String name) throws VMMException
  {
    checkProperties();
    getInstallTask().execute(name);
  }
  
  public void installTechPack(String name, boolean createSummariesToo) throws VMMException
  {
    checkProperties();
    ApplyTechpacksTask task = getInstallTask();
    // Summary-table creation is off or on per call. The two overloads without this flag leave the
    // task's own default in place.
    task.setCreateSummaryTables(createSummariesToo);
    task.execute(name);
  }
   
  public void installTechPack(String name,
      String version,
      boolean createSummariesToo,
      String summaryTypes,
      boolean upgrade )
    throws VMMException
  {
    checkProperties();
    // Joins name and version with one space, for example name "CoreTP" and version "2.1" give
    // "CoreTP 2.1". The length plus 4 is only the initial buffer capacity, and the buffer grows if
    // needed.
    String nameAndVersion = new StringBuffer(name.length() + 4).append(name).append(" ").append(version).toString();
    // upgrade true selects UpgradeTechpacksTask and false selects ApplyTechpacksTask. Both get
    // summaryTypes as their summarize value and receive the same flag through seUpgradeMode.
    if (upgrade){
      UpgradeTechpacksTask task = getUpgradeTask(summaryTypes);
      task.seUpgradeMode(upgrade);
      task.setCreateSummaryTables(createSummariesToo);
      task.execute(nameAndVersion);
    } else {
      ApplyTechpacksTask task = getInstallTask(summaryTypes);
      task.seUpgradeMode(upgrade);
      task.setCreateSummaryTables(createSummariesToo);
      task.execute(nameAndVersion);
    }
  }
  
  public void installTechPack(String name, String version) throws VMMException
  {
    checkProperties();
    String nameAndVersion = new StringBuffer(name.length() + 4).append(name).append(" ").append(version).toString();
    getInstallTask().execute(nameAndVersion);
  }
  
  public void installTechPack(String name, String version, boolean createSummariesToo) throws VMMException
  {
    checkProperties();
    String nameAndVersion = new StringBuffer(name.length() + 4).append(name).append(" ").append(version).toString();
    ApplyTechpacksTask task = getInstallTask();
    task.setCreateSummaryTables(createSummariesToo);
    task.execute(nameAndVersion);
  }
  
  public void uninstallTechPack(String name) throws VMMException
  {
    // Passes partOfUpgrade false, so dependants are not ignored for a plain uninstall.
    uninstallTechPack(name, false);
  }
  
  public void uninstallTechPack(String name, boolean partOfUpgrade) throws VMMException
  {
    checkProperties();
    UninstallTechpackTask task = getUninstallTask();
    task.setTechPackName(name);
    // During an upgrade the dependants check is switched off by passing partOfUpgrade through.
    task.setIgnoreDependants(partOfUpgrade);
    task.execute();
  }
  
  public void deleteTechPack(String name) throws VMMException
  {
    checkProperties();
    DeleteTechpackTask task = getDeleteTask();
    task.setTechPackName(name);
    task.execute();
  }
  
  public boolean isTechPackInstalled(String name) throws VMMException
  {
    // The name is validated before checkProperties, so an empty name fails with this message even
    // when the properties are unset.
    if (name == null || name.length() == 0) throw new VMMException(getClass() + "#isTechPackInstalled: the specified name cannot be null or empty");
    checkProperties();
    UninstallTechpackTask task = getUninstallTask();
    task.setTechPackName(name);
    // The answer comes only from checkModuleExists. execute is never called here, so nothing is
    // uninstalled.
    return task.checkModuleExists();
  }
  
  public void patchTechPack(String name, String version,String folder) throws VMMException
  {
    PatchTechpacksTask task = getPatchTask();
    // The path is root, platform separator, then folder. For example "/opt/tp" and "core" on Unix
    // give "/opt/tp/core".
    String localInstallation = new StringBuffer(100)
                  .append(this.techPacksLocation)
                  .append(File.separator)
                  .append(folder)
                  .toString();
    // Any exception from the setters or from execute is logged and wrapped in a VMMException. The
    // message carries the name, the version, the resolved location and the cause's message.
    try {
      task.setTechPackName(name);
      task.setTpVersion(version);
      task.setDirName(localInstallation);
      task.execute();
    } catch (Exception e) {
      String error = "Unable to patch techpack name=" + name + ", version=" + version + ", location=" + localInstallation + ". Reason: " + e.getMessage();
      logger.debug4(error, e);
      throw new VMMException(error, e);
    }
  }
  
  public void installTechPack(String name,
      String version,
      boolean createSummariesToo,
      String summaryTypes )
    throws VMMException
  {
    // Passes upgrade false, so this overload always takes the ApplyTechpacksTask branch with the
    // given summaryTypes.
    installTechPack(name, version, createSummariesToo, summaryTypes, false);
  }
}
