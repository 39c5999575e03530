package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.pm.vmm.common.MessageCodes;
import com.valvalia.pm.vmm.service.AuditLogServiceImpl;
import com.valvalia.pm.vmm.service.spi.audit.model.AuditLogData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.TPModuleInfo;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The audit log of a patch or delete task. Entries are best effort: a failure is only logged, as
 * the task may already be failing. The instance is also the task's shutdown hook: if the JVM stops
 * while a tech pack is set as running, the interrupted message goes to the task's log and to the
 * audit log.
 */
class TaskAuditLog extends Thread
{
    /** LoggingManager-supplied logger */
    private static final CTLogger logger = LoggingManager.getLogger(TaskAuditLog.class);

    private final Task task;

    private final AuditLogServiceImpl alsImpl;

    private final int interruptedCode;

    /** Set while the task works on the tech pack, so the shutdown hook can tell an interrupted task */
    private volatile TPModuleInfo running = null;

    /**
     * Adds the shutdown hook; close() removes it.
     *
     * @param interruptedCode the message code of an interrupted task, given the tech pack name
     */
    TaskAuditLog(String name, Task task, AuditLogServiceImpl alsImpl, int interruptedCode)
    {
        super(name);
        this.task = task;
        this.alsImpl = alsImpl;
        this.interruptedCode = interruptedCode;
        // Registered in the constructor, so every instance must reach close(). Otherwise the hook
        // stays registered until the JVM exits.
        Runtime.getRuntime().addShutdownHook(this);
    }

    void setRunning(TPModuleInfo running)
    {
        this.running = running;
    }

    /**
     * Sets the tech pack as running and logs its start, the message of the code given its name, to
     * the task's log and the audit log.
     */
    void started(int code, TPModuleInfo info, long start)
    {
        // Set before the entries are written, so a stop while writing them is still reported as an
        // interruption.
        running = info;
        String started = logger.localise(code, new String[] {info.getName()});
        task.log(started);
        insert(info.getName(), info.getRelease(), start, started);
    }

    /**
     * Logs the end of the work, the message of the code given the tech pack name and the seconds
     * since start, to the task's log and the audit log.
     */
    void finished(int code, String techPackName, String release, long start)
    {
        long finish = System.currentTimeMillis();
        // Whole seconds, truncated: 2999 ms gives 2.
        String done = logger.localise(code, new String[] {techPackName, Long.toString((finish - start) / 1000)});
        task.log(done);
        insert(techPackName, release, finish, done);
    }

    /**
     * Writes the failure, the message of the code given the tech pack name and the exception, to
     * the audit log.
     *
     * @return the task's failure, with the error text
     */
    BuildException failed(int code, String error, String techPackName, String release, Exception ex)
    {
        // Cleared first, so a shutdown while the failure is written isn't also logged as an
        // interruption.
        running = null;
        logger.debug4(error, ex);
        insert(techPackName, release, System.currentTimeMillis(), logger.localise(code,
            new String[] {techPackName, "The following Exception was thrown: " + ex.getMessage()}));
        return new BuildException(error, ex);
    }

    public void run()
    {
        // Read once into a local, since the task thread may clear the field at any time.
        TPModuleInfo info = running;
        if (info != null)
        {
            String msg = logger.localise(interruptedCode, new String[] {info.getName()});
            task.log(msg);
            insert(info.getName(), info.getRelease(), System.currentTimeMillis(), msg);
        }
    }

    void insert(String techPackName, String release, long time, String message)
    {
        // With no audit service nothing goes to the audit log, but messages still go to the task's
        // log.
        if (alsImpl == null)
        {
            return;
        }
        AuditLogData auditLog = new AuditLogData(techPackName, release, time, message);
        try
        {
            alsImpl.insertAuditLog(auditLog);
        }
        catch (Exception auditLogEx)
        {
            logger.warn(MessageCodes.AUDITLOG_INSERT_ERROR, new String[] {auditLog.toString(), auditLogEx.toString()});
        }
    }

    /**
     * Removes the shutdown hook.
     */
    void close()
    {
        try
        {
            // Throws IllegalStateException once shutdown has begun, when the hook has already run
            // or is running.
            Runtime.getRuntime().removeShutdownHook(this);
        }
        catch (IllegalStateException e)
        {
            // the JVM is already shutting down
        }
    }
}
