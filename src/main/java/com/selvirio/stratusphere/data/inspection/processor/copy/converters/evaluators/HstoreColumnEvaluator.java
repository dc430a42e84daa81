/*
 * Turns a map, or a list of maps, found at the path into PostgreSQL hstore text. getDataMaps
 * normalises the input to a list. evaluate then writes either one literal of quoted key=>value
 * pairs, or, for several maps or when forceArray is set, an array literal whose elements are the
 * quoted maps. Keys in keysToIgnore are skipped, and null values are dropped unless
 * ignoreNullValues is off. Backslashes and double quotes inside keys and values are escaped.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

public class HstoreColumnEvaluator extends VariablePathColumnEvaluator {

    private final boolean forceArray;
    private Set<String> keysToIgnore;
    private boolean ignoreNullValues = true;

    public HstoreColumnEvaluator( String path) {
        // An array holding one null makes the ignore set contain only null, so no real key is
        // skipped.
        this(path, new String[] {null});
    }

    public HstoreColumnEvaluator(String path, boolean forceArray) {
        this(path, forceArray, new String[] {null});
    }

    public HstoreColumnEvaluator(String path, String... keysToIgnore) {
        this(path, false, keysToIgnore);
    }

    public HstoreColumnEvaluator( String path, boolean forceArray, String... keysToIgnore ) {
        super(path, null);
        if (keysToIgnore != null) {
            this.keysToIgnore = Sets.newHashSet(keysToIgnore);
        }
        this.forceArray = forceArray;
    }

    public boolean isIgnoreNullValues() {
        return ignoreNullValues;
    }

    public void setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Subclasses override this to build the map themselves instead of reading it from the path.
     */
    protected Object getDataMap(Bindings bindings) throws Exception {
        return super.evaluate(bindings);
    }

    public List<Map<String, ?>> getDataMaps(Bindings bindings) throws Exception {
        List<Map<String, ?>> dataMaps = null;
        Object dataMap = getDataMap(bindings);
        // A list is used as is and a single map is wrapped in a one-element list. Null gives null,
        // and any other type is rejected.
        if (dataMap instanceof List) {
            dataMaps = (List)dataMap;
        } else if (dataMap instanceof Map) {
            dataMaps = Lists.newArrayList((Map<String, ?>)dataMap);
        } else if (dataMap != null) {
            throw new IllegalArgumentException("Unexpected hstore object type: " + dataMap);
        }
        return dataMaps;
    }

    private String escapeHstoreKeyValue(String value) {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"");
    }

    protected boolean isForceArray() {
        return forceArray;
    }

    @Override
    public boolean doEscape() {
        // do not escape double quotes for arrays
        return !isForceArray();
    }

    @Override
    public Object evaluate( Bindings bindings ) throws Exception {
        List<Map<String, ?>> dataSets = getDataMaps(bindings);
        if (getLog().isTraceEnabled()) getLog().trace("Converting {} to hstore string", dataSets);
        StringBuilder sb = null;
        if (dataSets != null && dataSets.size() > 0) {
            sb = new StringBuilder();
            Map<String, ?> data = null;
            Object value;
            // if this is going to be an array of maps then need to double quote maps
            boolean isArray = dataSets.size() > 1 || isForceArray();
            if (isArray) {
                sb.append("\"{");
            }
            String mapQuote = isArray ? "\"\"" : "";
            String keyValueQuote = isArray ? "\\\"\"" : "\"";
            for (int i = 0; i < dataSets.size(); i++) {
                data = dataSets.get(i);
                if (data != null) {
                    if (isArray && i > 0) {
                        sb.append(",");
                    }
                    sb.append(mapQuote);
                    value = null;
                    int elementOffset = 0;
                    for (String key : data.keySet()) {
                        if (keysToIgnore == null || !keysToIgnore.contains(key)) {
                            value = data.get(key);
                            // For a single map with a=1 and b=null, the output is "a"=>"1" by
                            // default, or "a"=>"1","b"=>NULL when ignoreNullValues is false.
                            if (value != null || !isIgnoreNullValues()) {
                                // elementOffset counts only the pairs actually written, so ignored
                                // keys and skipped nulls leave no stray comma.
                                if (elementOffset > 0) {
                                    sb.append(",");
                                }
                                sb.append(keyValueQuote).append(escapeHstoreKeyValue(key)).append(keyValueQuote);
                                sb.append("=>");
                                if (value != null) {
                                    sb.append(keyValueQuote).append(escapeHstoreKeyValue(value.toString())).append(keyValueQuote);
                                } else {
                                    sb.append("NULL");
                                }
                                elementOffset++;
                            }
                        }
                    }
                    sb.append(mapQuote);
                }
            }
            if (isArray) {
                sb.append("}\"");
            }
        }
        if (getLog().isTraceEnabled()) getLog().trace("String is: {}", sb);
        // An empty builder becomes null. For example, a single map whose values are all null
        // returns null.
        return sb != null && sb.length() > 0 ? sb.toString() : null;
    }
}
