package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.ColumnEvaluator;

/**
 * Base for column evaluators: results are escaped unless a subclass says otherwise.
 */
public abstract class AbstractColumnEvaluator extends AbstractLoggingObject implements ColumnEvaluator {

    @Override
    public boolean doEscape() {
        // Quoting is on by default. A subclass returns false to have its text written into the
        // copy unquoted.
        return true;
    }

    /**
     * Null stays null, so the column is written as an empty field and loads as NULL, not as the
     * text "null".
     */
    protected String objectToString(Object obj) {
        return obj != null ? obj.toString() : null;
    }
}
