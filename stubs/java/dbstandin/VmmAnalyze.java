/*
 * Part of the Oracle database stand-in: the product's PL/SQL package vmm_analyze. Oracle
 * gathers optimizer statistics for the schema; H2's ANALYZE does the same for its tables.
 */
package dbstandin;

import java.sql.SQLException;

public class VmmAnalyze {

    /** analyze_schema_objects: statistics for every table of the schema. */
    public static void analyze_schema_objects(Call c) throws SQLException {
        PkgSupport.update(c.conn, "ANALYZE");
    }
}
