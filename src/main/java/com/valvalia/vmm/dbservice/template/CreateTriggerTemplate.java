/*
 * Base for templates that emit a CREATE OR REPLACE TRIGGER statement firing before each row insert
 * or update; subclasses supply expand.
 */
package com.valvalia.vmm.dbservice.template;

import com.valvalia.vmm.dbservice.exception.DBServiceException;

import java.text.MessageFormat;

public abstract class CreateTriggerTemplate implements Template
{
	/**
	 * Slots follow the Properties getters: {0} trigger name, {1} table, {2} the PL/SQL body
	 * appended after FOR EACH ROW.
	 */
	final protected MessageFormat triggerFormat = new MessageFormat(
	"CREATE OR REPLACE TRIGGER {0}\n"
	+ "BEFORE INSERT OR UPDATE ON {1}\n"
	+ "FOR EACH ROW\n"
	+ "{2}");

	public CreateTriggerTemplate()
	{        
	}

	/**
	 * @see Template#expand()
	 */
	public abstract String expand() throws DBServiceException;



	/**
	 * The parameters used by this template.
	 */
	public interface Properties
	{
		public String getTriggerName();
		public String getTableName();
		public String getPLSQL();
	}
}
