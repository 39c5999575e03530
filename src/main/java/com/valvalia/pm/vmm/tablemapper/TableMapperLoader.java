package com.valvalia.pm.vmm.tablemapper;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.xml.ModuleInstallException;
import com.valvalia.vmm.dbservice.object.OracleID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a tablespace properties file into a TableMapper. The file is a plain Java properties file
 * with one line per table, the table name as the key and its tablespace as the value:
 *
 * <pre>
 * # tablespace_pm_2.0.properties
 * CELL_TAB=TRAFFIC_LARGE
 * CELL_DSM=TRAFFIC_JUMBO
 * </pre>
 *
 * Names are matched without regard to case and both must be valid Oracle identifiers.
 */
public class TableMapperLoader
{
    private static final CTLogger logger = LoggingManager.getLogger(TableMapperLoader.class);

    /**
     * Loads the mapping. A null file, used when the default tablespaces are chosen, gives a mapper
     * that maps no table.
     *
     * @throws ModuleInstallException when the file cannot be read or a line is not a table name
     *         and a tablespace name
     */
    public static TableMapper load(File file) throws ModuleInstallException
    {
        Map tablespaces = new HashMap();
        if (file == null)
        {
            return new TableMapper(tablespaces);
        }

        Properties properties = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            // Properties.load handles unicode escapes, and a malformed one throws
            // IllegalArgumentException, which is caught below.
            properties.load(in);
        }
        catch (IOException e)
        {
            String message = logger.localise(MessageCodes.TABLESPACE_PROPS_FILE_READ_ERROR,
                    new String[] { file.getAbsolutePath(), e.getMessage() });
            logger.error(MessageCodes.TABLESPACE_PROPS_FILE_READ_ERROR, new String[] { file.getAbsolutePath(), e.getMessage() });
            throw new ModuleInstallException(message);
        }
        catch (IllegalArgumentException e)
        {
            // a malformed unicode escape in the file
            throw syntaxError(file, e.getMessage());
        }
        finally
        {
            // A close failure is ignored: either the properties are already read or the read error
            // is already being thrown.
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e) {}
        }

        for (Iterator it = properties.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            // Both sides are trimmed, so trailing blanks on a line don't make a valid name fail
            // the identifier check.
            String table = key.trim();
            String tablespace = properties.getProperty(key).trim();
            // The first bad line refuses the whole file. Properties iteration order decides which
            // bad line gets reported.
            if (!OracleID.isValid(table) || !OracleID.isValid(tablespace))
            {
                throw syntaxError(file, table + "=" + tablespace);
            }
            // Keys that differ only in case, such as cell_tab and CELL_TAB, collapse into one
            // entry, and whichever is iterated later wins.
            tablespaces.put(table.toUpperCase(), tablespace.toUpperCase());
        }

        // The guard avoids building the map's string when debug is off.
        if (logger.isDebug1On())
        {
            logger.debug1("tablespace mapping read from " + file + ": " + tablespaces);
        }
        return new TableMapper(tablespaces);
    }

    private static ModuleInstallException syntaxError(File file, String entry)
    {
        logger.error(MessageCodes.TABLESPACE_PROPS_SYNTAX_ERROR, new String[] { file.getAbsolutePath(), entry });
        return new ModuleInstallException(logger.localise(MessageCodes.TABLESPACE_PROPS_SYNTAX_ERROR,
                new String[] { file.getAbsolutePath(), entry }));
    }
}
