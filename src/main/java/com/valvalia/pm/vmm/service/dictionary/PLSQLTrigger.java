package com.valvalia.pm.vmm.service.dictionary;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.vmm.dbservice.object.Cols;
import com.valvalia.vmm.dbservice.object.Column;
import com.valvalia.vmm.dbservice.object.Relation;
import com.valvalia.vmm.dbservice.object.Trigger;

/**
 * Trigger that is emitted as DDL through a PLSQLTriggerTemplate. It holds the gating columns and
 * an entity name for the template to read.
 */
public class PLSQLTrigger extends Trigger
{
    /**
     * The columns gating the firing of the trigger
     */
    private Cols triggerCols = new Cols();

    private String entityName;

    public PLSQLTrigger(Relation relation, String name)
    {
        super(relation, name);
    }

    /**
     * Inner class, so the template reads this trigger's current triggerCols and entityName at the
     * moment it expands, not copies taken when the properties were built.
     */
    private class PLSQLTriggerProperties extends CreateTriggerProperties implements PLSQLTriggerTemplate.Properties
    {
        private PLSQLTriggerProperties()
        {
            super();
        }

        public Cols getTriggerColumns()
        {
            return triggerCols;
        }

        public String getEntityName()
        {
            return entityName;
        }
    }

    public String getDDL(PLSQLTriggerTemplate template) throws VMMException
    {
        // The parameters must be set before expand(), because expand() builds the DDL from them.
        template.setParameters(new PLSQLTriggerProperties());
        return template.expand();
    }

    /**
     * Without a template there is no DDL to produce, so this overload always returns null.
     */
    public String getDDL()
    {
        return null;
    }

    /**
     * @return Returns the triggerCols.
     */
    public Cols getTriggerCols()
    {
        return triggerCols;
    }

    /**
     * @param column The column to add to the triggerCols.
     */
    public void addTrigger(Column column)
    {
        // Appends to the current Cols. If setTriggerCols replaced it, the column goes into the
        // replacement.
        triggerCols.addColumn(column);
    }

    /**
     * @param triggerCols The triggerCols to set.
     */
    public void setTriggerCols(Cols triggerCols)
    {
        this.triggerCols = triggerCols;
    }

    /**
     * @return Returns the entityName.
     */
    public String getEntityName()
    {
        return entityName;
    }

    /**
     * @param entityName The entityName to set.
     */
    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }
}
