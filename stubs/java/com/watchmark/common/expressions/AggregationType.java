/*
 * Stand-in for the KPI expression library's aggregation type (com.watchmark.common.expressions),
 * which is not available: the field aggregator codes S (sum), A (average), C (count) and
 * N (none, the report generator's own count); no aggregator is N.
 */
package com.watchmark.common.expressions;

public final class AggregationType {
    public static final AggregationType SUM = new AggregationType("S", "sum");
    public static final AggregationType AVERAGE = new AggregationType("A", "average");
    public static final AggregationType COUNT = new AggregationType("C", "count");
    public static final AggregationType NONE = new AggregationType("N", "none");

    private static final AggregationType[] TYPES = { SUM, AVERAGE, COUNT, NONE };

    private final String code;
    private final String name;

    private AggregationType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The type of an aggregator code (any case); null or blank give NONE.
     *
     * @throws WmDictionaryException for an unknown code
     */
    public static AggregationType make(String code) throws WmDictionaryException {
        if (code == null || code.trim().length() == 0) {
            return NONE;
        }
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].code.equalsIgnoreCase(code.trim())) {
                return TYPES[i];
            }
        }
        throw new WmDictionaryException("Unknown aggregation type: " + code);
    }

    public String toString() {
        return name + " (" + code + ")";
    }
}
