package com.valvalia.vmm.dbservice.template;

import com.valvalia.vmm.dbservice.exception.DBServiceException;

/**
 * A DDL template: its parameters are set first, then expand() gives the statement text.
 */
public interface Template
{
    /**
     * The parameters must be set before this call.
     */
    public String expand() throws DBServiceException;
}
