/*
 * Serialises the value at the path to JSON text with a shared Gson instance, returning null when
 * the path yields null. Subclasses can supply their own Gson by overriding getGson.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.script.Bindings;

public class JsonColumnEvaluator extends VariablePathColumnEvaluator {

    private static final Gson GSON = new GsonBuilder().create();

    public JsonColumnEvaluator(String path) {
        super(path, null);
    }

    protected Gson getGson() {
        return GSON;
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        Object colValue = super.evaluate(bindings);
        return colValue != null ? getGson().toJson(colValue) : null;
    }

}
