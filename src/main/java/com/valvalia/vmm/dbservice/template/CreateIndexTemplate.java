/*
 * Renders a CREATE INDEX statement from a Properties object given through setProperties, using a
 * MessageFormat pattern built once per instance.
 */
package com.valvalia.vmm.dbservice.template;

import java.text.MessageFormat;

public class CreateIndexTemplate implements Template
{

    private Properties properties = null;

    private final MessageFormat format;

    public CreateIndexTemplate()
    {
        format = new MessageFormat(
                "create {0} index {1} on {2} ({3})");
    }

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    public String expand()
    {
        // A non-unique index leaves slot {0} empty, so index i on table t over columns a, b
        // renders as "create  index i on t (a, b)" with a double space.
        Object[] parameters = {
                properties.isUnique() ? "unique" : "",
                 properties.getIndexName(),
                 properties.getTableName(),
                 properties.getColumns() };

        return (format.format(parameters));
    }

    public interface Properties
    {

        public boolean isUnique();

        public String getIndexName();

        public String getTableName();

        public String getColumns();
    }
}
