/*
 * Defines a field whose value is computed from expression text (calcSource) rather than read
 * directly. Instances are built in two ways. Four static factories produce the standard
 * expressions, each starting from the shared defaults in getStandardExpression. The ColumnData
 * constructor copies a column's metadata and derives calcSource as a braced reference to that
 * column. getFullName and getUnparsedFullName strip a leading '&', and equality adds the attribute
 * flag and calcSource to the superclass comparison.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.summary.DataType;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;

public class ExpressionData extends FieldData {

    /**
     * These four names are matched case-insensitively by isStandardExpression, and each factory
     * uses its constant as the name, the classifier and part of the UUID seed.
     */
    public static final String RGR = "rg_reap";
    public static final String NUMHOURS = "NUMHOURS";
    public static final String NUMDAYS = "NUMDAYS";
    public static final String UNKNOWN_ENTERPRISE = "UnknownEnterpriseField";
    
    /**
     * calcSource stays null until a factory, the column constructor or generateCalcSource sets it;
     * equals and hashCode both depend on it.
     */
    private String calcSource = null;
    private String fieldType;
    private static CTLogger logger = LoggingManager.getLogger(ExpressionData.class);

    /**
     * colLength defaults to 0; no constructor or factory here sets it, and cloneKPI does not copy
     * it.
     */
    private int colLength;
    
    
    /**
     * Indicate that this CalculatedField was derived from an AttributeField
     */
    private boolean attributeExpression = false;

    /**
     * The column name associated with this expression
     */
    private String columnName;
 
    public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public boolean isAttributeExpression() {
    	return attributeExpression;	
    }

	
	public void setAttributeExpression(boolean attributeExpression) {
		this.attributeExpression = attributeExpression;
	}
	
	@Override
	public DataType getValueType() {
		// The value type is just the data type set on this field, so it is null until setDataType
		// is called.
		return this.getDataType();
	}

    
    @Override
    public String getCalcSource() {
        return calcSource;
    }
    
    @Override
    public void setCalcSource(String calcSource) {
        this.calcSource = calcSource;
    }
    

    /**
     * @return the fieldType
     */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * @param fieldType the fieldType to set
	 */
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
    
    @Override
    public String toString() {
        // For a calcSource of "1" the result is "[ " + super text + " (calc_source, 1)  ] ", with
        // the two spaces coming from adjacent appends.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ ");
        buffer.append(super.toString());
        buffer.append(" (calc_source, " + calcSource + ") ");
        buffer.append(" ] ");
        return buffer.toString();
    }

    @Override
    public String getFullName() {
        String fullName = null;
        // Standard and attribute expressions use their plain name
        if (!isStandardExpression(this.name) && !isAttributeExpression() ) {
        	fullName = super.getFullName();
        } else {
        	fullName= this.name;
        }
        
        // Only one leading '&' is removed, so "&Foo" becomes "Foo"; fullName must be non-null here
        // because startsWith is called without a check.
        if ( fullName.startsWith("&")) {
        	fullName = fullName.substring(1);
        }
		return fullName;
	} 

    // Remove '&' if field starts with that.
    @Override
    public String getUnparsedFullName() {
    	// Unlike getFullName, a null name from the superclass is passed through unchanged.
    	String unparsedFullName = super.getUnparsedFullName();
    	if ( unparsedFullName != null && unparsedFullName.startsWith("&")) {
    		unparsedFullName = unparsedFullName.substring(1);
    	}
    	return unparsedFullName;
	}
    
    @Override
    public String getFullColumnName(String defaultName) {
        // The defaultName argument is ignored; the column name always comes from getFullName, so
        // it never carries a leading '&'.
        return convertToColumnName(getFullName());
    }
 

	/**
	 * The field must be non-null, since equalsIgnoreCase is called on it; "numhours" and
	 * "NUMHOURS" both count as standard.
	 */
	public static boolean isStandardExpression(String field) {
    	if ( field.equalsIgnoreCase(RGR) || field.equalsIgnoreCase(NUMDAYS) || field.equalsIgnoreCase(NUMHOURS) || 
    			field.equalsIgnoreCase(UNKNOWN_ENTERPRISE) ) {
    		return true;
    	}
		return false;
	}
    
    public static ExpressionData getNumHoursExpression(String entity) {
    	ExpressionData data = getStandardExpression(entity);
    	data.setName(NUMHOURS);
    	// The UUID seed is the entity and the constant name only, not the data type code used by
    	// the instance generateUUID.
    	data.setUUID(generateUUID(new String[] {entity, NUMHOURS}));
		data.setHeader("#_Hours");
		data.setHeader2("InReprt");
		data.setDescription("# of hours in Report");
		data.setAggregator("C");
		data.setEmitsAggregator(false);
		data.setGroup("PCALC");
		data.setDataType(com.valvalia.vmm.dbservice.object.DataType.FLOAT);
		// The numhours.expression system property is read on each call and overrides the default
		// expression "1".
		data.setCalcSource(System.getProperty("numhours.expression", "1") );
		data.setClassifier(NUMHOURS);
		return data;
	}

	public static ExpressionData getNumDaysExpression(String entity) {
		ExpressionData data = getStandardExpression(entity);
    	data.setName(NUMDAYS);
    	data.setUUID(generateUUID(new String[] {entity, NUMDAYS}));
		data.setHeader("#_Days");
		data.setHeader2("InReprt");
		data.setDescription("# of days in Report");
		data.setAggregator("C");
		data.setEmitsAggregator(false);
		data.setGroup("PCALC");
		data.setDataType(com.valvalia.vmm.dbservice.object.DataType.FLOAT);
		data.setCalcSource("DAYSINREPORT()" );
		data.setClassifier(NUMDAYS);
		return data;
	}

	public static ExpressionData getRGRExpression(String entity) {
		ExpressionData data = getStandardExpression(entity);
    	data.setName(RGR);
    	data.setUUID(generateUUID(new String[] {entity, RGR}));
    	data.setHeader("RG");
		data.setHeader2("Reap");
		data.setDescription("ReportGenerator Internal Count");
		// RGR uses aggregator "N" and an INT type, unlike the "C" and FLOAT used by the hours and
		// days expressions.
		data.setAggregator("N");
		data.setEmitsAggregator(false);
		data.setGroup("PCALC");
		data.setDataType(com.valvalia.vmm.dbservice.object.DataType.INT);
		data.setCalcSource("1" );
		data.setClassifier(RGR);
		return data;
	}

	public static ExpressionData getUnknownEnterpriseField(String entity) {
		ExpressionData data = getStandardExpression(entity);
    	data.setName(UNKNOWN_ENTERPRISE);
    	data.setUUID(generateUUID(new String[] {entity, UNKNOWN_ENTERPRISE}));
		data.setHeader("Unknown");
		data.setHeader2("Field");
		data.setDescription("Unknown Field exported from Enterprise Server");
		data.setAggregator("S");
		data.setEmitsAggregator(false);
		data.setGroup("PCALC");
		data.setDataType(com.valvalia.vmm.dbservice.object.DataType.INT);
		// This expression is "nullInt()" with aggregator "S", so the field yields no real value.
		data.setCalcSource("nullInt()");
		data.setClassifier(UNKNOWN_ENTERPRISE);
		return data;
	}
	
	/**
	 * Sets only the defaults shared by every standard expression, with type "E"; each caller then
	 * fills in the name, the UUID, the headers and the calc source.
	 */
	private static ExpressionData getStandardExpression(String entity) {
		ExpressionData data = new ExpressionData();
    	data.setEntity(entity);
		data.setType("E");
		data.setDataSource("Traffic");
		data.setTechs(new String [] {"Generic"});
		data.setVendor("Neutral");
		return data;
	}

    /**
     * This method generates a UUID from the entity, the full name and the datatype code.<BR>
     * The datatype must be set before calling this method.
     */
    public void generateUUID() {
    	// The data type must be set before this call, and getFullName must work too, since its
    	// result is part of the seed.
    	if (this.getDataType() == null) 
    		throw new RuntimeException(this.getClass() + "#generateUUID: please set the datatype before trying to generate the uuid in expression with name: " + getFullName());
    	// The seed is the entity, the full name and the data type code, so changing any of them
    	// yields a different UUID.
    	setUUID(FieldData.generateUUID(new String[] {this.entity, getFullName(), this.getDataType().getCode()}));
    }
    
    

    /**
     * Construct from a column
     * @param column
     */
    
    public ExpressionData(ColumnData column) throws VMMException {
    	
    	// The flag must be set before generateCalcSource runs, because it chooses the reference
    	// format from this flag.
    	if (column instanceof AttributeData) {
    		attributeExpression = true;
    	}
    	setName(column.getName());
    	setUUID(column.getUUID());
    	setClassifier(column.getClassifier());
    	setEntity(column.getEntity()); 
    	setDataType(column.getDataType());
    	setDescription(column.getDescription());
    	setAggregator(column.getAggregator());
    	setDataSource(column.getDataSource());
    	setGroup(column.getGroup());
    	setHeader(column.getHeader());
    	setHeader2(column.getHeader2());
    	setVendor(column.getVendor());
    	
    	// The source column is passed in, so the reference is built from the column's entity and
    	// names, not from this object.
    	generateCalcSource(column);


    	setTechs(column.getTechs());
    	// The column's integer colour is stored as its decimal text.
    	setColour(Integer.toString(column.getColour()));
    	setFontStyle(column.getFontStyle());
    	setTable(column.getTable());
    	setTechPack(column.getTechPack());
    }
    
	/**
	 * For an attribute with entity "Cell" and name "x" the result is "{&Cell.x}"; otherwise the
	 * converted column name is wrapped in braces, such as "{col}".
	 */
	private void generateCalcSource(FieldData field) {
		String calcSource = null; 
		if ( isAttributeExpression()) {
			calcSource = new StringBuffer().append("{&").append(field.getEntity()).append(".").append(field.getName()).append("}").toString();
		} else {
			String fullName = field.getFullName();
            // The full name is passed as getFullColumnName's default; when the field is an
            // ExpressionData, that default is ignored anyway.
            String columnName = convertToColumnName(field.getFullColumnName(fullName));
			// The buffer is sized for the column name plus the two braces.
			calcSource = new StringBuffer(columnName.length() + 2).append("{").append(columnName).append("}").toString();

		}
        setCalcSource(calcSource);
	}
	
	
	@Override
	public void generateCalcSource() {
		// This rebuilds the reference from this object's own name and entity and replaces any
		// existing calcSource.
		generateCalcSource(this);
	}
	
	public ExpressionData() {
		super();
	}


    @Override
    public String getLogicalColumnName () {
    	// The value is null unless set through the setter below; neither the constructors nor
    	// cloneKPI set it.
    	return this.logicalColumnName;
    }
    public void setLogicalColumnNamne (String logicalColumnName) {
    	this.logicalColumnName = logicalColumnName;
    }
 
    private String logicalColumnName = null;
    
    /**
     * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#cloneKPI()
     */
    @Override
    public KPIDefinition cloneKPI() {
        // The clone copies values field by field. The techs array is passed as the same reference,
        // and logicalColumnName and colLength are not copied.
        ExpressionData cloned = new ExpressionData();
        cloned.setAttributeExpression(isAttributeExpression());
        cloned.setName(name);
        cloned.setUUID(getUUID());
        cloned.setClassifier(classifier);
        cloned.setEntity(entity); 
        cloned.setDataType(getDataType());
        cloned.setDescription(getDescription());
        cloned.setAggregator(getAggregator());
        cloned.setDataSource(getDataSource());
        cloned.setGroup(getGroup());
        cloned.setHeader(getHeader());
        cloned.setHeader2(getHeader2());
        cloned.setVendor(getVendor());
        cloned.setCalcSource(getCalcSource());
        cloned.setTechs(getTechs());       
        cloned.setColour(Integer.toString(getColour()));
        cloned.setFontStyle(getFontStyle());
        cloned.setTable(getTable());
        cloned.setTechPack(getTechPack());

        cloned.setTechs(getTechs());
        return cloned;
    }
 
    public String getSourceKPIName() {
        return sourceKPIName;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The attribute flag and calcSource are combined with multiplier 31; for example, false
        // with a null calcSource gives 31*(31+1237)+0 = 39308.
        final int prime = 31;
        int result = 1;
        result = prime * result + (attributeExpression ? 1231 : 1237);
        result = prime * result + ((calcSource == null) ? 0 : calcSource.hashCode());
        // Only fields that equals compares are hashed; fieldType and logicalColumnName are not.
        return result;
    }

    /* (non-Javadoc)
     * @see com.valvalia.pm.vmm.service.spi.dictionary.model.FieldData#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Superclass equality is checked first, then the same runtime class, then the attribute
        // flag and calcSource.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        ExpressionData other = (ExpressionData) obj;
        
        if (attributeExpression != other.attributeExpression)
            return false;
        // Two null calcSource values count as equal; a null and a non-null value do not.
        if (calcSource == null) {
            if (other.calcSource != null)
                return false;
        } else if (!calcSource.equals(other.calcSource))
            return false;
        return true;
    }
    
    public int getColLength() {
    	return this.colLength;
    }
    
    /**
     * This setter is the only way here to change colLength.
     */
    public void setColLength(int colLength) {
    	this.colLength = colLength;
    }
    
    

}
