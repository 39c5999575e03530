/*
 * Renders a CREATE TABLE statement from a MessageFormat pattern, either the default or one passed
 * to the constructor. setParameters supplies the Properties that expand reads, and the entries of
 * the relational properties list are joined into one block placed between the parentheses.
 */
package com.valvalia.vmm.dbservice.template;

import com.valvalia.util.Joiner;

import java.text.MessageFormat;
import java.util.List;

/**
 * Creates a table according to the parameters. The user owning the table
 * is the current user.
 */
public final class CreateTableTemplate implements Template
{

    /**
     * Joins all the column definitions together.
     */
    private Joiner joiner = new Joiner("\t", ",\n", null);

    private final MessageFormat format;

    protected Properties properties;

    public CreateTableTemplate()
    {
        this(null);
    }

    /**
     * A custom pattern receives the same four arguments: {0} table name, {1} joined list, {2}
     * tablespace, {3} partitioning clause.
     */
    public CreateTableTemplate(String format)
    {
        if (format == null)
            format = "create table {0}\n(\n{1}\n)\ntablespace {2} {3}";

        this.format = new MessageFormat(format);
    }

    public void setParameters(Properties properties)
    {
        this.properties = properties;
    }

    public String expand()
    {
        // MessageFormat writes a null argument, such as an absent partitioning clause, as the text
        // null.
        Object[] parameters = {
                properties.getTableName(),
                this.joiner.join(this.properties.getRelationalProperties()),
                properties.getTablespace(), properties.getTablePartitioningClause() };

        return (this.format.format(parameters));
    }

    public interface Properties
    {

        public String getTableName();

        public List getRelationalProperties();

        public String getTablespace();

        public String getTablePartitioningClause();
    }
}
