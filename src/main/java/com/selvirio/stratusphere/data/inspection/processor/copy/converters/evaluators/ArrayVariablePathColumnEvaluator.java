/*
 * Formats the list found at the value path as an array literal, with its elements inside braces
 * and separated by commas. Each element goes through getValueStringImpl, which subclasses
 * override. A null result from that method becomes the text NULL, or is skipped when ignoreNull is
 * set.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.List;

import javax.script.Bindings;

public class ArrayVariablePathColumnEvaluator extends VariablePathColumnEvaluator {

    private final boolean ignoreNull;

    public ArrayVariablePathColumnEvaluator(String valuePath) {
        this(valuePath, false);
    }

    public ArrayVariablePathColumnEvaluator(String valuePath, boolean ignoreNull) {
        super(valuePath, null);
        this.ignoreNull = ignoreNull;
    }

    protected String getValueStringImpl(Bindings bindings, Object value ) {
        return value != null ? value.toString() : null;
    }

    private String getValueString(Bindings bindings, Object value ) {
        String valueString = getValueStringImpl(bindings, value);
        // With ignoreNull false, the list [1, null] gives {1,NULL}; with ignoreNull true, it gives
        // {1}.
        return valueString != null ? valueString : ignoreNull ? null : "NULL";
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        StringBuilder sb = null;
        List values = (List)super.evaluate(bindings);
        String strValue = null;
        if (values != null) {
            sb = new StringBuilder();
            sb.append("{");
            for (Object value : values) {
                strValue = getValueString(bindings, value);
                if (strValue != null) {
                    // A length greater than 1 means an element already follows the opening brace.
                    if (sb.length() > 1) {
                        sb.append(",");
                    }
                    sb.append(strValue);
                }
            }
            sb.append("}");
        }
        // A null list leaves sb null, so objectToString receives null, while an empty list gives
        // {}.
        return objectToString(sb);
    }
}
