package com.valvalia.pm.vmm.xml.parser;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.PatchConfigurationException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.spi.dictionary.DictionaryService;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Parses a patch file: new definitions for fields of one entity that an installed tech pack
 * already has. The fields are written as in an entity dictionary; each must exist in the tech
 * pack, or nothing of the file is changed.
 */
public class PatchDocumentParser extends DocumentParser {

    private static final CTLogger logger = LoggingManager.getLogger(PatchDocumentParser.class);

    /**
     * Root element of a patch file.
     */
    public static final String ROOT = "Patch";

    private final MainDocumentParser mainParser;

    private final DictionaryService dictionaryService;

    public PatchDocumentParser(ServiceManager serviceMgr, MainDocumentParser mainParser) {
        super(serviceMgr);
        this.mainParser = mainParser;
        this.dictionaryService = (DictionaryService) serviceMgr.getService(300);
    }

    /**
     * Patches the fields of the file in the tech pack module, and records the patched entity in
     * the collector when one is given. All fields are checked before any is changed.
     *
     * @throws PatchConfigurationException when the file is not a patch, a field is badly written
     *                                     or the tech pack has no such field
     */
    public void parse(Document document, TPModuleIdentifier tpModuleIdentifier, boolean isCustomisedTP,
            Set patchedEntitiesCollector) throws PatchConfigurationException, VMMException {
        // Re-read on every call from the main parser, which supplies the vendor and default
        // technologies of the fields.
        this.tpModuleInfo = mainParser.getTPModuleInfo();
        Element root = document.getRootElement();
        String entity = root.getAttributeValue("entity");
        if (!ROOT.equals(root.getName()) || entity == null || entity.length() == 0) {
            throw new PatchConfigurationException("the root element must be " + ROOT
                    + " with an entity attribute, found " + root.getName());
        }
        // The three lists are joined here only for the existence check; the patch calls still use
        // them separately.
        List fields = new ArrayList();
        List attributes = new ArrayList();
        List pegs = new ArrayList();
        List expressions = new ArrayList();
        try {
            readFields(root, entity, attributes, pegs, expressions);
        } catch (IllegalArgumentException e) {
            // The message already names the element and entity; the IllegalArgumentException is
            // not kept as a cause.
            throw new PatchConfigurationException(e.getMessage());
        }
        fields.addAll(attributes);
        fields.addAll(pegs);
        fields.addAll(expressions);
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            FieldData field = (FieldData) iter.next();
            // Every field is checked before any patch call, so one unknown field leaves the whole
            // file unapplied; the first missing one is reported.
            if (!dictionaryService.fieldDefinitionExistsInTPModule(tpModuleIdentifier, field)) {
                throw new PatchConfigurationException("tech pack " + tpModuleIdentifier.getName() + " "
                        + tpModuleIdentifier.getRelease() + " has no field " + field.getName()
                        + " of entity " + entity + " in group " + field.getGroup());
            }
        }
        logger.debug1("patching entity " + entity + ": " + attributes.size() + " attributes, "
                + pegs.size() + " pegs, " + expressions.size() + " expressions");
        // Empty groups are not passed to the service, unlike the entity dictionary parser, which
        // always passes all three arrays.
        if (!attributes.isEmpty()) {
            dictionaryService.patchAttributes((AttributeData[]) attributes.toArray(new AttributeData[0]));
        }
        if (!pegs.isEmpty()) {
            dictionaryService.patchPegs((PegData[]) pegs.toArray(new PegData[0]));
        }
        if (!expressions.isEmpty()) {
            dictionaryService.patchExpressionFields((ExpressionData[]) expressions.toArray(new ExpressionData[0]));
        }
        if (patchedEntitiesCollector != null) {
            // Recorded only after every patch call has returned.
            patchedEntitiesCollector.add(entity);
        }
    }
}
