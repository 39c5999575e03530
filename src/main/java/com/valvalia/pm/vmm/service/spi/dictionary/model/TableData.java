/*
 * Abstract holder of the common description of a table on top of the entity data it extends: name,
 * file type, managed object class, primary key name, datatype and length, tablespace, activation
 * scenario and tech pack. Subclasses supply getFrequency and isTimeSeries; everything else is
 * plain get and set.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.valvalia.pm.vmm.service.spi.network.transfer.ExtendEntityData;
import com.valvalia.pm.vmm.service.summary.TableDefinition;

public abstract class TableData extends ExtendEntityData implements TableDefinition{
	
	private String name = null;
	private String fileType = null;
	private String moClass = null;
	private String pkey_name = null;
	private String pkey_datatype = null;
	private String tablespace = null;
	
	/**
	 * Defaults to 50; written by setPkey_length but read through getPrimaryKeyLength.
	 */
	private int pkey_length = 50;
	private String activateScenario = null;
	private int techPack = 0;
	
	public int getTechPack() {
		return techPack;
	}
	public void setTechPack(int techPack) {
		this.techPack = techPack;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setFileType(String type) {
		this.fileType = type;
	}
	/**
	 * Writes the same field as setMoClass, so either setter replaces the other's value.
	 */
	public void setManagedObjectClass(String mocName) {
		this.moClass = mocName;
	}
	public void setPrimaryKey(String priKey) {
		this.pkey_name = priKey;
	}
	
	public String getManagedObjectClass() {
		return this.moClass;
	}
	public String getPrimaryKey() {
		// Upper-cases on every read, so the stored name keeps its case and a primary key never set
		// makes this throw NullPointerException.
		return this.pkey_name.toUpperCase();
	}
	
	public String getFileType() {
		return fileType;
	}
	public String getName() {
		return name;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ ");
		// Prints the inherited entity data first; tablespace, datatype, length and scenario are
		// left out.
		buffer.append(super.toString());
		buffer.append(" (name, "+ name+") ");
		buffer.append("(file_type, "+fileType+") ");
		buffer.append("(mo_class, "+moClass+") ");
		buffer.append("(primary_key, "+pkey_name+") ");
		buffer.append(" ] ");
		return buffer.toString();
	}
	
	public abstract String getFrequency();
	public abstract boolean isTimeSeries(); 
	
	
	
	public String getMoClass() {
		return moClass;
	}

	public void setMoClass(String moClass) {
		this.moClass = moClass;
	}

	public String getPkey_datatype() {
		return pkey_datatype;
	}

	public void setPkey_datatype(String pkey_datatype) {
		this.pkey_datatype = pkey_datatype;
	}

	public int getPrimaryKeyLength() {
		return pkey_length;
	}

	public void setPkey_length(int pkey_length) {
		this.pkey_length = pkey_length;
	}
	public String getActivateScenario() {
		return activateScenario;
	}

	public void setActivateScenario(String activateScenario) {
		this.activateScenario = activateScenario;
	}
	public void setTablespace(String value) {
		tablespace = value;
	}

	public String getTablespace() {
		return tablespace;
	}
}
