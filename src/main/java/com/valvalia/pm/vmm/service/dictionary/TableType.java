/*
 * Fixed set of table kinds in the type-safe constant style: a private constructor gives each
 * constant a number from a static counter, so the nine constants get 1 to 9 in declaration order.
 * Static helpers map a table name or a Rate to a kind, and a name check detects busy hour tables.
 */
package com.valvalia.pm.vmm.service.dictionary;

import com.watchmark.common.expressions.kpi.Rate;

public class TableType {
	/**
	 * Declared before the constants, so its value 1 is in place when their initializers run; RAW
	 * gets 1 and UNKNOWN gets 9.
	 */
	private static int enumCount = 1;
	private int enumVal;
	private String name;
	
	private TableType(String typeName){
		this.name = typeName;
		this.enumVal = enumCount;
		enumCount++;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections compare by identity;
	 * since every instance is one of the constants, == gives the same answer.
	 */
	public boolean equals(TableType other){
		return this.enumVal == other.enumVal;
	}
	
	/**
	 * Try to figure out table type based on
	 * table name.
	 */
	public static TableType resolve(String tableName){
		// Case insensitive: "nc_cell" resolves to ENTITY, while "NC_CELL_DSM" or any name without
		// the NC_ prefix resolves to UNKNOWN.
		if(tableName.toUpperCase().startsWith("NC_") &&
		   !tableName.toUpperCase().endsWith("_DSM") &&
		   !tableName.toUpperCase().endsWith("_WSM") &&
		   !tableName.toUpperCase().endsWith("_MSM")){
			return ENTITY;
		}
		return UNKNOWN;
	}
	
	/**
	 * Resolves a TableType by the supplied Rate
	 * @return valid TableType or null
	 */
	public static TableType resolveTableType(Rate r){
		// Compared by identity; raw, hourly and any other rate return null.
		if(r == Rate.daily)
			return SUMMARY_DAILY;
		if(r == Rate.weekly)
			return SUMMARY_WEEKLY;
		if(r == Rate.monthly)
			return SUMMARY_MONTHLY;
		return null;
	}
	
	public static boolean isBusyHourTable(String tableName){
		// Any name ending in BH in any case matches, e.g. "cell_dbh".
		return tableName.toUpperCase().endsWith("BH");
	}
	
	public String toString(){
		return this.name;
	}
	
	public int toInt(){
		return this.enumVal;
	}
	
	public static final TableType RAW = new TableType("RAW");
	public static final TableType SUMMARY_DAILY = new TableType("SUMMARY_DAILY");
	public static final TableType SUMMARY_WEEKLY = new TableType("SUMMARY_WEEKLY");
	public static final TableType SUMMARY_MONTHLY = new TableType("SUMMARY_MONTHLY");
	public static final TableType ENTITY = new TableType("ENTITY");
	public static final TableType BUSY_HOUR_DAILY = new TableType("BUSY_HOUR_DAILY");
	public static final TableType BUSY_HOUR_WEEKLY = new TableType("BUSY_HOUR_WEEKLY");
	public static final TableType BUSY_HOUR_MONTHLY = new TableType("BUSY_HOUR_MONTHLY");
	public static final TableType UNKNOWN = new TableType("UNKNOWN");
}
