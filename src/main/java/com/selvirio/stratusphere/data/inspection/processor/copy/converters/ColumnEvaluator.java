/*
 * Computes one column value from a row's bindings; doEscape says whether it needs escaping.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import javax.script.Bindings;

public interface ColumnEvaluator {

    String ROW_DATA_TOKEN = "row";
    String NULL_STRING = "NULL";

    Object evaluate(Bindings rowData) throws Exception;

    boolean doEscape();
}
