/*
 * Declares the network-model operations for a module: creating entity contexts, entities and
 * entity links from arrays of transfer objects, deleting entities and rebinding instances for a
 * TPModuleInfo, and receiving the module info, dictionary service and JDBC connection through
 * setters.
 */
package com.valvalia.pm.vmm.service.spi.network;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.service.spi.network.exception.ContextCreationException;
import com.valvalia.pm.vmm.service.spi.network.exception.CreateEntityLinkException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteEntityException;
import com.valvalia.pm.vmm.service.spi.network.exception.DeleteInstanceException;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityContextData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityData;
import com.valvalia.pm.vmm.service.spi.network.transfer.CreateEntityLinkData;

import java.sql.Connection;

public interface NetworkService {
	
	
	
	
	public void createEntityContexts (CreateEntityContextData [] arrContext) throws ContextCreationException;
	
	public void createEntities(CreateEntityData[] arrMOData) throws VMMException;
	
	public void createEntityLinks(CreateEntityLinkData [] arrLinkData) throws CreateEntityLinkException;
	
	public void deleteEntities(TPModuleInfo cpmi) throws DeleteEntityException;
	public void rebindInstances(TPModuleInfo tpmi) throws DeleteInstanceException;

	
	/**
	 * Declared without public but still public as interface members; each operation above has its
	 * own exception type except createEntities, which uses VMMException.
	 */
	void setTPModuleInfo(TPModuleInfo tpmi);
	
	void setDictionaryService(DictionaryService dictMgrSvc);
	
	void setConnection(Connection conn);
	
	
}
