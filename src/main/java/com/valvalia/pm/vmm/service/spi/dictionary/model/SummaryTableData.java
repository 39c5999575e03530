/*
 * Holds the definition of one summary table and derives its name from a source (traffic) table.
 * setSource and setTrafficTable check the source suffix, store the source, and then build the
 * summary name from the source's base name plus the group short name of the rate in summaryType,
 * so setSummaryType must be called first. Static helpers read or strip table suffixes and build
 * names for callers without an instance. A table with no source counts as user-defined, and
 * setName can replace the derived name directly.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.summary.SummaryDefinition;
import com.valvalia.pm.vmm.service.summary.TableDefinition;
import com.valvalia.pm.vmm.service.summary.exceptions.VMMInvalidSourceTableException;
import com.watchmark.common.expressions.kpi.Frequency;
import com.watchmark.common.expressions.kpi.Rate;

import java.util.ArrayList;
import java.util.List;

public class SummaryTableData implements SummaryDefinition, TableDefinition {
	
	private static CTLogger logger = LoggingManager.getLogger(SummaryTableData.class);
	
	public static final String RAW_TABLE_NAME_SUFFIX = "_TAB";
	public static final String ALLOWED_RAW_SUFFIXES = "_TAB,_DSM,_HSM,_RSM"; //summaries can be created from these formats
	public static final String INVALID_RAW_SUFFIXES = "_WSM,_MSM";
	
	private int techPack = 0;
	private String trafficTable = null;
	private String name;
	
	/**
	 * Rate of the summary; validateTargetTable refuses to derive a name while this is null, and
	 * toString prints the trunc code only once it is set.
	 */
	private Rate summaryType = null;
	private String classifier = null;
	private String tablespace = null;
	private String entity = null;
	
	public void setEntity(String name) {
		entity = name;	
	}
	public String getEntity() {
		return entity;
	}

	private String primaryKey = null;
	public void setPrimaryKey(String pK) {
		primaryKey = pK;
	}
	public String getPrimaryKey() {
		return primaryKey;
		}
	private int primaryKeyLength = 50;
	
	public void setPrimaryKeyLength(int pKL) {
		primaryKeyLength = pKL;
		}
	public int getPrimaryKeyLength() {
		return primaryKeyLength;
	}
	
	public String getSource() {
		return getTrafficTable();
	}
	public void setSource(String name) throws VMMException {
		setTrafficTable(name);
	}
	
	
	public String getTrafficTable() {
		return trafficTable;
	}
	/**
	 * Returns the name unchanged in every case it accepts: null or fewer than five characters
	 * throws NullPointerException, and a last four characters, upper-cased, of _WSM or _MSM throws
	 * VMMInvalidSourceTableException. For example "cell_hsm" and "CELLSTATS" (suffix "TATS", in
	 * neither list) come back as given, while "cell_msm" is rejected.
	 */
	private String validateSourceTable(String srcTable) throws VMMInvalidSourceTableException {
		
		if(srcTable== null) {
			throw new NullPointerException("SummaryTableData#validateSourceTable: the specified trafficTable is null");
		}

		if (srcTable.length() < 5) {
			throw new NullPointerException("SummaryTableData#validateSourceTable: the specified trafficTable '"+srcTable+"'  must be at least 5 characters long");
		}
		
		String upperName = srcTable.toUpperCase();
		String suffix = upperName.substring(upperName.length()-4);
		if (ALLOWED_RAW_SUFFIXES.indexOf(suffix) == -1 && INVALID_RAW_SUFFIXES.indexOf(suffix) == -1) { //if source is not allowed raw file and not a summary file (with summary suffixes, i.e. WSM, MSM,..)
			return srcTable;
		}
		
		if (INVALID_RAW_SUFFIXES.indexOf(suffix) != -1) {
			throw new VMMInvalidSourceTableException(getClass()+"#validateSourceTable: the specified source table "+srcTable+ " has an invalid suffix");
		}
		
		if (ALLOWED_RAW_SUFFIXES.indexOf(suffix) == -1) {
			srcTable = new StringBuffer(srcTable).append(RAW_TABLE_NAME_SUFFIX).toString();
		}
		
		return srcTable;
	}
	
	/**
	 * Drops the last four characters when they, upper-cased, match an allowed or invalid suffix,
	 * so "CELL_DSM" gives "CELL" and "CELLSTATS" comes back whole; the name must be non-null and
	 * at least four characters long.
	 */
	public static String extractBaseName(String srcTable) {
		String name = srcTable;
		String suffix = srcTable.toUpperCase().substring(srcTable.length()-4);
		if (ALLOWED_RAW_SUFFIXES.indexOf(suffix) != -1 || INVALID_RAW_SUFFIXES.indexOf(suffix) != -1) {
			name = srcTable.substring(0, srcTable.length()-4);
		}
		return name;
	}
	
	/**
	 * Takes the last three characters, upper-cased, and returns them only if Rate supports them as
	 * a group, otherwise throws RuntimeException.
	 */
	public static String extractGroup(String summaryTable) {
		String suffix = summaryTable.toUpperCase().substring(summaryTable.length()-3);
		if (Rate.isGroupSupported(suffix)) {
			return suffix;
		}
		//else throw exception
		throw new RuntimeException("Suffix for table "+summaryTable+" is not supported: "+suffix);
	}

	
	/**
	 * Throws VMMException while summaryType is unset, leaving the current name untouched.
	 */
	private String validateTargetTable(String srcTable) throws VMMException {
		if (summaryType == null) {
			throw new VMMException(getClass()+"#setTableNameFromSource: please set the frequency before setting the table name in this summary: "+this);
		}
		
		return buildSummaryName(srcTable, summaryType.getName());
	}
	
	// format: <base name without suffix>_<short group name of the rate>, upper case
	public static String buildSummaryName (String srcTableName, String rate) throws IllegalArgumentException {
		
		if (srcTableName == null || srcTableName.length() == 0) {
			throw new IllegalArgumentException("SummaryTableData#buildSummaryName: the specified source cannot be null or empty");
		}
		if (srcTableName == null || srcTableName.length() == 0) {
			throw new IllegalArgumentException("SummaryTableData#buildSummaryName: the specified rate cannot be null or empty");
		}
		// Example: "cell_tab" gives base "cell", then "cell_" plus the short group name Rate
		// returns for the rate, all upper-cased; a source with no known suffix keeps its full name
		// as base.
		String base = extractBaseName(srcTableName);
		String truncStr = Rate.toGroupShortNameForSummary(rate);
		String r = new StringBuffer(base.length()+4).append(base).append("_").append(truncStr).toString();
		return r.toUpperCase();
	}
	
	public void setTrafficTable(String srcTableName) throws VMMException {
		// The source is stored before the name is derived, so if no summary type is set,
		// trafficTable already holds the new value when the exception leaves name unchanged.
		trafficTable = this.validateSourceTable(srcTableName);
 		setNameFromSource(trafficTable);
	}
	public void setNameFromSource(String srcTableName) throws VMMException {
		// Validates the source again, so it can rename from another source without changing
		// trafficTable.
		name = this.validateTargetTable(validateSourceTable(srcTableName));
	}

	
	public String getTableName() {
		return name;
	}
	public void setName(String name) throws VMMException {
		if(name == null || name.length() == 0) {
			throw new VMMException(this.getClass()+"#setName: the specified name '"+name+" 'cannot be null or empty.");
		}
		this.name = name;
	}
 	
	public String getName() {
		return getTableName();
	}
	/**
	 * This method doesnt really get the "Frequency" as the name would appear, but returns the summaryType.
	 */
	public Frequency getFrequency() {
		return summaryType;
	}

	public Rate getSummaryType() {
		return summaryType;
	}

	public void setSummaryType(String st) throws VMMException {
		// Assignment comes before the check, so an unknown rate name clears any earlier summary
		// type and then throws IllegalArgumentException.
		summaryType = Rate.getRate(st);
		if (summaryType == null) {
			throw new IllegalArgumentException("Invalid summaryType specified:"+st);
		}
	}

	public String getClassifier() {
		return classifier;
	}

	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ ");
		buffer.append("(traffic_table, "+trafficTable+") ");
		buffer.append("(table space, "+tablespace+") ");
		buffer.append("(table_name, "+getTableName()+") ");
		buffer.append("(summary_type, "+summaryType+") ");
		buffer.append("(classifier, "+classifier+") ");
		buffer.append("(techpack, "+techPack+") ");
		buffer.append("(entity, "+entity+") ");
		if (summaryType != null) {
			buffer.append("(trunccode, "+summaryType.getTruncCode()+") ");
		} else {
			buffer.append("(trunccode not set!!)");
		}
		
		buffer.append(" ] ");
		return buffer.toString();
	}

	public static String getDefaultSummaryName(String tabName, Rate summaryType) {
		if (tabName == null) {
			throw new IllegalArgumentException("tabName is null");
		}
		if (summaryType == null) {
			throw new IllegalArgumentException("rate is null");
		}
		// Builds "_" plus the rate's summary group and passes it with the table name to
		// TrafficTableData.replaceSuffix.
		String suffix = "_"+SummaryPegData.getSummaryGroup(summaryType);
		return TrafficTableData.replaceSuffix(tabName, suffix);
	}

	public String getTablespace() {
		return tablespace;
	}

	public void setTablespace(String tablespace) throws NullPointerException {
		if (tablespace == null || tablespace.length() == 0) {
			throw new NullPointerException(this.getClass()+"#setTablespace: the specified tablespace is not valid: "+tablespace);
		}
		
		this.tablespace = tablespace.toUpperCase();
	}

	public int getTechPack() {
		return techPack;
	}
	public void setTechPack(int techPack) {
		this.techPack = techPack;
	}
	public boolean isFromRawSource() {
		// Case-sensitive match of _TAB anywhere in the stored source, which keeps the caller's
		// casing, so "cell_tab" yields false.
		if (trafficTable != null && trafficTable.indexOf(RAW_TABLE_NAME_SUFFIX) != -1) {
			return true;
		}
		return false;
	}
	
	public boolean isUserDefined() {
		//if trafficTable == null, the summary was defined by the user
		if (getSource() != null) {
			return false;
		}
		return true;
	}
	
	/**Contains a list of secondary tables for this table - key information for linking.
	 */
	private List secondaryTableKeyData = new ArrayList();
	/**
	 * @return Secondary TableKeyData objects
	 */
	public List getSecondaryTableKeyData() {
		// Returns the live list, so changes by callers change this object; the setter swaps in the
		// given list itself.
		return secondaryTableKeyData;
	}
	/**
	 * Set the secondaryTableKeyData
	 * @param secondaryTableKeyData
	 */
	public void setSecondaryTableKeyData(List secondaryTableKeyData) {
		this.secondaryTableKeyData = secondaryTableKeyData;
	}
}
