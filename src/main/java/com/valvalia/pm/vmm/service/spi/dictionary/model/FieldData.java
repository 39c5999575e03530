package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.service.dictionary.TableType;
import com.valvalia.pm.vmm.service.spi.descriminator.transfer.ExtendVendorData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidKPILogicalNameException;
import com.valvalia.vmm.dbservice.object.DataType;
import com.watchmark.common.expressions.kpi.KPINameSplitter;
import com.watchmark.common.expressions.kpi.Rate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Properties;

/**
 * The abstract parent for all field data
 */

abstract public class FieldData extends ExtendVendorData 
	implements KPIDefinition
{
	/**
	 * Flag values returned by the isXxxAsString methods: fields are never frozen, never nullable
	 * and always read only.
	 */
	protected static final String YES = "Y";
	protected static final String NO = "N";
	 

	public static final String GENERIC_TECHNOLOGY = "Generic";
	public static final String COLUMN_NAME_PREFIX = "&";
	
	/**
	 * A null vendor is never stored; setVendor falls back to this same default.
	 */
	protected String vendor = "Neutral";
	
	/**
	 * Kept exactly as passed to setFullName. It is set before parsing, so it is stored even when
	 * parsing throws.
	 */
	private String unparsedFullName = null;
	
	public void setVendor( String vendor )
	{
		if ( vendor == null )
		{
			this.vendor = "Neutral";
		}
		else
		{
			this.vendor = vendor;
		}
	}
	public String getVendor()
	{
		return vendor;
	}	

	private int id = -1;

	public void setId( int id )
	{
		this.id = id;
	}
			
	public int getId()
	{
		return id;
	}
		
	protected String name = null;		
	protected String entity = null;	
	protected String classifier = null;
	private String header = null;
	private String header2 = null;
	private String type = null;
	private String description = null;
	private String label = null;
	private String aggregator = null;
	private boolean emitsAggregator = false;
	protected String dataSource = null;
	private String group = null;
	private DataType dataType = null;
	/**
	 * Starts empty rather than null, so toString and Arrays.equals can walk it without a null
	 * check.
	 */
	private String[] techs = new String[0];
	private FontStyle fontStyle = new FontStyle();

	/** Stored Unique Identifier for the KPI */
	private String uuid = null;	

	/**
	 * Returns the uuid for this field, or <code>null</code> if none is set
	 */
	public String getUUID() {
		return uuid;
	}

	/**
	 * Sets the uuid for this field, upper-cased and truncated to 30 chars;
	 * a <code>null</code> value clears it
	 */
	public void setUUID( String uuid )
	{
		// The value is upper-cased and then cut to 30 chars, e.g. "abc" becomes "ABC". Two inputs
		// that differ only after char 30 end up equal.
		if ( uuid != null )
		{
			this.uuid = uuid.toUpperCase();
			if ( this.uuid.length() > ColumnData.COLUMN_NAME_MAX_LENGTH )
				this.uuid = this.uuid.substring( 0,ColumnData.COLUMN_NAME_MAX_LENGTH );
		} else {
			this.uuid = null;
		}
	}
	
	/**
	 * Convenience method to return if this field DOES NOT have a UUID set
	 * @return
	 */
	public boolean isNonUUIDField() {
		return ( null == uuid );		
	}

	/**
	 * Copies the field attributes from the given object into this object - NOTE: does not
	 * copy the id of the field.
	 * 
	 * @param data
	 */
	protected void copyFieldAttributes( FieldData data )
	{
		// The vendor fields of the base class are copied first. Besides the id, internalFieldID,
		// techPack, table, precision, scale, sourceKPIName and unparsedFullName are not copied
		// either, and equals compares most of these.
		super.copyVendorFields( data );
		this.entity = data.entity;
		this.name = data.name;
		this.classifier = data.classifier;
		this.header = data.header;
		this.header2 = data.header2;
		this.type = data.type;
		this.description = data.description;
		this.label = data.label;
		this.aggregator = data.aggregator;
		this.emitsAggregator = data.emitsAggregator;
		this.dataSource = data.dataSource;
		this.group = data.group;
		this.dataType = data.dataType;	
		this.techs = data.techs;				
		setFontStyle( data.fontStyle );
		this.uuid = data.uuid;
	}

	public String getClassifier()
	{
		return this.classifier;
	}

	public void setClassifier( String classifier )
	{
		this.classifier = classifier;
	}

	/**
	 * Sets the field's name. It is highly recommended that
	 * this method is not used directly, but that the setFullName
	 * one is.
	 * 
	 * @param name	The field name
	 * 
	 * @see setFullName
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Set the fullname of the field.parses the method argument and
	 * updates the internal (specific) field name components (calls
	 * the appropriate setters).
	 * 
	 * @param fullName the fieldname
	 * 
	 * @throws IllegalArgumentException in case the fullname is not valid
	 */
	public void setFullName( final String fullName )
		throws IllegalArgumentException
	{
		// Stored before parsing so the raw input is kept even if parsing fails.
		unparsedFullName = fullName;
		try
		{
			// A single token is a bare name. It keeps the current vendor, classifier and group and
			// drops any leading '&', so "&pegA" becomes "pegA".
			String[] tokens = KPINameSplitter.extractNameTokens( fullName );
			if ( tokens.length == 1 )
			{
				// seems the fullname is actually a simple name
				String name = tokens[ 0 ];
				name = name.startsWith( COLUMN_NAME_PREFIX ) ? name.substring( 1 ) : name;
				setName( name );
			}
			else
			{
				// decompose the field name into components
				setNameComponents( tokens );
			}
		}
		catch( final Exception e )
		{
			// Every parse failure, including a runtime one from the splitter, is reported as
			// IllegalArgumentException carrying the fullname.
			final String error = "Unable to parse field fullname: " + fullName + ". Reason: " + e.getMessage();
			logger.debug4( error, e );
			throw new IllegalArgumentException( error );
		}	
	}
    
    /**
     * Set the field name's components based on the tokenized fullname
     * @param components the tokenized name
     */
    private void setNameComponents( String[] components )
    {
        // resolve the field's components
        Properties props = KPINameSplitter.resolveNameComponents( components);

        // populate the corresponding fields
        setVendor( props.getProperty( "vendor" ) );
        classifier = props.getProperty( "classifier" );
        group = props.getProperty( "group" );
        name = props.getProperty( "name" );
    }	


	public void setAggregator( String aggregator )
	{
		this.aggregator = aggregator;
	}

	public void setDataSource( String dataSource )
	{
		this.dataSource = dataSource;
	}
	
	public void setDataType( DataType dataType )
	{
		this.dataType = dataType;
	}

	public void setValueType( com.valvalia.pm.vmm.service.summary.DataType valueType )
	{
		setDataType(( DataType )valueType );		
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public void setLabel( String label )
	{
		this.label = label;
	}
	
	public void setEmitsAggregator( boolean emitsAggregator )
	{
		this.emitsAggregator = emitsAggregator;
	}

	public void setGroup( String group )
	{
		this.group = group;
	}
	
	public void setHeader( String header )
	{
		this.header = header;
	}
	
	public void setHeader2( String header2 )
	{
		this.header2 = header2;
	}
	
	public void setType( String type )
	{
		this.type = type;
	}
	
	public String getAggregator()
	{
		return aggregator;
	}

	public String getDataSource()
	{
		return dataSource;
	}
	
	
	public DataType getDataType()
	{
		return dataType;
	}

	public String getDescription()
	{
		return description;
	}
	
	public boolean isEmitsAggregator()
	{
		return this.emitsAggregator;
	}

	public String getGroup()
	{
		return group;
	}

	public String getHeader()
	{
		// anything longer than 100 chars is truncated
		if ( header != null )
		{
			if ( header.length() > 100 )
			{
				logger.debug4( "Header for field " + this.name + " too long: " + header + ". Truncating at 100 chars" );
				return header.substring( 0, 100 );
			}
		}
		return header;
	}

	public String getHeader2()
	{
		// anything longer than 100 chars is truncated
		if ( header2 != null)
		{
			if (  header2.length() > 100 )
			{
				logger.debug4( "Header2 for field " + this.name + " too long: " + header2 + ". Truncating at 100 chars" );
				return header2.substring( 0, 100 );
			}
		}
		return header2;
	}
	
	public String getLabel()
	{
		// anything longer than 100 chars is truncated
		if ( label != null )
		{
			if ( label.length() > 100 )
			{
				logger.debug4( "label for field " + this.name + " too long: " + label + ". Truncating at 100 chars" );
				return label.substring( 0, 100 );
			}
		}
		return label;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @see KPIDefinition#getFullName()
	 */
	public String getFullName()
	{
		// Throws IllegalArgumentException while the name is null or empty; toString then shows the
		// bare name.
		return getFullName( this.vendor, this.classifier, this.group, this.name );
	}

	/**
	 * Returns the field's full name as it was submitted upon creation
	 * 
	 * @return the full name
	 * 
	 * @see FieldData#setFullName(String)
	 */
	public String getUnparsedFullName()
	{
		return unparsedFullName;
	}

	/**
	 * Construct the relevant name components and return a single string
	 * that unique identifies the field
	 * 
	 * @param branch	The branch that the field belongs to
	 * @param group	THe group that the field belongs to
	 * @param name 	The name of the field
	 * 
	 * @return A string that uniquely identifes the field
	 */
	static public String getFullName( final String vendor, final String branch, final String group, final String name )
		throws IllegalArgumentException
	{
		
		// Only the name is required; empty or null vendor, branch and group parts are left out.
		// For example, vendor "Neutral", branch "X" and name "n" give "Neutral.X.n".
		if ( name == null || name.length() == 0 )
			throw new IllegalArgumentException("FieldData.getFullName: cannot build unique name: missing name");

		StringBuffer uniqueName = new StringBuffer( 50 );
		
		if ( vendor != null && vendor.length() != 0 ) {
			uniqueName.append( vendor ).append( "." );
		}
		
		if ( branch != null && branch.length() != 0 ) {
			uniqueName.append( branch ).append( "." );
		}
		
		// only supported groups contribute to the name
		if ( group != null && group.length() != 0 && Rate.isGroupSupported( group ) )
		{
			// The rate qualifier, when one exists, goes before the rate name, giving
			// vendor.branch.qualifier.rate.name.
			String rateQualifier = Rate.getRateQualifier( Rate.toQualifierCode( group ) ).getText();
			
			if ( rateQualifier != null  ) {
				uniqueName.append( rateQualifier )
					.append( "." );
			} 
			
			uniqueName.append( Rate.getRate( Rate.toRateShortCode( group ) ).getName() ).append( "." );
		}
		
		uniqueName.append( name );
		
		return uniqueName.toString();
	}
	
	static public String getFullName( final String vendor, final String branch, final String name )
		throws IllegalArgumentException
	{
		return getFullName( vendor, branch, null, name );
	}

	
	
	/**
	 * Builds "VMM" followed by one number per element, cut to 30 chars. An empty array gives
	 * "VMM", and a null element throws NullPointerException.
	 */
	public static String generateUUID( String[] uuidFields )
	{				
		String uuid = "VMM";
		for ( int i = 0 ; i < uuidFields.length ; i++ )
		{
			// Each element is hashed on its own: 37 * 17 + hashCode, so "A" (hashCode 65) adds
			// 694. A negative sum is sign-flipped.
			int hash = 17;								
			hash = 37 * hash + uuidFields[i].hashCode();
			if ( hash < 0 )
			{
				hash *= -1;
			}
			uuid += hash; 
		}
		
		// The same 30-char cap as setUUID. Later elements can be cut off entirely, so different
		// inputs may give the same uuid.
		if (uuid.length() > ColumnData.COLUMN_NAME_MAX_LENGTH) uuid = uuid.substring(0, ColumnData.COLUMN_NAME_MAX_LENGTH);
		return uuid;
	}

    /**
     * Extracts the classifier from the field's fullname.
     * The method assumes that the field was built using {@link #getFullName} meaning
     * that the name has the minimum necessary parts
     *
     * @param fullName the field's fullname
     *
     * @return the field class if the field is long enough to guess the classifier,
     * 			<code>null</code> otherwise.
     */
    final public String extractClassifier( final String fullName )
        throws IllegalArgumentException
    {
        if ( fullName == null )
        {
            throw new IllegalArgumentException( "FieldData.extractClassifier: the specified fullName value cannot be null or empty" );
        }

        // first get tokenize the name
        final String[] tokens = KPINameSplitter.extractNameTokens( fullName );

        // perform a very basic logical check
        if ( tokens.length > 2 )
        {
            return tokens[ 1 ];
        }
        else
        {
            if ( logger.isDebug1On() )
            {
                logger.debug1( "FieldData.extractClassifier: unable to guess the classifier, name too short: " + fullName + " (tokens=" + tokens.length + ")" );
            }
            return null;
        }
    }
    	
	public String getType() {
		return type;
	}

	public String[] getTechs() {
		return techs;
	}


	public void setTechs(String[] techs) {
		this.techs = techs;
	}
	
	
	/**
	 * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#getFontStyleMask()
	 */
	public int getFontStyleMask()
	{
		return fontStyle.calculateFontStyleMask();
	}

	public FontStyle getFontStyle(){
		return fontStyle;
	}
	
	public void setFontStyle( FontStyle fontStyle ){
		
		// The values are copied, so two fields never share one mutable style.
		this.fontStyle = new FontStyle();
		this.fontStyle.isBold = fontStyle.isBold;
		this.fontStyle.isUnderline = fontStyle.isUnderline;
		this.fontStyle.isStrikeThro = fontStyle.isStrikeThro;
		this.fontStyle.colour = fontStyle.colour;
	}
	
	public int getColour()
	{
		return this.fontStyle.colour;
	}
			
	public void setColour(String colourName){
		
		if ( colourName != null ){
			// Integer.valueOf throws NumberFormatException for a non-numeric string. A null
			// argument leaves the colour unchanged.
			fontStyle.colour = Integer.valueOf( colourName );
		}		
	}
	public void setBold(String strIsBold)
	{
		// Only "yes", in any case, sets bold. Nothing here clears it, so once set it stays set.
		// The same holds for underline and strike-through.
		if ( strIsBold != null  && strIsBold.equalsIgnoreCase("yes") ){
			fontStyle.isBold = true;
		}
	}
	
	public boolean getBold(){

		return fontStyle.isBold;
	}
	
		
	public void setUnderline(String strIsUnderline){
		
		if ( strIsUnderline != null && strIsUnderline.equalsIgnoreCase( "yes" ) )
			fontStyle.isUnderline = true;
	}
	
	public void setStrikeThro(String strIsStrike){
		
		if ( strIsStrike != null && strIsStrike.equalsIgnoreCase("yes") ){
			fontStyle.isStrikeThro = true;
		}
	}
	
	 public String toString()
	 {
	 	StringBuffer buffer = new StringBuffer();
	 	buffer.append("(class=, " + getClass() + ") ");
	 	buffer.append("(entity_name, " + this.entity + ") ");
	 	buffer.append("(field_name, " + ( name == null || name.length() == 0 ? name : this.getFullName() ) + ") ");
	 	buffer.append("(uuid, " + this.uuid + ") ");
	 	buffer.append(super.toString()); 	
	    buffer.append("(field_header, " + this.header + ") ");
	    buffer.append("(field_header2, " + this.header2 + ") ");
	    buffer.append("(field_type, " + this.type + ") ");
	    buffer.append("(field_desc, " + this.description + ") ");
	    buffer.append("(field_label, " + this.label + ") ");
	    buffer.append("(field_aggregator, " + this.aggregator + ") ");
	    buffer.append("(field_emits_aggregator, " + this.emitsAggregator + ") ");
	    buffer.append("(datasource, " + this.dataSource + ") ");
	    buffer.append("(field_group, " + this.group + ") ");
	    
	    buffer.append("(datatype, " + this.dataType + ") ");
		
		for ( int i = 0; i < this.techs.length; i++ )
		{
			buffer.append( " (tech, " + this.techs[ i ] + ") " );
		}
		
		return buffer.toString();
	 }
	
	
	/**
	 * An inner class, so every instance is tied to its owning FieldData.
	 */
	private class FontStyle
	{
		
		boolean isBold = false;
		boolean isUnderline = false;
		boolean isStrikeThro = false;
		int colour = 0;

		// combines the bold, underline and strike-through flags into a mask
		public int calculateFontStyleMask(){
			
			int m_bold = 0x1;
			int m_underline = 0x2;
			int m_strikeThro = 0x4;
			int m_style = 0;
			
			if ( isBold ) {
				m_style |= m_bold;
			}
			
			if ( isUnderline ) {
				m_style |= m_underline;
			}
			
			if ( isStrikeThro ) {
				m_style |= m_strikeThro;
			}
			
			return m_style;
		}		

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash includes the owning FieldData, but equals does not compare it.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + colour;
			result = prime * result + ( isBold ? 1231 : 1237 );
			result = prime * result + ( isStrikeThro ? 1231 : 1237 );
			result = prime * result + ( isUnderline ? 1231 : 1237 );
			return result;
		}

		public boolean equals(Object obj) {
			if ( this == obj )
				return true;
			if ( obj == null )
				return false;
			if ( getClass() != obj.getClass() )
				return false;
			final FontStyle other = ( FontStyle ) obj;
			if ( colour != other.colour )
				return false;
			if ( isBold != other.isBold )
				return false;
			if ( isStrikeThro != other.isStrikeThro )
				return false;
			if ( isUnderline != other.isUnderline )
				return false;
			return true;
		}

		private FieldData getOuterType()
		{
			return FieldData.this;
		}
	}

	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	private int techPack = 0;
	
	public void setTechPack( int techPack )
	{
		this.techPack = techPack;
	}
	
	public int getTechPack()
	{
		return this.techPack;
	}
	
	
	protected String table;
	
	public String getTable()
	{
		return this.table;
	}

	public void setTable( String tableName )
	{
		this.table = tableName;
	}
	
	abstract public String getCalcSource() throws RuntimeException;
	
	public com.valvalia.pm.vmm.service.summary.DataType getValueType()
	{
		return this.dataType;
	}
	
	public String getDefaultValue()
	{
		return null;
	}
	
	public Integer getFieldOrder()
	{
		return null;
	}
	
	
	/**
	 * Ensures that the given name is prefixed with an '&'
	 * @param value the defined name (or fullname) that needs an '&' prepended to it
	 * @return the prefixed column name
	 */
	public static String convertToColumnName( String value )
	{
		String columnName = value;
		// Throws NullPointerException on null. A value that already starts with '&' is returned as
		// is, so applying this twice adds only one '&'.
		if ( ! columnName.startsWith( COLUMN_NAME_PREFIX))
		{
            columnName = new StringBuffer( columnName.length() + 1 )
                .append( COLUMN_NAME_PREFIX )
                .append( columnName )
                .toString();
		}
		return columnName;
	}
	
	
	public String getFullColumnName( final String defaultName )
	{
		return convertToColumnName( defaultName );
	}
	
	
	public Integer getLength()
	{
		return null;
	}
	
	
	public String getLogicalColumnName() throws VMMInvalidKPILogicalNameException
	{
		// the logical column name is always the uuid
		if ( uuid == null ) {
			throw new RuntimeException( getClass() + "#getLogicalColumnName: attempting to return the uuid as the logical column " +
					"name, but no uuid has been set!" );
		}
		return uuid;
	}
	
	public BigDecimal getMaxValue( Integer precision )
	{
		return null;	
	}	

	
	public BigDecimal getMinValue( Integer precision)
	{
		return null;		
	}	

	/**
	 * Returns the uuid when useUUIDs is set, a uuid exists and the table is not an
	 * entity table; otherwise the logical column name.
	 */
	public String getPhysicalColumnName( boolean useUUIDs )
	{
		// The uuid is used only when requested, when it is set and when the table does not resolve
		// to an entity table. Otherwise this falls back to the logical name, which is also the
		// uuid but throws when it is absent.
		if ( useUUIDs == true && getUUID() != null && TableType.ENTITY != TableType.resolve( getTable() ) ) {
			return getUUID();
		} else {
			return getLogicalColumnName();
		}
	}
	
	public Integer getPrecision()
	{
		return this.precision;
	}
	
	public static final Integer MAX_PRECISION = new Integer( 38 );
	
	protected Integer precision;
		
	public void setPrecision( Integer precision )
	{
		this.precision = precision;
	}

	
	public Integer getScale()
	{
		return scale;
	}
	
	public static final Integer MAX_SACLE = new Integer( 127 );

	
	protected Integer scale;
	
	public void setScale( Integer scale )
	{
		this.scale = scale;
	}
	
		
	public String getUnits()
	{
		return null;
	}
	
	
	/**
	 * Fields are never frozen.
	 * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#isFrozenAsString()
	 */
	public String isFrozenAsString()
	{
		return NO;
	}

	/**
	 * Fields are never nullable.
	 * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#isNullOkAsString()
	 */
	public String isNullOkAsString()
	{
		return NO;
	}

	/**
	 * Fields are always read only.
	 * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#isReadOnlyAsString()
	 */
	public String isReadOnlyAsString()
	{
		return YES;
	}
	
	
	private int internalFieldID = -1;
		
	public void setInternalFieldID( int internalFieldID )
	{
		this.internalFieldID = internalFieldID;
	}

	public int getInternalFieldID()
	{
		return this.internalFieldID;
	}

	public String getViewAliasName()
	{
		// the view alias is the logical name (the uuid)
		return getLogicalColumnName();
	}
	
	/**
	 * @see com.valvalia.pm.vmm.service.summary.KPIDefinition#getViewColumnName()
	 */
	public String getViewColumnName()
	{
		// the view column is always the uuid
		return getUUID();	
		
	}

	
	protected String sourceKPIName = null;
	
	/**
     * Sets the source of this KPI. 
     * @param sourceKpi the source KPI name from which this one is
     * 		calculated, <code>null</code> otherwise.
	*/
	public void setSourceKPIName( String sourceKpi ) {
		this.sourceKPIName = sourceKpi;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		final FieldData other = ( FieldData ) obj;
		if ( aggregator == null )
		{
			if ( other.aggregator != null )
				return false;
		}
		else if ( !aggregator.equals( other.aggregator ) )
			return false;
		if ( classifier == null )
		{
			if ( other.classifier != null )
				return false;
		}
		else if ( !classifier.equals( other.classifier ) )
			return false;
		if ( dataSource == null )
		{
			if ( other.dataSource != null )
				return false;
		}
		else if ( !dataSource.equals( other.dataSource ) )
			return false;
		if ( dataType == null )
		{
			if ( other.dataType != null )
				return false;
		}
		else if ( !dataType.equals( other.dataType ) )
			return false;
		if ( description == null )
		{
			if ( other.description != null )
				return false;
		}
		else if ( !description.equals( other.description ) )
			return false;
		if ( emitsAggregator != other.emitsAggregator )
			return false;
		if ( entity == null )
		{
			if ( other.entity != null )
				return false;
		}
		else if ( !entity.equals( other.entity ) )
			return false;
		if ( fontStyle == null )
		{
			if ( other.fontStyle != null )
				return false;
		}
		else if ( !fontStyle.equals( other.fontStyle ) )
			return false;
		if ( group == null )
		{
			if ( other.group != null )
				return false;
		}
		else if ( !group.equals( other.group ) )
			return false;
		if ( header == null )
		{
			if ( other.header != null )
				return false;
		}
		else if ( !header.equals( other.header ) )
			return false;
		if ( header2 == null )
		{
			if ( other.header2 != null )
				return false;
		}
		else if ( !header2.equals( other.header2 ) )
			return false;
		if ( id != other.id )
			return false;
		if ( internalFieldID != other.internalFieldID )
			return false;
		if ( label == null )
		{
			if ( other.label != null )
				return false;
		}
		else if ( !label.equals( other.label ) )
			return false;
		if ( name == null )
		{
			if ( other.name != null )
				return false;
		}
		else if ( !name.equals( other.name ) )
			return false;
		if ( precision == null )
		{
			if ( other.precision != null )
				return false;
		}
		else if ( !precision.equals( other.precision ) )
			return false;
		if ( scale == null )
		{
			if ( other.scale != null )
				return false;
		}
		else if ( !scale.equals( other.scale ) )
			return false;
		if ( sourceKPIName == null )
		{
			if ( other.sourceKPIName != null )
				return false;
		}
		else if ( !sourceKPIName.equals( other.sourceKPIName ) )
			return false;
		if ( table == null )
		{
			if ( other.table != null )
				return false;
		}
		else if ( !table.equals( other.table ) )
			return false;
		if ( techPack != other.techPack )
			return false;
		// Compares the techs element by element rather than by array identity.
		if ( !Arrays.equals( techs, other.techs ) )
			return false;
		if ( type == null )
		{
			if ( other.type != null )
				return false;
		}
		else if ( !type.equals( other.type ) )
			return false;
		if ( uuid == null )
		{
			if ( other.uuid != null )
				return false;
		}
		else if ( !uuid.equals( other.uuid ) )
			return false;
		if ( vendor == null )
		{
			if ( other.vendor != null )
				return false;
		}
		else if ( !vendor.equals( other.vendor ) )
			return false;
		return true;
	}

	/**
	 * Hashes the name alone, which equals compares as it is, so equal fields hash equally.
	 */
	public int hashCode()
	{
		return ( name == null ) ? 0 : name.hashCode();
	}
}
