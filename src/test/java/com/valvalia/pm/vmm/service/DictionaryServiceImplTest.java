/*
 * Checks, on a fresh in-memory example site whose install target is not run, that a secondary key
 * added to a summary table through DictionaryServiceImpl reads back with its name, data type and
 * length unchanged.
 */
package com.valvalia.pm.vmm.service;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.SecondaryTableKeyData;
import com.valvalia.vmm.dbservice.impl.JdbcTemplateFactory;

public class DictionaryServiceImplTest {

    @Test
    public void aSummarysSecondaryKeysKeepTheirDataTypeAndLength() throws Exception {
        ExampleSite site = new ExampleSite();
        try (Connection conn = site.connect()) {
            // The service gets a template bound to conn and, through setConnection, the same
            // connection, so its writes and the reads below go through one connection.
            DictionaryServiceImpl dictionary =
                new DictionaryServiceImpl(new TableManager(true, true), JdbcTemplateFactory.createTemplate(conn), true);
            dictionary.setConnection(conn);
            SecondaryTableKeyData key = new SecondaryTableKeyData();
            key.setSecondaryKeyName("CELL_ID");
            key.setEntityName("MTP3_LinkPoint");
            key.setDataType("S");
            key.setLength(Integer.valueOf(40));

            dictionary.addSummarySecondaryKey(Arrays.asList(key), "MTP3_DPC_DSM");

            // Exactly one key is expected back for this pair of tables, and it must carry the
            // values set above.
            List keys = dictionary.getSecondaryKeys("MTP3_DPC_DSM", "MTP3_DPC_WSM");
            assertEquals(1, keys.size());
            SecondaryTableKeyData stored = (SecondaryTableKeyData) keys.get(0);
            assertEquals("CELL_ID", stored.getSecondaryKeyName());
            assertEquals("S", stored.getDataType());
            assertEquals(Integer.valueOf(40), stored.getLength());
        }
    }
}
