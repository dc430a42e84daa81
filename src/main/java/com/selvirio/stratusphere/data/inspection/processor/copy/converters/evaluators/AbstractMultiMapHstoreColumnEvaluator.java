/*
 * Builds one flat hstore map from several sub-maps under a base path, for subclasses that supply
 * parallel arrays of key prefixes and sub-paths. getDataMap walks the arrays by index and resolves
 * valuePath plus each sub-path. Each resolved value is either expanded from a stat map into
 * prefixed summary keys or copied as is. addCustomMapValues then lets a subclass add entries
 * before HstoreColumnEvaluator formats the map.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;

public abstract class AbstractMultiMapHstoreColumnEvaluator extends HstoreColumnEvaluator {

    protected AbstractMultiMapHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    /**
     * Entry i of this array is paired with entry i of getSubMapPathArray, so the sub-path array
     * must have at least as many entries.
     */
    protected abstract String[] getKeyPrefixArray();

    protected abstract String[] getSubMapPathArray();

    protected boolean prefixIsStat(String prefix) {
        return true;
    }

    protected void addCustomMapValues(Bindings bindings, Map<String, String> hstoreData) throws Exception {
        // do nothing
    }

    @Override
    protected Map<String, ?> getDataMap(Bindings bindings) throws Exception {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Creating app-stat HSTORE map");
        }
        Map<String, String> hstoreData = new HashMap<>();
        String prefix = null, path = null;
        for (int i = 0; i < getKeyPrefixArray().length; i++) {
            prefix = getKeyPrefixArray()[i];
            path = super.getValuePath() + "." + getSubMapPathArray()[i];
            Object statObj = super.evaluatePath(bindings, path);
            if (getLog().isDebugEnabled())
                getLog().debug("i = {}, prefix = {}, path = {}, statObj = {}", i, prefix, path, statObj);
            if (statObj != null) {
                // case where stat is a map of stats
                Map<String, ?> statMap = statObj instanceof Map ? (Map) statObj : null;
                // A stat prefix expects a map holding averageUsed, peakUsed, minUsed and trends.
                // For a prefix of cpu this yields cpuAverage, cpuPeak, cpuMin, cpuTrend and
                // cpuRaw, plus cpuTotal only when totalAllocated is present. A non-map value
                // throws.
                if (prefixIsStat(prefix)) {
                    if (statMap != null) {
                        hstoreData.put(prefix + "Average", objectToString(statMap.get("averageUsed")));
                        hstoreData.put(prefix + "Peak", objectToString(statMap.get("peakUsed")));
                        hstoreData.put(prefix + "Min", objectToString(statMap.get("minUsed")));
                        hstoreData.put(prefix + "Trend", statMap.get("trends") != null && statMap.get("trends") instanceof Map
                                ? objectToString(((Map) statMap.get("trends")).get("normalized")) : null);
                        hstoreData.put(prefix + "Raw", statMap.get("trends") != null && statMap.get("trends") instanceof Map
                                ? objectToString(((Map) statMap.get("trends")).get("raw")) : null);
                        if (statMap.get("totalAllocated") != null) {
                            hstoreData.put(prefix + "Total", objectToString(statMap.get("totalAllocated")));
                        }
                    } else {
                        throw new IllegalArgumentException("Unexpected object type for path " + path + ", expected Map");
                    }
                } else {
                    // Non-stat prefixes copy a map's own keys without any prefix, so they can
                    // overwrite keys written by earlier entries. A scalar value is stored under
                    // the prefix itself.
                    if (statMap != null) {
                        for (String key : statMap.keySet()) {
                            hstoreData.put(key, objectToString(statMap.get(key)));
                        }
                    } else {
                        hstoreData.put(prefix, objectToString(statObj));
                    }
                }
            }
        }
        addCustomMapValues(bindings, hstoreData);
        if (getLog().isDebugEnabled()) {
            getLog().debug("HSTORE map is {}", hstoreData);
        }
        return hstoreData;
    }
}
