/*
 * Flattens the login-statistics map found at the value path into an hstore map whose values are
 * strings.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;

public class SummaryReportLoginStatsHstoreColumnEvaluator extends HstoreColumnEvaluator {

    public SummaryReportLoginStatsHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    @Override
    protected Map<String, ?> getDataMap(Bindings bindings) throws Exception {
        // The path must resolve to a map with non-null values, because each value is turned into
        // text with toString.
        Map<String, ?> statMap = (Map<String, ?>) super.evaluatePath(bindings, this.getValuePath());
        Map<String, String> hstoreData = new HashMap<>();

        for (String statMapKey : statMap.keySet()) {
            hstoreData.put(statMapKey, statMap.get(statMapKey).toString());
        }

        return hstoreData;
    }

}
