/*
 * Checks the file lock of ApplyTechpacksTask and how the task derives the WMC root from its tech
 * pack root. Tasks whose tech pack roots lie under the same site share one lock file at
 * var/vmm/vmm.lock in that site. A task under another site has its own lock, so the two do not
 * block each other.
 */
package com.valvalia.pm.vmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MultiUserLockingTaskTest {

    @Test
    public void theLockIsHeldOncePerWmcRoot() throws Exception {
        File root = Files.createTempDirectory("vmm-lock").toFile();
        // site1/admin/techpacks and site1/admin/other share the root site1; site2 is a separate
        // root.
        ApplyTechpacksTask first = task(new File(root, "site1/admin/techpacks"));
        ApplyTechpacksTask sameRoot = task(new File(root, "site1/admin/other"));
        ApplyTechpacksTask otherRoot = task(new File(root, "site2/admin/techpacks"));

        assertTrue(first.acquireLock());
        assertTrue(new File(root, "site1/var/vmm/vmm.lock").isFile());
        // The lock for another root is independent, so it succeeds while the first lock is held.
        assertTrue(otherRoot.acquireLock());

        first.releaseLock();
        // Once the lock is released, a different task with the same root can take it.
        assertTrue(sameRoot.acquireLock());
        sameRoot.releaseLock();
        otherRoot.releaseLock();
    }

    @Test
    public void wmcRootIsThePartOfTpRootBeforeAdmin() throws Exception {
        File root = Files.createTempDirectory("vmm-lock").toFile();
        // With no admin directory in the path, the result is /appl/virtuo.
        assertEquals(new File("/appl/virtuo"), task(new File(root, "techpacks")).getWMCROOT());

        // a dir.build with a core directory comes first
        new File(root, "build/core").mkdirs();
        // dir.build is cleared in finally so that other tests derive the root from the path alone.
        System.setProperty("dir.build", new File(root, "build").getPath());
        try {
            assertEquals(new File(root, "build/core"), task(new File(root, "site/admin/techpacks")).getWMCROOT());
        } finally {
            System.clearProperty("dir.build");
        }
    }

    /**
     * Creates the tech pack root on disk and returns a task configured with that root and nothing
     * else.
     */
    private static ApplyTechpacksTask task(File tpRoot) {
        tpRoot.mkdirs();
        ApplyTechpacksTask task = new ApplyTechpacksTask();
        task.setTPRoot(tpRoot.getPath());
        return task;
    }
}
