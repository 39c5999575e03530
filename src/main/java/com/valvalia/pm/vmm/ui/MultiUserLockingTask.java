package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Base for installation tasks that require locking the entire VMM
 * schema to prevent multiuser concurrency problems.
 */
public abstract class MultiUserLockingTask extends DatabaseTask
{
    /** LoggingManager-supplied logger */
    private static final CTLogger logger = LoggingManager.getLogger(MultiUserLockingTask.class);

    /** The VMM single-user lock */
    private FileLock vmmLock = null;

    /** The VMM var directory */
    private File vmmVarDir = null;
    protected File wmcRoot = null;
    protected File tpRoot = null;

    /**
     * Acquires the VMM lock.  If another user is using the VMM the lock
     * cannot be obtained.
     *
     * @return <code>true</code> if the lock is held, <code>false</code> otherwise
     * @throws IOException if the lock file cannot be created
     */
    protected boolean acquireLock() throws IOException
    {
        // Re-entrant within one task instance: a held lock is reported as held again.
        if (vmmLock != null)
        {
            return true;
        }

        File lockFile = new File(getVMMVarDir(), "vmm.lock");

        // Creating the file is only for logging; tryLock works on an existing or a newly created
        // file alike.
        if (lockFile.createNewFile())
        {
            logger.debug1("VMM lock file [" + lockFile + "] was created.");
        }

        RandomAccessFile raLockFile = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = raLockFile.getChannel();
        // Locks the whole file range exclusively and returns null at once, without blocking, if
        // another process holds it. The file stays open until releaseLock closes the channel.
        try
        {
            this.vmmLock = channel.tryLock(0L, Long.MAX_VALUE, false);
        }
        finally
        {
            // When no lock is obtained, the file is closed again.
            if (vmmLock == null) channel.close();
        }
        return (vmmLock != null);
    }

    /**
     * Releases the lock on the VMM, so that other multiuser users can use the VMM
     * concurrently.
     *
     * @throws IOException if the lock cannot be released or its channel closed
     */
    protected void releaseLock() throws IOException
    {
        if (vmmLock != null)
        {
            FileChannel channel = vmmLock.channel();
            // The lock is released before its channel is closed, and the field is cleared so a
            // later acquireLock tries again.
            vmmLock.release();
            channel.close();
            vmmLock = null;
        }
    }

    /**
     * Returns the VMM var directory.
     *
     * @return the VMM var directory
     */
    protected File getVMMVarDir()
    {
        if (vmmVarDir == null)
        {
            // The directory is resolved once as WMCROOT/var/vmm, but it is checked and created
            // again on every call.
            vmmVarDir = new File(new File(getWMCROOT(), "var"), "vmm");

        }

        if (!vmmVarDir.exists())
        {
            // A failed mkdirs is not reported here; it shows up later when the lock file cannot be
            // created.
            if (vmmVarDir.mkdirs())
            {
                logger.debug1("VMM var directory [" + vmmVarDir + "] was created.");
            }
        }

        return vmmVarDir;
    }

    /**
     *get WMC-ROOT directory
     *It try to get the WMCROOT value from the tp_root value,
     */
    protected File getWMCROOT()
    {
        if (wmcRoot == null)
        {
            // tpRoot must be set, for example through setTPRoot, before the first call, or this
            // throws NullPointerException.
            String tpRootDir = tpRoot.getAbsolutePath();
            String buildDir = System.getProperty("dir.build", "");
            
            // A dir.build system property takes priority, but only when its core subdirectory
            // exists.
            if (buildDir.length() > 0)
            {
                wmcRoot = new File(buildDir + "/core/");
                if (wmcRoot.exists() && wmcRoot.isDirectory())                
                    return wmcRoot;
                
            }             
               
            String wmcrootDir = "";
            // Everything before the first "admin" becomes the root, for example /opt/wmc/admin/tp
            // gives /opt/wmc/. An index of 0 or 1 is ignored.
            if (tpRootDir.indexOf("admin") > 1)
            {
                wmcrootDir = tpRootDir.substring(0,tpRootDir.indexOf("admin"));
                wmcRoot = new File(wmcrootDir);
            }
    
            // If the build/core guess was assigned but does not exist, it is replaced here by the
            // fixed default.
            if (wmcRoot == null || !wmcRoot.exists() || !wmcRoot.isDirectory())
            {
                wmcrootDir = "/appl/virtuo/";
                wmcRoot = new File(wmcrootDir);
            }
        }
        return wmcRoot;
    }
}
