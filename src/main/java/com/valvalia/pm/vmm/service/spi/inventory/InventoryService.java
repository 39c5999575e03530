/*
 * Declares operations to add, list, check, uninstall, delete and load modules described by
 * TPModuleInfo or TPModuleIdentifier, with three separate checks for installed, version installed
 * and compatible installed, and failures reported through VMMException or TPModuleInfoException.
 */
package com.valvalia.pm.vmm.service.spi.inventory;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.inventory.exception.TPModuleInfoException;

import java.sql.SQLException;
import java.util.List;

public interface InventoryService {
	
	
	
	public void addTPM(TPModuleInfo tpModuleInfo) throws TPModuleInfoException;
	public List getInstallTPMList() throws VMMException;
	public List getUninstallTPMList() throws VMMException;
	public boolean isTPMInstalled(TPModuleIdentifier param) throws VMMException ;
	public boolean isTPMVersionInstalled(TPModuleIdentifier param) throws VMMException;
	public boolean isTPMCompatibleInstalled(TPModuleIdentifier param) throws VMMException;
	public void unInstallTPM(TPModuleInfo tpModuleInfo) throws TPModuleInfoException;
	public void deleteTPM(TPModuleInfo tpModuleInfo) throws VMMException;
	public TPModuleInfo getTPModuleInfo(String name, boolean loadTable) throws VMMException;
	/**
	 * Takes the new and old module info together and, unlike the other methods, can pass
	 * SQLException to the caller.
	 */
	public void updateDependancies(TPModuleInfo newTPMInfo, TPModuleInfo oldTPMInfo) throws SQLException,TPModuleInfoException;
}
