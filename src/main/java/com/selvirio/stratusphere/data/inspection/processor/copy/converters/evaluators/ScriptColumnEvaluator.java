/*
 * Computes a column value by running a precompiled script against the row's bindings, in a fresh
 * context on each call.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

public class ScriptColumnEvaluator extends AbstractColumnEvaluator {

    private final CompiledScript script;

    public ScriptColumnEvaluator(CompiledScript script) {
        this.script = script;
    }

    @Override
    public Object evaluate(Bindings data) throws Exception {
        // Null bindings return null without running the script.
        if (data == null) {
            return null;
        }
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(data, ScriptContext.ENGINE_SCOPE);
        // All calls share one compiled script, so evaluations on it are serialized, while each
        // call still uses its own context.
        synchronized (this.script) {
            return this.script.eval(context);
        }
    }

    @Override
    public String toString() {
        return script.toString();
    }
}
