/*
 * Stand-in for the KPI expression library's frequency type (com.watchmark.common.expressions.kpi),
 * which is not available: what a summary's getFrequency() hands back.
 */
package com.watchmark.common.expressions.kpi;

public interface Frequency {
    /** The one-letter rate code, e.g. "D". */
    String getCode();

    /** The rate token used in KPI full names, e.g. "daily". */
    String getName();
}
