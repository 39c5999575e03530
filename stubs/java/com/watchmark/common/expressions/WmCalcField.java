/*
 * Stand-in for the KPI expression library's calculated field (com.watchmark.common.expressions),
 * which is not available. It compiles a KPI's calc source far enough to check it: the source is
 * scanned for its field references, written in braces ("{&Neutral.Cell.Attempts}" for a column,
 * "{Neutral.Cell.Rate}" for an expression, "{&Cell.x}" for attribute x of entity Cell), with
 * quoted literals skipped and parentheses balanced. Functions ("DAYSINREPORT()"), numbers and
 * operators are taken as they are. The references are resolved by the KPI mapping service.
 */
package com.watchmark.common.expressions;

import java.util.ArrayList;
import java.util.List;

public class WmCalcField {
    private final String fullName;
    private final WmEntity entity;
    private final String calcSource;
    private final AggregationType aggregation;
    private final int vendorId;
    private final String[] references;
    private int fieldId = -1;

    /**
     * @throws WmDictionaryException if the entity is missing or the calc source is empty or
     *         malformed (unbalanced braces, parentheses or quotes, or an empty reference)
     */
    public WmCalcField(String fullName, WmEntity entity, String calcSource, AggregationType aggregation,
            int vendorId) throws WmDictionaryException {
        this.fullName = fullName;
        this.entity = entity;
        this.calcSource = calcSource;
        this.aggregation = aggregation;
        this.vendorId = vendorId;
        if (entity == null) {
            throw new WmDictionaryException("Calculated field " + fullName + " has no entity");
        }
        this.references = scan(calcSource);
    }

    private String[] scan(String source) throws WmDictionaryException {
        if (source == null || source.trim().length() == 0) {
            throw new WmDictionaryException("Calculated field " + fullName + " has no calc source");
        }
        List refs = new ArrayList();
        int depth = 0;
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == '{') {
                int end = source.indexOf('}', i + 1);
                if (end == -1) {
                    throw error("unclosed '{'", i);
                }
                String ref = source.substring(i + 1, end).trim();
                if (ref.length() == 0 || ref.indexOf('{') != -1) {
                    throw error("bad field reference", i);
                }
                if (!refs.contains(ref)) {
                    refs.add(ref);
                }
                i = end + 1;
                continue;
            }
            if (c == '\'' || c == '"') {
                int end = source.indexOf(c, i + 1);
                if (end == -1) {
                    throw error("unclosed quote", i);
                }
                i = end + 1;
                continue;
            }
            if (c == '}') {
                throw error("'}' without '{'", i);
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                throw error("')' without '('", i);
            }
            i++;
        }
        if (depth != 0) {
            throw error("unclosed '('", source.length());
        }
        return (String[]) refs.toArray(new String[refs.size()]);
    }

    private WmDictionaryException error(String what, int position) {
        return new WmDictionaryException("Calc source of " + fullName + " is malformed: " + what
                + " at position " + position + " in: " + calcSource);
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public WmEntity getEntity() {
        return entity;
    }

    /** The field names the calc source refers to, in order of first use. */
    public String[] getReferences() {
        return references.clone();
    }

    /** One line naming the field, its entity, id, aggregation, vendor and calc source. */
    public String descriptiveString() {
        return fullName + " [entity " + entity.getName() + ", field id " + fieldId + ", aggregation "
                + aggregation + ", vendor id " + vendorId + "] = " + calcSource;
    }
}
