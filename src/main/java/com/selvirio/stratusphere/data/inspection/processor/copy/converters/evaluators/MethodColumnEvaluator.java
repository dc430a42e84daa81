/*
 * Computes a column by reflectively invoking a method on a fixed source object, passing the
 * bindings as the single argument. Null bindings return null without calling the method, and
 * toString shows the method's signature.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.lang.reflect.Method;

import javax.script.Bindings;

@Deprecated
public class MethodColumnEvaluator extends AbstractColumnEvaluator {

    private final Method method;
    private final Object source;

    public MethodColumnEvaluator(Object source, Method method) {
        this.source = source;
        this.method = method;
    }

    @Override
    public Object evaluate(Bindings input) throws Exception {
        return input != null ? this.method.invoke(this.source, input) : null;
    }

    @Override
    public String toString() {
        return this.method.toString();
    }
}
