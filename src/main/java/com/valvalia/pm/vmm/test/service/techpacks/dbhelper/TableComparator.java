package com.valvalia.pm.vmm.test.service.techpacks.dbhelper;

import com.watchmark.common.util.DbConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Compares data two db tables and prints out the differences.
 * 
 * Connects to the database via jdbc and loads all data from the required tables
 * into a hashmap. The key for the hash is made up of all the table keys.
 * 
 * Works out changes as follows. For each table being compared the program will
 * 
 * * rows in old_table that don't have a matching row in new_table. The rows are
 * marked as deleted.
 * 
 * * rows in new_table that don't have matching rows in old_table. The rows are
 * marked as inserted
 * 
 * * rows in old_table that have matched rows in new_table.
 * 		The rows are compared, and differences are printed out
 * 
 * * after all this any rows left in new_table are new rows which are printed out.
 * 
 * The program is run using java TableComparator host backup| compare
 * 
 * Before comparing run it with backup to back up the table details.
 */
public class TableComparator {
	/**
	 * The connection is shared by every query and is never closed by this class.
	 */
	Connection conn;

	/**
	 * Column labels of the last loaded query. compare() reads them, so they must match the rows
	 * passed to it.
	 */
	String[] colNames;
	
	public TableComparator(Connection conn) {
		super();
		this.conn = conn;
	}

	/**
	 * Get all the entities from the wmn_entity table, or from its backup.
	 * 
	 * @param table wmn_entity or wmn_entity_bak
	 * @return Returns the entity details in a hash. The key is the entity_id and the
	 *         value is the entity_name
	 */
	private HashMap<String, String> getEntities(String table){

		Statement stmt1 = null;
		ResultSet rSet1 = null;

		HashMap<String, String> entities = new HashMap<String, String>();
		
		// An error here is only printed, and the map may come back empty. Any entity_id key then
		// becomes "null".
		try {
			stmt1 = conn.createStatement();
			
			rSet1= stmt1.executeQuery("select entity_id , entity_name from " + table);
			
			while (rSet1.next()){
				entities.put(rSet1.getString(1), rSet1.getString(2));
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Both close calls share one try, so if the statement close throws, the result set is
			// not closed.
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (rSet1 != null) {
					rSet1.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return entities;
	}
	
	/**
	 * Copies the current db table to a backup.
	 * The backup is used as the base to compare changes to the table.
	 * @param tableName the table to be backed up. The backup has the name
	 * tablename_bak
	 */
	public void backupTable(String tableName){
		String query;
		// delete the existing one
		query = "drop table "+tableName+"_bak ";
		try {
			SQLHelper.executeQuery(conn, query);
		}catch (Exception e2){
			// the backup may not exist yet
		}

		// create a new backup
		query = "create table "+tableName+"_bak as (select * from "+tableName+")";
		try{
			SQLHelper.executeQuery(conn, query);
		}catch (Exception e2){
			System.err.println("Could not back up table "+ tableName + ": " + e2.getMessage());
			return;
		}
		
		System.out.println("Backed up table "+ tableName);
	}

	/**
	 * Backs up all the tables required 
	 */
	public void backupTables(){

		backupTable("wmd_dict_field");

		backupTable("wmn_context");

		backupTable("wmd_technology");

		backupTable("wm_vendor");

		backupTable("wm_subsystem");

		backupTable("wm_qualifier");
		
		backupTable("wmn_entity_context");

		backupTable("wmn_entity");
		
		backupTable("vmm_catalog");
		
		backupTable("vmm_tp_field_mapping");
		
		backupTable("vmm_tp_entity_mapping");
		
		backupTable("vmm_tp_dependency");
		
	}
	

	/*
	 * Compares the fields in the data dictionary
	 */
	public String compareFields(){
		String query1 = "select  * from wmd_dict_field order by entity_id, field_name ";

		// load the fields as they are now
		HashMap<String, ArrayList<String>> data = loadDataIntoHash(query1, new String[]{"entity_id","field_name"});

		// load the old fields 
		String query2 = "select  * from wmd_dict_field_bak order by entity_id, field_name ";
		HashMap<String, ArrayList<String>> data2 = loadDataIntoHash(query2, new String[]{"entity_id","field_name"});
		
		// compare the data
		String diff = compare(data2, data, new String[]{"FIELD_ID"});
		if (diff.length() == 0){
			diff = "\tNo changes to fields\n";
		}	else{
			diff = "\tChanges to fields \n"+diff;
		}

		return diff;
	}

	/*
	 * compare entities
	 */
	public String compareEntities(){
		String query1 = "select  * from wmn_entity order by entity_name";
		HashMap<String, ArrayList<String>> data = loadDataIntoHash(query1, new String[]{"entity_name"});

		String query2 = "select  * from wmn_entity_bak order by entity_name";
		HashMap<String, ArrayList<String>> data2 = loadDataIntoHash(query2, new String[]{"entity_name"});
		// The key is entity_name alone, so a changed entity name shows as one deleted row and one
		// new row.
		String diff = compare(data2, data, new String[0]);
		if (diff.length() == 0){
			return "\tNo changes to entities\n";
		}

		return "\tChanges to entities \n"+diff;
		
	}

	
	/*
	 * compare the catalog of components
	 */
	public String compareVMmCatalog(){
		String query1 = "select  * from vmm_catalog ";
		HashMap<String, ArrayList<String>> data = loadDataIntoHash(query1, 
				new String[]{  "tpmname","valvalia_release"});

		String query2 = "select  * from vmm_catalog_bak";
		HashMap<String, ArrayList<String>> data2 = loadDataIntoHash(query2, 
				new String[]{ "tpmname","valvalia_release"});

		// compare the data
		String diff = compare(data2, data, new String[0]);
		if (diff.length() == 0){
			diff = "\tNo changes to vmmcatalog\n";
		}	else{
			diff = "\tChanges to vmmcatalog \n"+diff;
		}

		return diff;
		
	}

	
	
	/*
	 * Compares the component dependencies
	 */
	public String copmareVMMDep(){
		// Dependencies are keyed by the names of both packages, not by tp_id, so both sides can be
		// matched by name. Only rows with uninstalled_flag 'N' are included.
		String query1 = "select  vmm_catalog.tpmname , ine.tpmname as dep_tpmname , DEP_TP_RELEASE from " + 
						"(  " + 
						"select tpmname , DEP_TP_ID, DEP_TP_RELEASE from vmm_catalog , vmm_tp_dependency where vmm_catalog.tp_id = vmm_tp_dependency.tp_id " + 
						" and uninstalled_flag = 'N' " + 
						") ine , vmm_catalog where vmm_catalog.tp_id = ine.dep_tp_id" ;

		HashMap<String, ArrayList<String>> data = loadDataIntoHash(query1, 
				new String[]{  "tpmname","dep_tpmname"});

		String query2 = "select  vmm_catalog_bak.tpmname , ine.tpmname as dep_tpmname , DEP_TP_RELEASE from " + 
				"(  " + 
				"select tpmname , DEP_TP_ID, DEP_TP_RELEASE from vmm_catalog_bak , vmm_tp_dependency_bak where vmm_catalog_bak.tp_id = vmm_tp_dependency_bak.tp_id " + 
				" and uninstalled_flag = 'N' " + 
				") ine , vmm_catalog_bak where vmm_catalog_bak.tp_id = ine.dep_tp_id";
		HashMap<String, ArrayList<String>> data2 = loadDataIntoHash(query2, 
				new String[]{ "tpmname","dep_tpmname"});

		// compare the data
		String diff = compare(data2, data, new String[0]);
		if (diff.length() == 0){
			diff = "\tNo changes to vmm_tp_dependency\n";
		}	else{
			diff = "\tChanges to vmm_tp_dependency \n"+diff;
		}

		return diff;
		
	}
	
	
	/*
	 * Compares the entity links.
	 */
	public String compareEntityLinks(){
		// The (+) outer joins keep contexts that have no technology, vendor, subsystem or
		// qualifier. Those columns then load as "null".
		String query1 = "select context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, entity_name parent_entity from " +
						"( " + 
						"SELECT context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, parent_entity_id FROM wmn_context , wmd_technology, wm_vendor, wm_subsystem, wm_qualifier, wmn_entity " + 
						", wmn_entity_context where wm_subsystem.subsys_id  (+)= wmn_context.subsys_id and wmd_technology.tech_id (+)= wmn_context.tech_id and wm_vendor.vendor_id (+)= wmn_context.vendor_id and wm_qualifier.qual_id (+)= wmn_context.qual_id and " + 
						"wmn_entity.entity_id = wmn_entity_context.entity_id and " + 
						" wmn_entity_context.entity_id = wmn_entity.entity_id and wmn_context.context_id = wmn_entity_context.context_id " + 
						")a , wmn_entity where wmn_entity.entity_id = a.parent_entity_id order by context_name"; 
		HashMap<String, ArrayList<String>> data = loadDataIntoHash(query1, 
				new String[]{  "context_name","parent_entity"});

		String query2 = "select context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, entity_name parent_entity from " +
				"( " + 
				"SELECT context_name, TECH_NAME, VENDOR_NAME, SUBSYS_NAME , QUAL_NAME, parent_entity_id FROM wmn_context_bak , wmd_technology_bak, wm_vendor_bak, wm_subsystem_bak, wm_qualifier_bak, wmn_entity_bak " + 
				", wmn_entity_context_bak where wm_subsystem_bak.subsys_id  (+)= wmn_context_bak.subsys_id and wmd_technology_bak.tech_id (+)= wmn_context_bak.tech_id and wm_vendor_bak.vendor_id (+)= wmn_context_bak.vendor_id and wm_qualifier_bak.qual_id (+)= wmn_context_bak.qual_id and " + 
				"wmn_entity_bak.entity_id = wmn_entity_context_bak.entity_id and " + 
				" wmn_entity_context_bak.entity_id = wmn_entity_bak.entity_id and wmn_context_bak.context_id = wmn_entity_context_bak.context_id " + 
				")a , wmn_entity_bak where wmn_entity_bak.entity_id = a.parent_entity_id order by context_name";
		HashMap<String, ArrayList<String>> data2 = loadDataIntoHash(query2, 
				new String[]{ "context_name","parent_entity"});

		// compare the data
		String diff = compare(data2, data, new String[0]);
		if (diff.length() == 0){
			diff = "\tNo changes to Entity links \n";
		}	else{
			diff = "\tChanges to Entity links \n"+diff;
		}

		return diff;
	}
	
	/**
	 * compares the data in the 2 hashes. 
	 * 
	 * The differences need to be described in words so that a person can figure 
	 * out what has changed.  
	 * For example 
	 * 
	 * Deleted rows
	 * wmo_pmupdateinfo_0_0_0_Oracle, Firsthand, Default, Default
	 * 
	 * New Rows
	 * wmo_ebscall_1_9_0_SonusNSG, Firsthand, Default, Default
	 * 
	 * Changes
	 * wmo_resourceusage_1_9_0_SonusNSG, AGGREGATION_GROUP,  wmd_dict_field.class_name(_mngnt)[ <> ]
	 * 
	 * @param oldRows the rows as they were before. Not changed.
	 * @param newRows the rows as they are now. Matched rows are removed from it.
	 * @param ignoreCols columns whose differences are not reported
	 * @return the description of the differences, empty if there are none
	 */
	public String compare(HashMap<String, ArrayList<String>> oldRows, HashMap<String, ArrayList<String>> newRows,
			String[] ignoreCols){
		StringBuffer buf = new StringBuffer();
		
		Iterator<Map.Entry<String, ArrayList<String>>> it = oldRows.entrySet().iterator();
		
		while (it.hasNext() ){
			Map.Entry<String, ArrayList<String>> next = it.next();
			String key = next.getKey();
			ArrayList<String> data = next.getValue();
			
			// Matched keys are removed from newRows, so whatever is left after this loop is
			// treated as inserted. The caller's map is changed by this call.
			ArrayList<String> otherData = newRows.remove(key);
			if (otherData == null){
				buf.append("\t\tDeleted row "+key+"\n");
			}else{
				boolean diffFound = false;
				for (int x = 0; x < data.size(); x++){
					String oldData = data.get(x);
					// This assumes the new row has at least as many columns as the old one. Extra
					// columns in the new row are never compared.
					String newData = otherData.get(x);
					if (! oldData.equals(newData)){
						boolean ignore = false;
						for (int ig = 0; ig < ignoreCols.length; ig++){
							// colNames holds the labels from the most recent loadDataIntoHash
							// call, which in every caller is the backup query. Both queries must
							// return their columns in the same order, or values get reported under
							// the wrong names.
							if (colNames[x].equalsIgnoreCase(ignoreCols[ig])){
								ignore = true;
							}
						}
						if (!ignore){
							if (!diffFound){
								buf.append("\t\t "+key);
							}
							diffFound = true;
							buf.append( " "+colNames[x]+"["+oldData+" <> "+newData+"]");
						}
					}
				}
				if (diffFound){
					buf.append("\n");
				}
			}
		}

		// any new rows are new entries.
		Iterator<String> it2 = newRows.keySet().iterator();
		while (it2.hasNext()){
			buf.append("\t\tNew row "+ it2.next()+"\n");
		}
		
		return buf.toString();
	}
	
	
	/**
	 * loads the data from the sql into the hash.
	 * 
	 * The key is made up of 1 or more columns in the table. Each row is indexed
	 * by the _ delimited column values.
	 * The only exception is that any entity_id's are replaced with the entity_name
	 * 
	 * The data arrayList contains all the columns that were in the query.
	 * To keep things simple the colNames field contains the column names.
	 * The sizes of all the arrays are the same since they come from the same query.
	 * 
	 * @param query the query used to load the data.
	 * @param keys the columns used to build the key. 
	 * @return hash of table rows
	 */
	public HashMap<String, ArrayList<String>> loadDataIntoHash(String query, String[] keys){
		// The entity lookup is queried again on every load, from wmn_entity_bak when the query
		// reads the backup tables.
		HashMap<String, String> entities  = getEntities(query.contains("_bak") ? "wmn_entity_bak" : "wmn_entity");
		
		// The result is a HashMap, so the ORDER BY in the callers' queries does not set the order
		// of the report lines.
		HashMap<String, ArrayList<String>> allData = new HashMap<String, ArrayList<String>> ();

		Statement stmt1 = null;
		ResultSet rSet1 = null;

		try {
			stmt1 = conn.createStatement();
			
			rSet1= stmt1.executeQuery(query);
			
			ResultSetMetaData mData = rSet1.getMetaData();
			
			int colCount = mData.getColumnCount();
			
			// This overwrites the shared column names on every load. compare() must run after both
			// loads, and the second load sets the names it uses.
			colNames = new String[colCount];
			for (int col = 1; col <= colCount; col++){
				String name = mData.getColumnLabel(col);
				colNames[col-1] = name;
			}

			while (rSet1.next()){
				// make up the key
				String key = "";
				for (int k = 0; k < keys.length; k++){
					if (keys[k].equalsIgnoreCase ("entity_id")){
						// An entity_id key is replaced by its name, so rows keep matching when ids
						// are renumbered but names stay the same. An id with no entity row
						// puts "null" into the key.
						key += "_"+entities.get(rSet1.getString(keys[k]));
					}else
						key += "_"+rSet1.getString(keys[k]);
				}
				// store the data
				ArrayList<String> data = new ArrayList<String>();
				
				for (int col = 1; col <= colCount; col++){
					Object o = rSet1.getObject(col);
					String val = "";
					// SQL NULL is stored as the text "null" so that equals() can compare every
					// cell. A NULL and a real value "null" therefore look the same.
					if (rSet1.wasNull()){
						val = "null";
					}	else val = o.toString();
					data.add(val);
				}
				// This drops the leading "_". For example, keys entity_id=7 (name "cpu") and
				// field_name "load" give "_cpu_load", stored as "cpu_load". If two rows build the
				// same key, the later one replaces the earlier one, and only one of them is
				// compared.
				allData.put(key.substring(1), data);
			}
			
		} catch (Exception e) {
			// a partial map would report every row as new or deleted
			throw new RuntimeException("Could not load " + query, e);
		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (rSet1 != null) {
					rSet1.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return allData;
	}
	/**
	 * main method for calling TableComparator
	 * 
	 * The program is run using java TableComparator host backup| compare
	 * 
	 * Before comparing run it with backup to back up the table details.
	 * 
	 * @param args the database host and the mode, backup or compare
	 */
	public static void main(String[] args) {
		// get the arguments and connect to the database
		boolean ok = false;
		if( args.length  ==2){
			// The mode word is compared with equals, so it is case sensitive.
			if (args[1].equals("backup") || args[1].equals("compare")  ){
				ok = true;
			}
		}
		if (!ok){
			System.out.println("Usage  host backup|compare");
			return;
		}
		
		Connection connection = null;
		String url  = "jdbc:oracle:thin:virtuo/<password>@"+args[0] + ":1521:vtdb";

		if (url.startsWith("jdbc:")){
			try {
				// If the connection fails, the stack trace is printed and the run ends.
				connection = DbConnectionUtil.getConnection(url, null,null,true);
			} catch (SQLException e) {

				e.printStackTrace();
				return;

			}
		}	
		TableComparator comp = new TableComparator(connection);
		if (args[1].equals("backup")){
			comp.backupTables();
		}else{
			// compare the tables
			String diffFields = comp.compareFields();
			String diffEntities = comp.compareEntities();
			String diffLinks = comp.compareEntityLinks();
			String diffCatalog = comp.compareVMmCatalog();

			String diffVMMDep = comp.copmareVMMDep();
			
			System.out.println(diffFields);
			System.out.println(diffEntities);
			System.out.println(diffLinks);
			System.out.println(diffCatalog);
			System.out.println(diffVMMDep);
		}
	}
}
