/*
 * Resolves a dotted path such as "a.b.c" through nested maps in the bindings. If the first segment
 * is absent at the root, it looks under the "row" map instead, and it returns a configured
 * substitute when nothing is found.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;

public class VariablePathColumnEvaluator extends AbstractColumnEvaluator {

    private final String valuePath;
    /**
     * Returned instead of any null result, including one caused by a broken path.
     */
    private final Object nullValue;

    public VariablePathColumnEvaluator(String valuePath, Object nullValue) {
        this.valuePath = valuePath;
        this.nullValue = nullValue;
    }

    protected String getValuePath() {
        return valuePath;
    }

    protected Object evaluatePath(Bindings bindings, String valuePath) throws Exception {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Evaluating path: {}, bindings: {}", valuePath, new HashMap(bindings));
        }
        Object value = null;
        String[] path = valuePath.split("\\.");
        Map<String, ?> valueMap = bindings;

        // Check first field for null at root, moving to 'row' if needed
        if (valueMap.get(path[0]) == null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("First field {} not found at root, moving to 'row'", path[0]);
            }

            // Only the first segment can trigger this fallback, and a key mapped to null counts as
            // absent; if "row" is missing as well, valueMap becomes null and the loop below never
            // runs.
            valueMap = (Map<String, ?>) valueMap.get("row");
        }

        // Each segment except the last must be a map, and the loop stops early at a missing one;
        // for example, "a.b" against {row={a={b=5}}} moves to row, descends into a and returns 5.
        for (int i = 0; i < path.length && valueMap != null; i++) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("i = {}, field {}, map {}", new Object[]{i, path[i], valueMap});
            }

            if (i < path.length - 1) {
                valueMap = (Map<String, ?>) valueMap.get(path[i]);
            } else {
                value = valueMap.get(path[i]);
            }
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Found: {}", value);
        }

        return value != null ? value : nullValue;
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        return evaluatePath(bindings, getValuePath());
    }
}
