package com.valvalia.pm.vmm.xml.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.xml.ModuleInstallException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Parses an entity dictionary, the file that main.xml names with EntityDictionary@file: the
 * attributes, pegs and expressions of one entity, which are handed to the dictionary service.
 * It runs after the main document, whose module, entities and tables the fields belong to.
 */
public class NEDocumentParser extends DocumentParser {

    private static final CTLogger logger = LoggingManager.getLogger(NEDocumentParser.class);

    /**
     * Root element of an entity dictionary.
     */
    public static final String ROOT = "EntityDictionary";

    private final MainDocumentParser mainParser;

    private final DictionaryService dictionaryService;

    public NEDocumentParser(ServiceManager serviceMgr, MainDocumentParser mainParser) {
        super(serviceMgr);
        this.mainParser = mainParser;
        // The service under id 300 is cast to DictionaryService; the patch parser looks it up the
        // same way.
        this.dictionaryService = (DictionaryService) serviceMgr.getService(300);
    }

    /**
     * Adds the fields of the entity dictionary to the module that the main parser has parsed.
     */
    public void parse(Document document, boolean isCustomisedTP)
            throws VMMException, ModuleInstallException {
        parse(document, isCustomisedTP, null);
    }

    /**
     * Adds the fields of the entity dictionary, and records its entity in the collector when one
     * is given. Attributes are added first, then pegs, then expressions.
     */
    public void parse(Document document, boolean isCustomisedTP, Set customizedEntitiesCollector)
            throws VMMException, ModuleInstallException {
        // Re-read on every call, so main.xml must be parsed first; the vendor and default
        // technologies of the fields come from it.
        this.tpModuleInfo = mainParser.getTPModuleInfo();
        // May be null; the exceptions below then name no tech pack.
        String tpName = (tpModuleInfo == null) ? null : tpModuleInfo.getName();
        Element root = document.getRootElement();
        String entity = root.getAttributeValue("entity");
        if (!ROOT.equals(root.getName()) || entity == null || entity.length() == 0) {
            throw new ModuleInstallException("Not an entity dictionary: the root element must be "
                    + ROOT + " with an entity attribute, found " + root.getName(), tpName);
        }
        List attributes = new ArrayList();
        List pegs = new ArrayList();
        List expressions = new ArrayList();
        try {
            readFields(root, entity, attributes, pegs, expressions);
        } catch (IllegalArgumentException e) {
            // Nothing has reached the dictionary service yet, so a badly written field adds none
            // of the file's fields.
            throw new ModuleInstallException("Entity dictionary: " + e.getMessage(), tpName);
        }
        logger.debug1("entity dictionary of " + entity + ": " + attributes.size() + " attributes, "
                + pegs.size() + " pegs, " + expressions.size() + " expressions");
        // Attributes, then pegs, then expressions; each call gets an array, possibly empty.
        dictionaryService.addAttributes((AttributeData[]) attributes.toArray(new AttributeData[0]));
        dictionaryService.addPegs((PegData[]) pegs.toArray(new PegData[0]));
        dictionaryService.addExpressionFields((ExpressionData[]) expressions.toArray(new ExpressionData[0]));
        if (customizedEntitiesCollector != null) {
            // Recorded only after all three adds have returned.
            customizedEntitiesCollector.add(entity);
        }
    }
}
