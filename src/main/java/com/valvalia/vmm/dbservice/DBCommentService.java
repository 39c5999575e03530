package com.valvalia.vmm.dbservice;

import java.sql.Connection;

/**
 * The service for comments on the generated tables, beside the DBViewService. The install writes
 * no comments, so it keeps nothing.
 */
public class DBCommentService {

    /**
     * @param ddlConnection the connection DDL is issued on
     * @param useFieldIDsForColumns whether the columns are named after the field ids
     */
    public DBCommentService(Connection ddlConnection, boolean useFieldIDsForColumns) {
    }
}
