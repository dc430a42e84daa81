/*
 * Returns a Boolean that is true when the value at the path is a non-empty collection or a true
 * Boolean. A missing value gives false, and any other type also gives false with a warning.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.Collection;

import javax.script.Bindings;

public class CollectionDefinedColumnEvaluator extends VariablePathColumnEvaluator {

    public CollectionDefinedColumnEvaluator(String valuePath, Object nullValue) {
        super(valuePath, nullValue);
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        boolean collectionDefined = false;
        Object val = super.evaluatePath(bindings, getValuePath());
        if (val != null) {
            if (val instanceof Boolean) {
                collectionDefined = (Boolean)val;
            } else if (val instanceof Collection) {
                collectionDefined = ((Collection)val).size() > 0;
            } else {
                getLog().warn("Path {} resolved to non-collection: {}", getValuePath(), val.getClass());
            }
        }
        if (getLog().isTraceEnabled()) getLog().trace("Collection and path {} defined: {}", getValuePath(), collectionDefined);
        // The result is never null; an empty collection and a missing path both return false.
        return collectionDefined;
    }
}
