/*
 * Runs TableComparator's main against an H2 TCP server on port 1521, while an example site
 * installs into that database and then uninstalls from it, and checks the text printed. Backup
 * mode records the current state and compare mode prints the differences from it, so each compare
 * shows the changes since the last backup. Standard output and standard error are redirected for
 * each run and restored in finally.
 */
package com.valvalia.pm.vmm.test.service.techpacks.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.SQLException;

import org.h2.tools.Server;
import org.junit.Assume;
import org.junit.Test;

import com.valvalia.pm.vmm.ExampleSite;

public class TableComparatorTest {

    @Test
    public void printsWhatAnInstallAddsAndNothingWithoutAChange() throws Exception {
        // TableComparator always connects to port 1521, database vtdb
        Server server;
        try {
            // -ifNotExists lets the first client create vtdb remotely, and the fresh temporary
            // base directory keeps each run's data apart.
            server = Server.createTcpServer("-tcpPort", "1521", "-ifNotExists", "-baseDir",
                    Files.createTempDirectory("vmm-h2").toString()).start();
        } catch (SQLException e) {
            // A busy port skips the test instead of failing it.
            Assume.assumeNoException("port 1521 is in use", e);
            return;
        }
        try {
            // The first backup is taken before the install, so the compare after it lists the
            // install's additions.
            tableComparator("backup");

            // The site's URL names the same host, port and database that the comparator uses.
            ExampleSite site = new ExampleSite("jdbc:oracle:thin:@localhost:1521:vtdb");
            site.ant("install");

            String out = tableComparator("compare");
            for (String line : new String[] {"\tChanges to fields ", "\t\tNew row MTP3_LinkPoint_Huawei.MSU_Sent",
                    "\tChanges to entities ", "\t\tNew row GGSN", "\tChanges to Entity links ",
                    "\t\tNew row GPRS_Network_GGSN", "\tChanges to vmmcatalog ", "\t\tNew row gprs_1.0",
                    "\tChanges to vmm_tp_dependency ", "\t\tNew row gprs_gprs_ext"}) {
                // Each expected line must stand on a line of its own, either inside the output or
                // at its very start.
                assertTrue(line + " in\n" + out, out.contains("\n" + line + "\n") || out.startsWith(line + "\n"));
            }
            assertTrue(out, !out.contains("Deleted row"));

            // A fresh backup right after the install makes the next compare print only the five
            // no-change headers, including the trailing space after Entity links.
            tableComparator("backup");
            assertEquals("\tNo changes to fields\n\n\tNo changes to entities\n\n\tNo changes to Entity links \n\n"
                    + "\tNo changes to vmmcatalog\n\n\tNo changes to vmm_tp_dependency\n\n", tableComparator("compare"));

            // the backed-up fields of entities that are gone since are named from the backup
            site.ant("uninstall");
            out = tableComparator("compare");
            assertTrue(out, out.contains("\t\tDeleted row GTP_Path_Path_Name\n"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    /** Runs the main and gives what it prints; it reports SQL errors only on stderr, so there must be none. */
    private static String tableComparator(String mode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // The streams flush automatically on println, so everything printed is in the buffers by
        // the time main returns.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            TableComparator.main(new String[] {"localhost", mode});
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertEquals("", err.toString());
        return out.toString();
    }
}
