/*
 * Builds a peg column definition from any KPIDefinition by copying its name, uuid, entity, type,
 * description, grouping, headers, vendor, colour, table and tech pack; cloneKPI copies a peg
 * through that same constructor, and generateCalcSource always throws.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.vmm.dbservice.object.DataType;

/**
 * Holds the Peg Definition parameters.
 */
public class PegData extends ColumnData
{
	
    public String getPegName() throws VMMException {
    	return this.name;
    }
	
	public String getFullName() {			
		// Returns the name with the "&" column prefix, so "calls" becomes "&calls", not the
		// parent's dotted vendor form.
		return this.getFullColumnName( this.name );
	}
    
    public String getDataSource(){    	
    	// A null data source reads as "Traffic".
    	return ( this.dataSource == null ) ? "Traffic" :  this.dataSource;   	
    }
    
	public PegData( KPIDefinition kpi, boolean useUUIDs )
	{
		this.setName( kpi.getName() );
		
		// The column is set from the uuid when useUUIDs is true, otherwise from the name.
		if (useUUIDs)
			setColumn( kpi.getUUID() );
		else
			setColumn( kpi.getName() );
		
		setUUID( kpi.getUUID() );		

		this.setEntity( kpi.getEntity() );
		
		this.setDataType( DataType.resolveDataType( kpi.getValueType().getCode() ) );
				
		this.setDescription( kpi.getDescription() );
		
		this.setAggregator( kpi.getAggregator() );		
		this.setDataSource( kpi.getDataSource() );				
		this.setGroup( kpi.getGroup() );
		
		this.setHeader( kpi.getHeader() );
		this.setHeader2( kpi.getHeader2() );
		this.setVendor( kpi.getVendor() );
		
		// The colour goes through a string because setColour parses it back with Integer.valueOf.
		this.setColour( Integer.toString(kpi.getColour()) );

		// set the table
		this.setTable(kpi.getTable());

		this.setTechPack(kpi.getTechPack());
	}
	
	public PegData () {
	}
	
	@Override
	public KPIDefinition cloneKPI()
	{
		// Passing true sets the copy's column from this peg's uuid rather than its name.
		return new PegData( this, true );
	}
	
	@Override
	public void generateCalcSource()
	{
		throw new RuntimeException( "Unsupported operation 'generateCalcSource' on a peg" );
	}
	

}
