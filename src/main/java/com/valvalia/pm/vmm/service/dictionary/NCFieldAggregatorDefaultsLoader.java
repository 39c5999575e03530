package com.valvalia.pm.vmm.service.dictionary;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.exception.VMMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the NC field aggregator defaults (nc_field_aggregator_defaults.properties). Each line that
 * is neither empty nor a '#' comment reads
 *
 * <pre>
 * &lt;regular expression over the field name&gt; = &lt;aggregator code&gt;
 * </pre>
 *
 * where the code is one of A (average), S (sum), C (count) or N. Lines are tried in file order.
 */
public class NCFieldAggregatorDefaultsLoader
{
    private static final CTLogger logger = LoggingManager.getLogger(NCFieldAggregatorDefaultsLoader.class);

    /**
     * Codes are compared after upper-casing, so a lower-case code in the file is accepted.
     */
    private static final List AGGREGATORS = Arrays.asList(new String[] { "A", "S", "C", "N" });

    /**
     * @param connection the tech pack connection; the defaults need nothing from the database, so
     *        it is not read
     * @throws VMMException with a localised message when the file cannot be read or a line is
     *         wrong
     */
    public static NCFieldAggregatorDefaults load(File propertiesFile, Connection connection) throws VMMException
    {
        NCFieldAggregatorDefaults defaults = new NCFieldAggregatorDefaults();
        BufferedReader reader = null;
        int lineNumber = 0;
        try
        {
            reader = new BufferedReader(new FileReader(propertiesFile));
            String line;
            while ((line = reader.readLine()) != null)
            {
                lineNumber++;
                // Trimmed first, so indented comments and lines of only spaces are skipped too.
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                // The last '=' splits the line, so the expression may itself contain '='; the code
                // after it cannot.
                int separator = line.lastIndexOf('=');
                // Zero or less means no '=' at all, or nothing before it.
                if (separator <= 0)
                {
                    // The first wrong line aborts the whole load; no partial defaults are
                    // returned.
                    throw error(MessageCodes.NC_FIELD_AGG_DEFS_PROPS_SYNTAX_ERROR,
                            new Object[] { propertiesFile.toString(), "line " + lineNumber + ": " + line });
                }
                String expression = line.substring(0, separator).trim();
                // Example: "MSU_.* = s" gives the pattern MSU_.* and the aggregator S.
                String aggregator = line.substring(separator + 1).trim().toUpperCase();
                Pattern pattern;
                try
                {
                    pattern = Pattern.compile(expression);
                }
                catch (PatternSyntaxException e)
                {
                    throw error(MessageCodes.NC_FIELD_AGG_DEFS_REG_EX_SYNTAX_ERROR,
                            new Object[] { expression, e.getMessage() });
                }
                // An empty code after '=' fails here as well.
                if (!AGGREGATORS.contains(aggregator))
                {
                    throw error(MessageCodes.NC_FIELD_AGG_DEFS_UNKNOWN_AGGREGATOR_ERROR,
                            new Object[] { aggregator });
                }
                // Kept in file order, which is the order getAggregator tries them in.
                defaults.addDefault(pattern, aggregator);
            }
        }
        catch (IOException e)
        {
            throw error(MessageCodes.NC_FIELD_AGG_DEFS_PROPS_FILE_READ_ERROR,
                    new Object[] { propertiesFile.toString(), e.getMessage() });
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    // A failure while closing is ignored; the defaults already read are still
                    // returned.
                    reader.close();
                }
            }
            catch (IOException e) {}
        }

        if (logger.isDebug1On())
        {
            logger.debug1("read " + defaults.size() + " NC field aggregator defaults from " + propertiesFile);
        }
        return defaults;
    }

    private static VMMException error(int code, Object[] args)
    {
        return new VMMException(logger.localise(code, args));
    }
}
