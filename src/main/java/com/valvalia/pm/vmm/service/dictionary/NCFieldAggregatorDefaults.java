package com.valvalia.pm.vmm.service.dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The default aggregators of NC (entity) fields: an ordered list of field name patterns, each with
 * the aggregator code of the fields it matches. The first matching pattern wins.
 */
public class NCFieldAggregatorDefaults
{
    /**
     * Parallel lists: index i of patterns pairs with index i of aggregators; addDefault is the
     * only writer and keeps them aligned.
     */
    private final List patterns = new ArrayList();

    private final List aggregators = new ArrayList();

    NCFieldAggregatorDefaults()
    {
    }

    void addDefault(Pattern pattern, String aggregator)
    {
        patterns.add(pattern);
        aggregators.add(aggregator);
    }

    /**
     * The aggregator of the first pattern matching the whole field name, or null when none does.
     */
    public String getAggregator(String fieldName)
    {
        if (fieldName == null)
        {
            return null;
        }
        for (int i = 0; i < patterns.size(); i++)
        {
            // matches() needs the whole name: a pattern MSU does not match MSU_Sent.
            if (((Pattern) patterns.get(i)).matcher(fieldName).matches())
            {
                return (String) aggregators.get(i);
            }
        }
        return null;
    }

    int size()
    {
        return patterns.size();
    }
}
