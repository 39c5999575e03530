/*
 * Applies patch directories to the installed example through the manager, then checks the data
 * dictionary, the catalog and the audit log. A successful patch rewrites field descriptions and
 * aggregators and flags the catalog row as patched. After that, uninstalling the patched tech pack
 * asks for confirmation on standard input. A patch that names an unknown field fails as a whole.
 * The tests swap System.in to script the answers and restore it in finally blocks, because
 * System.in is global to the JVM.
 */
package com.valvalia.pm.vmm.service.techpack.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;
import com.valvalia.pm.vmm.exception.VMMException;

public class PatchTechPackTest {

    /**
     * Joins a field definition to its dictionary name and yields its description and aggregator
     * separated by one space. The dictionary name is bound as the only parameter.
     */
    private static final String FIELD = "select fd.field_description || ' ' || fd.field_aggregator from wmd_field_def fd,"
            + " wmd_dict_name dn where dn.field_id = fd.field_id and dn.name = ?";

    /**
     * The uninstalls below read System.in, so the timeout turns a prompt that waits forever into a
     * failure.
     */
    @Test(timeout = 60000)
    public void patchesTheExampleAndItsUninstallAsksFirst() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        TechPackManagerImpl manager = site.manager();

        // gprs_patch is a patch directory under the tech pack root, just as bad_patch is in the
        // next test.
        manager.patchTechPack("gprs", "1.0", "gprs_patch");

        String patched = "Message signal units received, average per period A";
        assertEquals(Arrays.asList(patched), site.column(FIELD, "&Huawei.MSU_Received"));
        // The field can be looked up by either form of its dictionary name, and both give the
        // patched text.
        assertEquals(Arrays.asList(patched), site.column(FIELD, "Huawei.MSU_Received"));
        // the summary copies share the field's uuid, in another group
        assertEquals(Arrays.asList("Message signal units received S"), site.column(FIELD, "Huawei.daily.MSU_Received"));
        // patch_time > 0 only checks that some time was recorded.
        assertEquals(1, site.count("select count(*) from vmm_catalog where tpmname = 'gprs' and patch_flag = 'Y'"
                + " and patch_time > 0 and uninstalled_flag = 'N'"));
        // Three rows are expected: the start message, the list of patched entities, and the
        // completion with its duration.
        assertEquals(3, site.count("select count(*) from vmm_audit_log where tpmname = 'gprs' and (message in"
                + " ('Patch of tech pack gprs started', 'Entities patched: MTP3_LinkPoint')"
                + " or message like 'Tech pack gprs patched in % seconds')"));

        // only the patched tech pack asks before it is uninstalled; with no answer it stays
        InputStream in = System.in;
        // The stream holds a single byte, so available() shows whether an uninstall read the
        // answer: 1 means it was not touched, 0 means it was consumed.
        ByteArrayInputStream answer = new ByteArrayInputStream("y".getBytes());
        // An empty stream gives the first uninstall end of input, and the tech pack stays
        // installed.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            assertEquals("Unable to uninstall techpack name=gprs. Reason: Tech pack gprs has been patched",
                    assertThrows(BuildException.class, () -> manager.uninstallTechPack("gprs")).getMessage());
            assertEquals("N", site.column("select uninstalled_flag from vmm_catalog where tpmname = 'gprs'").get(0));
            System.setIn(answer);
            // gprs_ext must go first, because gprs is refused while it has dependants. It is not
            // patched, so it does not read the answer.
            manager.uninstallTechPack("gprs_ext");
            assertEquals(1, answer.available());
            // This call reads the 'y' and goes ahead with the uninstall.
            manager.uninstallTechPack("gprs");
            assertEquals(0, answer.available());
        } finally {
            System.setIn(in);
        }
        assertEquals("Y", site.column("select uninstalled_flag from vmm_catalog where tpmname = 'gprs'").get(0));
    }

    @Test
    public void aPatchNamingAnUnknownFieldChangesNothing() throws Exception {
        ExampleSite site = new ExampleSite();
        site.ant("install");
        // bad_patch holds two files. sent.xml changes an existing field; lost.xml changes
        // MSU_Received and also names MSU_Lost, which does not exist.
        File dir = new File(site.tpRoot(), "bad_patch");
        dir.mkdir();
        write(new File(dir, "sent.xml"), "<Peg name=\"MSU_Sent\" table=\"MTP3_DPC_TAB\" datatype=\"I\" group=\"MTP3_DPC\""
                + " aggregator=\"A\" description=\"changed\"/>");
        write(new File(dir, "lost.xml"), "<Peg name=\"MSU_Received\" table=\"MTP3_DPC_TAB\" datatype=\"I\""
                + " group=\"MTP3_DPC\" aggregator=\"A\" description=\"changed\"/>"
                + "<Peg name=\"MSU_Lost\" table=\"MTP3_DPC_TAB\" datatype=\"I\" group=\"MTP3_DPC\"/>");
        // Counts the fields that either change would match, so a partly applied patch would change
        // the count.
        String fields = "select count(*) from wmd_field_def where field_description = 'changed' or field_aggregator = 'A'";
        int unchanged = site.count(fields);

        String message = assertThrows(VMMException.class,
                () -> site.manager().patchTechPack("gprs", "1.0", "bad_patch")).getMessage();
        // The error names only lost.xml, yet the change in sent.xml is not applied either, as the
        // unchanged count shows.
        assertTrue(message, message.endsWith("Reason: Error in module gprs: Error in patch file lost.xml:"
                + " tech pack gprs 1.0 has no field MSU_Lost of entity MTP3_LinkPoint in group MTP3_DPC"));
        assertEquals(unchanged, site.count(fields));
        assertEquals(Arrays.asList("N"), site.column("select patch_flag from vmm_catalog where tpmname = 'gprs'"));
        List<Object> audit = site.column("select message from vmm_audit_log where tpmname = 'gprs' order by log_time");
        // The most recent audit row is the failure.
        assertTrue(audit.toString(), ((String) audit.get(audit.size() - 1)).startsWith("Patch of tech pack gprs failed."));
    }

    /**
     * Wraps the given Peg elements in a Patch element for entity MTP3_LinkPoint and writes the
     * file as UTF-8.
     */
    private static void write(File file, String fields) throws Exception {
        Files.write(file.toPath(), ("<Patch entity=\"MTP3_LinkPoint\">" + fields + "</Patch>").getBytes("UTF-8"));
    }
}
