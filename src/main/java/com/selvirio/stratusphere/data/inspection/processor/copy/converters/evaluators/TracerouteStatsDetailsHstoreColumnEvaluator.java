/*
 * Builds hstore data for a traceroute. Ping and jitter are handled as statistics and the hop
 * fields as plain values, and two hop counts are derived from the comma-separated hops entry.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.Arrays;
import java.util.Map;

import javax.script.Bindings;

import org.apache.commons.lang3.StringUtils;

public class TracerouteStatsDetailsHstoreColumnEvaluator extends AbstractMultiMapHstoreColumnEvaluator {
    private static final String[] PREFIX_ARRAY = new String[]{"ping", "jitter", "hops", "hopTimesMs", "hopNames"};
    private static final String[] PATH_ARRAY = new String[]{"pingStatistics", "jitterStatistics", "hops", "hopTimesMs", "hopNames"};

    public TracerouteStatsDetailsHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    @Override
    protected boolean prefixIsStat(String prefix) {
        // Every prefix starting with "hop" (hops, hopTimesMs, hopNames) is plain; ping and jitter
        // are statistics.
        return !prefix.startsWith("hop");
    }

    @Override
    protected String[] getKeyPrefixArray() {
        return PREFIX_ARRAY;
    }

    @Override
    protected String[] getSubMapPathArray() {
        return PATH_ARRAY;
    }

    @Override
    protected void addCustomMapValues(Bindings bindings, Map<String, String> hstoreData) throws Exception {
        // Single-element arrays let the lambda increment the counters, because captured locals
        // must be effectively final.
        final int[] numHops = {0};
        final int[] numVisibleHops = {0};

        String hopString = hstoreData.get("hops");

        // A missing or empty hops entry leaves both counts at zero.
        if (StringUtils.isNotEmpty(hopString)) {
            Arrays.asList(hopString.split(",")).stream().forEach(s -> {
                numHops[0]++;
                if (!s.equals("*")) {
                    numVisibleHops[0]++;
                }
            });
        }

        hstoreData.put("numHops", Integer.toString(numHops[0]));
        hstoreData.put("numVisibleHops", Integer.toString(numVisibleHops[0]));
    }
}
