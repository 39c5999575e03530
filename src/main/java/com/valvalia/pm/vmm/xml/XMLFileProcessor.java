package com.valvalia.pm.vmm.xml;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.PatchConfigurationException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.pm.vmm.tablemapper.TableMapper;
import com.valvalia.pm.vmm.xml.parser.MainDocumentParser;
import com.valvalia.pm.vmm.xml.parser.NEDocumentParser;
import com.valvalia.pm.vmm.xml.parser.PatchDocumentParser;
import com.watchmark.common.exception.LocalizedException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Set;

import org.jdom.Document;

public class XMLFileProcessor {
	
	/**
	 * The logger.
	 */
	private static final CTLogger logger = 
		LoggingManager.getLogger(XMLFileProcessor.class);
	
	private MainDocumentParser mainParser = null;
	
	private NEDocumentParser neParser = null;
	
	private PatchDocumentParser patchParser = null;
	
	/**
	 * Create the XMLFileProcessor.
	 * @param serviceMgr the ServiceManager
	 * @param summaryTypes the summary types
	 * @param icMode is InSightClarity persistence involved?
	 * @param createSummariesAfter should summaries be created in bulk at the
	 *   end of the process?
	 */
	public XMLFileProcessor(final ServiceManager serviceMgr,
							final List summaryTypes,
							final boolean icMode,
							final boolean createSummariesAfter) {
		mainParser = 
			new MainDocumentParser(serviceMgr, summaryTypes, icMode);
		// When createSummariesAfter is true, the main parser is told to invoke the summary
		// service, so summaries are made in bulk at the end of the process.
		mainParser.setInvokeSummaryService(createSummariesAfter);
		neParser = new NEDocumentParser(serviceMgr, mainParser);
		patchParser = new PatchDocumentParser(serviceMgr, mainParser);
	}
	
	/**
	 * Create the XMLFileProcessor.
	 * @param serviceMgr the ServiceManager
	 * @param summaryTypes the summary types
	 * @param icMode is InSightClarity persistence involved?
	 * @param createSummariesAfter should summaries be created in bulk at the
	 *   end of the process?
	 * @param tpModuleInfo the tpModuleInfo object
	 */
	public XMLFileProcessor(final ServiceManager serviceMgr,
			final List summaryTypes,
			final boolean icMode,
			final boolean createSummariesAfter,
			final TPModuleInfo tpModuleInfo) {
		mainParser = 
			new MainDocumentParser(serviceMgr, summaryTypes, icMode);
		mainParser.setInvokeSummaryService(createSummariesAfter);
		neParser = new NEDocumentParser(serviceMgr, mainParser);
		// The TP module info is set after neParser is built but before patchParser, and both share
		// the same mainParser instance.
		mainParser.setTPModuleInfo(tpModuleInfo);
		patchParser = new PatchDocumentParser(serviceMgr, mainParser);
	}

	
	/**
	 * Process the module.
	 * @param name the name of the module
	 * @param dir the directory containing the module XML files.
	 * @param isCustomisedTP is the current TP going to get customised?
	 * @param customizedEntitiesCollector the collector of customized entities
	 * @param tableMapper the table mapper
	 * @throws ModuleInstallException  
	 * @throws ProcessingException 
	 */
	public void processModule(final String name,
							  final File dir,
							  final boolean isCustomisedTP,
							  final Set customizedEntitiesCollector,
							  final TableMapper tableMapper) 
		throws ModuleInstallException, ProcessingException {
		try {
			invoke(dir, isCustomisedTP, customizedEntitiesCollector, tableMapper);
		} catch (VMMException ex) {
			logger.error(ex);
			// VMMException and LocalizedException are logged and then rethrown as APIException
			// carrying the module name, so callers see only the declared exception types.
			throw new APIException(name, ex);
		} catch (LocalizedException ex) {
			logger.error(ex);
			throw new APIException(name, ex);
		}
	}
	
	/**
	 * Patch the module.
	 * @param tpModuleIdentifier the module identifier
	 * @param dir the directory containing the patch XML files 
	 * @param isCustomisedTP is the current TP going to get customised?
	 * @param patchedEntitiesCollector the collector for patched entities
	 * @throws ModuleInstallException
	 * @throws ProcessingException
	 */
	public void patchModule(final TPModuleIdentifier tpModuleIdentifier,
							  final File dir,
							  final boolean isCustomisedTP,
							  final Set patchedEntitiesCollector) 
		throws ModuleInstallException, ProcessingException {

		try {
			invokePatch(tpModuleIdentifier, dir, isCustomisedTP, patchedEntitiesCollector);
		} catch (VMMException ex) {
			logger.error(ex);
			// tpModuleIdentifier must not be null here, or getName throws while the original
			// failure is being reported.
			throw new APIException(tpModuleIdentifier.getName(), ex);
		} catch (LocalizedException ex) {
			logger.error(ex);
			throw new APIException(tpModuleIdentifier.getName(), ex);
		}

	}	

	private void invoke(final File dir, final boolean isCustomisedTP,
						final Set customizedEntitiesCollector,
						final TableMapper tableMapper) 
		throws VMMException, ModuleInstallException, ProcessingException, 
				LocalizedException {
		if (!dir.exists()) {
			System.err.println("No such directory " + dir);
			return;
		}
		if (!dir.isDirectory()) {
			System.err.println("Not a directory " + dir);
			return;
		}
		XMLFileLoader loader = new XMLFileLoader(dir);
		// A directory with no main.xml fails the whole module, while a missing directory or a
		// plain file only prints to stderr and returns quietly.
		Document main = loader.load("main.xml");
		if (null == main) {
			throw new NoMainDotXMLException(dir);
		}
		// main.xml is parsed before any other file, and the shared mainParser handed to neParser
		// receives the results from every file.
		mainParser.parse(main, isCustomisedTP);
		String[] files = null;
		logger.debug4("Reading all files");
		files = dir.list(new FilenameFilter() {
			public boolean accept(final File dir, final String name) {
				// The match on main.xml ignores case but the ".xml" ending does not, so "MAIN.xml"
				// is skipped and "a.XML" is never loaded.
				if (name.endsWith(".xml") && !name.equalsIgnoreCase("main.xml")) {
					return true;
				} else {
					return false;
				}
			}});
		
		// list the files that were customised in the TP
		String[] customFiles = null;
		// customFiles is used only for logging here; the real selection of customised files is
		// made per file inside the loop below.
		customFiles = dir.list(new FilenameFilter() {
			public boolean accept(final File dir, final String name) {
				if (name.endsWith("_customised.xml") && !name.equalsIgnoreCase("main.xml")) {
					return true;
				} else {
					return false;
				}
			}});
		for (int i = 0; i < customFiles.length; i++) {
			logger.debug1("The following files have been customised: " + customFiles[i]);
		}
		
		Document[] ne = loader.load(files);
		// ne[i] is taken to match files[i]; the loop relies on loader.load(files) returning one
		// document per name, in the same order.
		for (int i = 0; i < ne.length; i++) {
			logger.debug1("XMLFileProcessor.invoke() start processing XML file: " + files[i]);
			// Only files ending in "_customised.xml" report their entities to
			// customizedEntitiesCollector; every other file goes through the overload without a
			// collector.
			if (files[i].endsWith("_customised.xml")) {
				neParser.parse(ne[i], isCustomisedTP, customizedEntitiesCollector);
			} else {
				neParser.parse(ne[i], isCustomisedTP);
			}
			logger.debug1("XMLFileProcessor.invoke() complete processing XML file: " + files[i]);
		}
		// conclude runs once, after all files are parsed, so the table mapper sees the whole
		// module.
		mainParser.conclude(tableMapper);
	}
	
	/**
	 * Patch the module.
	 * @param tpModuleIdentifier the module identifier
	 * @param dir the patch directory
	 * @throws ModuleInstallException
	 * @throws ProcessingException
	 * @throws LocalizedException
	 */
	private void invokePatch(final TPModuleIdentifier tpModuleIdentifier, 
			final File dir, 
			final boolean isCustomisedTP,
			final Set patchedEntitiesCollector) 
	throws VMMException, ModuleInstallException, ProcessingException, 
	LocalizedException {

		if (!dir.exists()) {
			System.err.println("No such directory " + dir);
			return;
		}
		if (!dir.isDirectory()) {
			System.err.println("Not a directory " + dir);
			return;
		}

		String[] files = null;
		logger.debug4("Reading all files");
		files = dir.list(new FilenameFilter() {
			public boolean accept(final File dir, final String name) {
				if (name.endsWith(".xml") && !name.equalsIgnoreCase("main.xml")) {
					return true;
				} else {
					return false;
				}
			}});

		// Unlike invoke, no main.xml is loaded or required, and mainParser.conclude is never
		// called after patching.
		XMLFileLoader loader = new XMLFileLoader(dir);
		Document[] patch = loader.load(files);
		for (int i = 0; i < patch.length; i++) {
			logger.debug1("XMLFileProcessor.invokePatch() start processing XML file: " + files[i]);
			try {
				patchParser.parse(patch[i], tpModuleIdentifier, isCustomisedTP,
						patchedEntitiesCollector);
			} catch(PatchConfigurationException pce) {
				// The cause is not chained; only the patch file name and the message of pce carry
				// over into the VMMException.
				throw new VMMException("Error in patch file " + new File(files[i]).getName() + ": " + pce.getMessage());
			}
			logger.debug1("XMLFileProcessor.invokePatch() complete processing XML file: " + files[i]);
		}

	}	
	
	/**
	 * Occurs when a directory contains no main.xml.
	 */
	public class NoMainDotXMLException extends ProcessingException {
		/** The directory containing the bad XML. */
		private final File dir;
		private static final long serialVersionUID = -497762428747788888L;
		/**
		 * Create the no main.xml exception.
		 * @param dir the directory containing the bad XML
		 */
		NoMainDotXMLException(final File dir) {
			this.dir = dir;
		}
		/** @see java.lang.Throwable#getMessage() */
		public String getMessage() {
			// The message is looked up through the logger at resource 8, with the absolute path of
			// the directory.
			return logger.localise(8, new String[]{dir.getAbsolutePath()});
		}
	}

	public class APIException extends ProcessingException {
		private final String module;
		private static final long serialVersionUID = -4977624287477777777L;
		APIException(final String name, final Exception ex) {
			super(ex);
			this.module = name;
		}
		/** @see java.lang.Throwable#getMessage() */
		public String getMessage() {
			// Resource 9 combines the module name with the message of the wrapped exception.
			return logger.localise(9, new String[]{module, super.getMessage()});
		}
	}

	/**
	 * @return Returns the mainParser.
	 */
	public MainDocumentParser getMainParser() {
		return mainParser;
	}
	
	public NEDocumentParser getNeParser() {
		return neParser;
	}

}
