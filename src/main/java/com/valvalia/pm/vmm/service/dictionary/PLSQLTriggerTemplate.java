package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.vmm.dbservice.exception.DBServiceException;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.Cols;
import com.valvalia.vmm.dbservice.object.OracleID;
import com.valvalia.vmm.dbservice.object.Sequence;
import com.valvalia.vmm.dbservice.template.CreateTriggerTemplate;

import java.util.Iterator;

/**
 * Expands into the BEFORE INSERT OR UPDATE trigger of an entity table, which fills the standard
 * columns a loader leaves empty. Each trigger column gets one block that runs only while the
 * column is NULL:
 * <ul>
 * <li>INSTANCE_ID takes the next value of the table's sequence (table name + "_SEQ");</li>
 * <li>VENDOR_ID takes the vendor of the entity;</li>
 * <li>TECH_ID takes the technology of the entity's context.</li>
 * </ul>
 * The entity lookups need the entity name. Parameters must be set before expand().
 */
public class PLSQLTriggerTemplate extends CreateTriggerTemplate
{
    public static final String INSTANCE_ID = "INSTANCE_ID";
    public static final String VENDOR_ID = "VENDOR_ID";
    public static final String TECH_ID = "TECH_ID";

    private Properties properties = null;

    public void setParameters(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * Returns null, meaning nothing to create, when there are no trigger columns.
     *
     * @throws DBServiceException for a trigger column the template cannot fill
     */
    public String expand() throws DBServiceException
    {
        Cols columns = properties.getTriggerColumns();
        if (columns.size() == 0)
        {
            // Callers take null as nothing to create, so no empty trigger is made.
            return null;
        }

        StringBuffer plsql = new StringBuffer("BEGIN\n");
        for (Iterator iter = columns.iterator(); iter.hasNext();)
        {
            String column = ((Column) iter.next()).getID().getName();
            // The IS NULL guard keeps any value the inserting or updating statement supplied.
            plsql.append("\tIF :new.").append(column).append(" IS NULL THEN\n\t\t");
            plsql.append(getAssignment(column));
            plsql.append("\n\tEND IF;\n");
        }
        plsql.append("END;");

        // The format arguments are the trigger name, the table name and the body, in that order.
        return triggerFormat.format(new Object[] { properties.getTriggerName(), properties.getTableName(), plsql.toString() });
    }

    private String getAssignment(String column) throws DBServiceException
    {
        if (INSTANCE_ID.equals(column))
        {
            // The sequence is the table name plus Sequence.SUFFIX, as OracleID renders it.
            String sequence = new OracleID(properties.getTableName() + Sequence.SUFFIX).getName();
            return "SELECT " + sequence + ".NEXTVAL INTO :new." + column + " FROM dual;";
        }
        if (VENDOR_ID.equals(column))
        {
            // MIN makes the SELECT INTO return exactly one row: NULL when no entity matches, the
            // lowest id when several do, so neither NO_DATA_FOUND nor TOO_MANY_ROWS is raised.
            return "SELECT MIN(vendor_id) INTO :new." + column + " FROM wmn_entity WHERE UPPER(entity_name) = "
                    + getEntityLiteral() + ";";
        }
        if (TECH_ID.equals(column))
        {
            return "SELECT MIN(c.tech_id) INTO :new." + column + " FROM wmn_entity e, wmn_entity_context ec, wmn_context c"
                    + " WHERE UPPER(e.entity_name) = " + getEntityLiteral()
                    + " AND ec.entity_id = e.entity_id AND c.context_id = ec.context_id;";
        }
        // An unknown column fails the expansion rather than leaving a block without an assignment.
        throw new DBServiceException(getClass() + "#expand: no value known for trigger column " + column
                + " of table " + properties.getTableName());
    }

    /**
     * The entity name as an upper-case SQL literal with its quotes doubled.
     */
    private String getEntityLiteral()
    {
        // Example: entity a'b gives 'A''B'. Together with UPPER on the column side, the match
        // ignores case.
        return "'" + properties.getEntityName().toUpperCase().replace("'", "''") + "'";
    }

    /**
     * The parameters of the trigger: the columns gating it and the entity of the table.
     */
    public interface Properties extends CreateTriggerTemplate.Properties
    {
        public Cols getTriggerColumns();

        public String getEntityName();
    }
}
