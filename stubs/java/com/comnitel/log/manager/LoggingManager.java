/*
 * Stand-in for the platform logging manager (com.comnitel.log), which is not available.
 * Loggers write "LEVEL text" lines to standard error: info, warn and error always, debug1 to
 * debug4 and trace up to the level named by the system property comnitel.log.debug (default off;
 * 1-4, or 5 for trace). Message codes are looked up in the product's catalogue,
 * messages.properties on the classpath, and formatted with java.text.MessageFormat.
 */
package com.comnitel.log.manager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

import com.comnitel.log.spi.CTLogger;

public class LoggingManager {
    private static final String CATALOGUE = "messages.properties";
    private static Properties messages;

    public static CTLogger getLogger(Class clazz) {
        return new Logger(clazz.getName());
    }

    private static synchronized Properties messages() {
        if (messages == null) {
            messages = new Properties();
            try (InputStream in = LoggingManager.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
                if (in != null) {
                    messages.load(in);
                }
            } catch (Exception e) {
                // no catalogue: codes are shown with their arguments
            }
        }
        return messages;
    }

    static int debugLevel() {
        String level = System.getProperty("comnitel.log.debug");
        if (level == null) {
            return 0;
        }
        try {
            return Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class Logger implements CTLogger {
        private final String name;

        Logger(String name) {
            this.name = name;
        }

        private boolean on(int level) {
            return debugLevel() >= level;
        }

        private void write(String level, Object msg, Throwable t) {
            StringBuilder line = new StringBuilder(level).append(' ');
            if (msg instanceof Object[]) {
                line.append(Arrays.toString((Object[]) msg));
            } else {
                line.append(msg);
            }
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace);
            }
            System.err.println(line);
        }

        public boolean isDebug1On() { return on(1); }
        public boolean isDebug2On() { return on(2); }
        public boolean isDebug4On() { return on(4); }

        public void debug1(Object msg) { if (on(1)) write("DEBUG1", msg, null); }
        public void debug1(String msg, Throwable t) { if (on(1)) write("DEBUG1", msg, t); }
        public void debug2(String msg) { if (on(2)) write("DEBUG2", msg, null); }
        public void debug3(String msg) { if (on(3)) write("DEBUG3", msg, null); }
        public void debug4(String msg) { if (on(4)) write("DEBUG4", msg, null); }
        public void debug4(String msg, Throwable t) { if (on(4)) write("DEBUG4", msg, t); }
        public void trace(String msg) { if (on(5)) write("TRACE", name + ": " + msg, null); }

        public void warn(String msg) { write("WARN", msg, null); }
        public void warn(int code, Object[] args) { write("WARN", localise(code, args), null); }
        public void error(Throwable t) { write("ERROR", t, on(1) ? t : null); }
        public void error(int code, Object[] args) { write("ERROR", localise(code, args), null); }

        public String localise(int code, Object[] args) {
            Object[] values = args == null ? new Object[0] : args;
            String text = messages().getProperty(String.valueOf(code));
            if (text == null) {
                return "[" + code + "] " + Arrays.deepToString(values);
            }
            try {
                MessageFormat format = new MessageFormat(text);
                int wanted = format.getFormatsByArgumentIndex().length;
                if (values.length < wanted) {
                    // a missing argument shows as blank rather than as its placeholder
                    Object[] padded = new Object[wanted];
                    Arrays.fill(padded, "");
                    System.arraycopy(values, 0, padded, 0, values.length);
                    values = padded;
                }
                return format.format(values);
            } catch (RuntimeException e) {
                return text + " " + Arrays.deepToString(values);
            }
        }
    }
}
