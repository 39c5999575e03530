package com.valvalia.pm.vmm.ui;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Enables, runs and disables the data-dictionary importer of the installation under WMCROOT.
 * The importer is the program WMCROOT/bin/dd_importer, or, when there is none, the program named
 * by the system property vmm.ddimporter. It is started with the action (enable, run or disable)
 * as its only argument, in WMCROOT and with WMCROOT in its environment; a non-zero exit status is
 * a failure.
 */
public class WmDDImporterInvoker {

    private static final CTLogger logger = LoggingManager.getLogger(WmDDImporterInvoker.class);

    /**
     * Name of the importer program in WMCROOT/bin.
     */
    public static final String PROGRAM = "dd_importer";

    /**
     * System property naming the importer program when WMCROOT/bin has none.
     */
    public static final String PROGRAM_PROPERTY = "vmm.ddimporter";

    private final File wmcRoot;

    public WmDDImporterInvoker(File wmcRoot) {
        this.wmcRoot = wmcRoot;
    }

    public void enableDictionaryTask() throws RunDictionaryTaskException {
        invoke("enable");
    }

    public void runDictionaryTask() throws RunDictionaryTaskException {
        invoke("run");
    }

    public void disableDictionaryTask() throws RunDictionaryTaskException {
        invoke("disable");
    }

    private void invoke(String action) throws RunDictionaryTaskException {
        String program = findProgram();
        ProcessBuilder builder = new ProcessBuilder(program, action);
        builder.directory(wmcRoot);
        builder.environment().put("WMCROOT", wmcRoot.getAbsolutePath());
        // Merges stderr into stdout so a single stream holds all the output, and the child can't
        // block on an unread stderr pipe.
        builder.redirectErrorStream(true);
        logger.debug1("dictionary importer: " + program + " " + action);
        try {
            Process process = builder.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            // Read to the end before waitFor, because waiting first could hang once the child
            // fills the pipe.
            in.transferTo(output);
            in.close();
            int status = process.waitFor();
            if (status != 0) {
                // The captured output goes into the message, as in "failed to run (exit status 2):
                // ...".
                throw new RunDictionaryTaskException("The dictionary importer failed to " + action
                        + " (exit status " + status + "): " + output.toString().trim());
            }
        } catch (RunDictionaryTaskException e) {
            // Rethrown as is, so the catch below doesn't wrap it as a start failure.
            throw e;
        } catch (Exception e) {
            // Covers a failure to start or read the program and an interrupted wait.
            throw new RunDictionaryTaskException("Cannot start the dictionary importer " + program
                    + ": " + e.getMessage(), e);
        }
    }

    private String findProgram() throws RunDictionaryTaskException {
        File program = new File(new File(wmcRoot, "bin"), PROGRAM);
        // The program in WMCROOT/bin wins whenever it is executable, whatever the property says.
        if (program.canExecute()) {
            return program.getAbsolutePath();
        }
        String configured = System.getProperty(PROGRAM_PROPERTY);
        // An empty property counts as unset.
        if (configured != null && configured.length() > 0) {
            // a path relative to the working directory, not to WMCROOT where the program runs
            return new File(configured).exists() ? new File(configured).getAbsolutePath() : configured;
        }
        throw new RunDictionaryTaskException("No dictionary importer: neither " + program
                + " nor the system property " + PROGRAM_PROPERTY);
    }
}
