package com.valvalia.vmm.dbservice.impl;

import com.valvalia.vmm.dbservice.JdbcTemplate;

import java.sql.Connection;

/**
 * Hands out JdbcTemplate instances. Every call makes a new template bound to the given connection.
 */
public class JdbcTemplateFactory {

    public static JdbcTemplate createTemplate(Connection connection) {

        // A new template on every call, so templates on different connections never share an
        // instance.
        DefaultJdbcTemplateImpl template = new DefaultJdbcTemplateImpl();
        template.setConnection(connection);
        return template;
    }
}
