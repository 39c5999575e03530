package com.valvalia.pm.vmm.xml.parser;

import com.valvalia.pm.vmm.service.ServiceManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.AttributeData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ColumnData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.PegData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;
import com.valvalia.vmm.dbservice.object.DataType;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Base of the tech-pack XML parsers. It holds the service manager and the module being parsed, and reads
 * the field elements (Attribute, Peg, Expression) that entity dictionaries and patch files share,
 * so that both build a field the same way, with the same generated uuid.
 */
public abstract class DocumentParser {

    /**
     * Group of the attributes when the element names none.
     */
    private static final String ATTRIBUTE_GROUP = "EXT";

    protected ServiceManager serviceMgr;

    protected TPModuleInfo tpModuleInfo;

    protected DocumentParser(ServiceManager serviceMgr) {
        this.serviceMgr = serviceMgr;
    }

    public TPModuleInfo getTPModuleInfo() {
        return tpModuleInfo;
    }

    public void setTPModuleInfo(TPModuleInfo tpModuleInfo) {
        this.tpModuleInfo = tpModuleInfo;
    }

    /**
     * Reads the field elements under the root of an entity dictionary or patch file into the
     * three lists, in document order. The vendor of the fields is the module's, and their
     * technologies default to the module's technology.
     *
     * @throws IllegalArgumentException naming the element, when it is unknown or one of its values
     *                                  is missing or invalid
     */
    protected void readFields(Element root, String entity, List attributes, List pegs, List expressions) {
        // getChildren yields only element children, so text and comments between fields are
        // skipped; any other element name fails the whole read.
        for (Iterator iter = root.getChildren().iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            try {
                if (element.getName().equals("Attribute")) {
                    attributes.add(readAttribute(element, entity));
                } else if (element.getName().equals("Peg")) {
                    pegs.add(readPeg(element, entity));
                } else if (element.getName().equals("Expression")) {
                    expressions.add(readExpression(element, entity));
                } else {
                    throw new IllegalArgumentException("unknown element");
                }
            } catch (IllegalArgumentException e) {
                // Adds the element name, its name attribute (null when absent) and the entity,
                // e.g. "Peg calls of Cell: Peg without group".
                throw new IllegalArgumentException(element.getName() + " "
                        + element.getAttributeValue("name") + " of " + entity + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads an Attribute element: a column of the entity table.
     */
    private AttributeData readAttribute(Element element, String entity) {
        AttributeData data = new AttributeData();
        String group = element.getAttributeValue("group");
        // Only Attribute has a default group; Peg and Expression fail without one.
        data.setGroup(group == null ? ATTRIBUTE_GROUP : group);
        readColumn(data, element, entity);
        data.setRefEntity(element.getAttributeValue("ref_entity"));
        // setUUID comes last because a generated uuid depends on values set by readColumn.
        setUUID(data, element);
        return data;
    }

    /**
     * Reads a Peg element: a counter column of a traffic table.
     */
    private PegData readPeg(Element element, String entity) {
        PegData data = new PegData();
        data.setGroup(required(element, "group"));
        readColumn(data, element, entity);
        setUUID(data, element);
        return data;
    }

    /**
     * Reads an Expression element: a field calculated from other fields.
     */
    private ExpressionData readExpression(Element element, String entity) {
        ExpressionData data = new ExpressionData();
        data.setGroup(required(element, "group"));
        readField(data, element, entity);
        // "E" marks a calculated field and "C" a column field; each is set after readField.
        data.setType("E");
        data.setTable(element.getAttributeValue("table"));
        data.setCalcSource(required(element, "calc_source"));
        setUUID(data, element);
        return data;
    }

    /**
     * The column attributes; an Attribute's table goes through AttributeData's entity table
     * mapping. The column defaults to the field name in upper case.
     */
    private void readColumn(ColumnData data, Element element, String entity) {
        readField(data, element, entity);
        data.setType("C");
        data.setTable(required(element, "table"));
        String column = element.getAttributeValue("column");
        // Example: a field named callCount with no column attribute maps to column CALLCOUNT.
        data.setColumn(column == null ? data.getName().toUpperCase() : column);
        String value = element.getAttributeValue("length");
        if (value != null) {
            // A non-numeric value throws NumberFormatException, which is an
            // IllegalArgumentException, so readFields reports it with the element name.
            data.setLength(Integer.valueOf(value));
        }
        value = element.getAttributeValue("precision");
        if (value != null) {
            data.setPrecision(Integer.valueOf(value));
        }
        value = element.getAttributeValue("scale");
        if (value != null) {
            data.setScale(Integer.valueOf(value));
        }
        data.setUnits(element.getAttributeValue("units"));
        value = element.getAttributeValue("null_ok");
        if (value != null) {
            data.setNullOkFromString(value);
        }
    }

    /**
     * The attributes every field has.
     */
    private void readField(FieldData data, Element element, String entity) {
        data.setEntity(entity);
        data.setName(required(element, "name"));
        DataType dataType = DataType.resolveDataType(required(element, "datatype"));
        // An unrecognised datatype is refused so it never reaches the dictionary; the message
        // shows the raw attribute value.
        if (dataType.getCode().equals("UNKNOWN")) {
            throw new IllegalArgumentException("unknown datatype " + element.getAttributeValue("datatype"));
        }
        data.setDataType(dataType);
        // With no module info set, the vendor is null.
        data.setVendor(tpModuleInfo == null ? null : tpModuleInfo.getVendor());
        data.setClassifier(element.getAttributeValue("classifier"));
        data.setAggregator(element.getAttributeValue("aggregator"));
        data.setDataSource(element.getAttributeValue("datasource"));
        data.setDescription(element.getAttributeValue("description"));
        data.setLabel(element.getAttributeValue("label"));
        data.setHeader(element.getAttributeValue("header"));
        data.setHeader2(element.getAttributeValue("header2"));
        String technologies = element.getAttributeValue("technologies");
        // An empty module technology counts as none, leaving the technologies unset rather than
        // holding one empty name.
        if (technologies == null && tpModuleInfo != null && tpModuleInfo.getTechnology() != null
                && tpModuleInfo.getTechnology().length() > 0) {
            technologies = tpModuleInfo.getTechnology();
        }
        if (technologies != null) {
            // Example: technologies="GSM, UMTS" gives {"GSM", "UMTS"}; an explicitly empty
            // attribute gives one empty name.
            String[] techs = technologies.split(",");
            for (int i = 0; i < techs.length; i++) {
                techs[i] = techs[i].trim();
            }
            data.setTechs(techs);
        }
    }

    /**
     * The uuid given, or else the one generated from the entity, full name and data type.
     */
    private void setUUID(FieldData data, Element element) {
        String uuid = element.getAttributeValue("uuid");
        if (uuid == null) {
            // Only ExpressionData and ColumnData reach this method from readFields, so the cast in
            // the else branch holds.
            if (data instanceof ExpressionData) {
                ((ExpressionData) data).generateUUID();
            } else {
                ((ColumnData) data).generateUUID();
            }
        } else {
            data.setUUID(uuid);
        }
    }

    private String required(Element element, String attribute) {
        String value = element.getAttributeValue(attribute);
        // An empty value counts as missing.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(element.getName() + " without " + attribute);
        }
        return value;
    }
}
