package com.valvalia.pm.vmm.service.dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The NC (entity) field aggregator defaults that NCFieldAggregatorDefaultsLoader read and checked:
 * their field name patterns, in file order. The callers only keep the object.
 */
public class NCFieldAggregatorDefaults
{
    private final List patterns = new ArrayList();

    NCFieldAggregatorDefaults()
    {
    }

    void addDefault(Pattern pattern)
    {
        patterns.add(pattern);
    }

    int size()
    {
        return patterns.size();
    }
}
