package com.valvalia.pm.vmm.ui;

import com.comnitel.ant.CTTask;
import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Base for the Valvalia Modular Manager Tasks.  Contains methods for setting up
 * database connections.
 */
public abstract class DatabaseTask extends CTTask
{
	/** The dbconnection name of the WMCore database */
	protected String dbConnection = null;

	/** The Oracle data source set up from dbConnection config */
	private OracleDataSource  dataSource  = null;

	/** The list of database connections created by this task */
	private List              connections = new ArrayList();

	/**{@inheritDoc}*/
	@Override
    public void init() {
	}
    
    /**
     *See {@link DatabaseTask#dbConnection DatabaseTask#dbConnection} Set the name of the dbconnection configuration to retreive
     * the database configuration from.
     *
     * @param dbConnection the name of the dbconnection configuration
     */
	public void setDbConnection(String dbConnection)
	{
		this.dbConnection = dbConnection;
	}
    
    /**
     * Default empty method for setting the username.  This method can be overridden in implementations
     * to set the username that will be used when creating database connections.
     */
	public void setUsername(String username)
	{
	}

    /**
     * Default empty method for setting the password.  This method can be overridden in implementations
     * to set the password that will be used when creating database connections.
     */
	public void setPassword(String password)
	{
	}
    
    /**
     * Creates a database connection using the dbconnection configuration set on this task.  This
     * methods adds created connections to the connections list, which is used for cleanup when
     * the task is finished.
     *
     * @return the <code>Connection</code>
     */
	protected Connection getConnection()
	{
		Connection connection = null;
        try
        {
            // The data source is built once and reused, so later dbConnection changes have no
            // effect after the first call.
            setupDataSource();
            connection = dataSource.getConnection();
            // Every connection handed out is recorded so closeConnections can close it, including
            // ones callers close themselves.
            connections.add(connection);
            return connection;
        }
        catch (SQLException ex)
        {
            // Only the message text is kept; the SQLException itself is not attached as the cause.
            throw new BuildException("Unable to get a connection:" + ex.getMessage());
        }
	}

    /**
     * Closes all the connections created for this task.
     */
	protected void closeConnections()
	{
		// The list is not cleared, so a second call closes the same connections again.
		Iterator iter = connections.iterator();
		while (iter.hasNext())
		{
			Connection connection = (Connection) iter.next();
			try
			{
				// A failure on one connection is swallowed so the remaining connections still get
				// closed.
				connection.close();
			}
			catch (SQLException ex)
			{
			    // Ignore
			}
		}
	}

    /**
     * Sets up the Oracle data source using the dbconnection configuration set on this task.
     *
     * @throws SQLException if there is a problem creating the data source
     */
	private void setupDataSource() throws SQLException
	{
	    // If we've already set up the data source just return.
	    if (dataSource != null)
	        return;
	    
	    Properties props = null;
	    ConfigurationManager cm = ConfigurationManagerFactory.getInstance();
        URLPropertiesConfiguration conf = null;

        log("read configuration", Project.MSG_DEBUG);
        String url = null;
        String user = null;
        String password = null;
        // A value already in JDBC URL form is used as is, with no user or password, so credentials
        // must be part of the URL.
        if(dbConnection.startsWith("jdbc:"))
        {
            url = dbConnection;
        }
        else
        {
            try
            {
                // Any lookup failure, including a wrong configuration type failing the cast,
                // becomes a BuildException naming the dbconnection.
                conf = (URLPropertiesConfiguration)cm.lookup("dbconnection", dbConnection);
                props = conf.getProperties();
            }
            catch(Exception e)
            {
                throw new BuildException("Error accessing dbconnection \"" + dbConnection + "\"", e);
            }

            // A lookup that returns null without throwing means the name is unknown; props would
            // be null past this point.
            if(conf == null)
                throw new BuildException("Could not find dbconnection \"" + dbConnection + "\"");

            // create jdbc url
            url = "jdbc:oracle:thin:@" + 
                props.getProperty("com.comnitel.dbconnection.host", "") + ":" +
                props.getProperty("com.comnitel.dbconnection.port", "") + ":" +
                props.getProperty("com.comnitel.dbconnection.sid", "");
        
            // get user and password
            user = props.getProperty("com.comnitel.dbconnection.user", "");
            // Missing keys default to empty strings, so with host db1, port 1521, sid ORCL the URL
            // is jdbc:oracle:thin:@db1:1521:ORCL, and a missing port gives
            // jdbc:oracle:thin:@db1::ORCL.
            password = props.getProperty("com.comnitel.dbconnection.password", "");
        }

        // this creates the datasource
        log("connect to oracle", Project.MSG_DEBUG);
        dataSource = new OracleDataSource();
        dataSource.setURL(url);
        // User and password stay null on the raw JDBC URL path, and are then left unset on the
        // data source.
        if(user != null)
            dataSource.setUser(user);
        if(password != null)
            dataSource.setPassword(password);
	}
}
