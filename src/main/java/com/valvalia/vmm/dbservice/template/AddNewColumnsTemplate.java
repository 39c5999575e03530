/*
 * Produces an ALTER TABLE statement that adds columns. setProperties must be called first; expand
 * then reads the table name and column list from that object and writes the joined list between
 * parentheses that sit on lines of their own.
 */
package com.valvalia.vmm.dbservice.template;

import com.valvalia.util.Joiner;

import java.util.List;

/**
 * Modifies a table by adding named columns.
 */
public class AddNewColumnsTemplate implements Template
{

    private final Joiner joiner = new Joiner("\t", ",\n", null);

    private Properties properties;

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    public String expand()
    {
        // expand throws NullPointerException if setProperties was never called.
        StringBuffer sql = new StringBuffer();
        sql.append("alter table ").append(properties.getTableName());
        sql.append(" add\n(\n");
        sql.append(this.joiner.join(properties.getNewColumns()));
        sql.append("\n)\n");
        return sql.toString();
    }

    public interface Properties
    {

        public String getTableName();

        public List getNewColumns();
    }

}
