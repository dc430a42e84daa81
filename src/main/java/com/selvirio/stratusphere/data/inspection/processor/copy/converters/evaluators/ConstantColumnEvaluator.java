/*
 * Returns the same fixed value for every row regardless of the bindings, and provides shared
 * instances for integer zero and Boolean false.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import javax.script.Bindings;

import org.apache.commons.lang3.math.NumberUtils;

public class ConstantColumnEvaluator extends AbstractColumnEvaluator {

    /**
     * These shared instances hold immutable values, so a single instance can serve any number of
     * columns.
     */
    public static final ConstantColumnEvaluator INTEGER_ZERO = new ConstantColumnEvaluator(NumberUtils.INTEGER_ZERO);
    public static final ConstantColumnEvaluator BOOLEAN_FALSE = new ConstantColumnEvaluator(Boolean.FALSE);

    private final Object constantValue;

    public ConstantColumnEvaluator(Object constantValue) {
        this.constantValue = constantValue;
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        return constantValue;
    }

}
