/*
 * Stand-in for the platform logging SPI (com.comnitel.log), which is not available:
 * the members the product calls, writing "LEVEL text" lines to standard error.
 */
package com.comnitel.log.spi;

public interface CTLogger {
    boolean isDebug1On();
    boolean isDebug2On();
    boolean isDebug4On();
    void debug1(Object msg);
    void debug1(String msg, Throwable t);
    void debug2(String msg);
    void debug3(String msg);
    void debug4(String msg);
    void debug4(String msg, Throwable t);
    void trace(String msg);
    void warn(String msg);
    void warn(int code, Object[] args);
    void error(Throwable t);
    void error(int code, Object[] args);
    String localise(int code, Object[] args);
}
