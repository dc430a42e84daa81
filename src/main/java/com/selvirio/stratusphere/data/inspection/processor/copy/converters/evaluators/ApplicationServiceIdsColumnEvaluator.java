/*
 * Produces an array column of service IDs by matching each element's name against the
 * processedServices list held in the bindings. The base class writes the braces and commas; this
 * class only turns one element into its ID. ignoreNull is set, so elements with no match are left
 * out rather than written as NULL.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;

public class ApplicationServiceIdsColumnEvaluator extends ArrayVariablePathColumnEvaluator {

    public ApplicationServiceIdsColumnEvaluator(String valuePath) {
        super(valuePath, true);
    }

    @Override
    protected String getValueStringImpl(Bindings bindings, Object value) {
        String serviceName = value != null ? (String)((Map)value).get("name") : null;
        String serviceId = null;
        if (getLog().isTraceEnabled()) getLog().trace("Getting ID for service: {}", serviceName);
        if (serviceName != null) {
            List<Map<String, ?>> processedServices = (List<Map<String, ?>>)bindings.get("processedServices");
            if (getLog().isTraceEnabled()) getLog().trace("Checking {} processed services", processedServices != null ? processedServices.size() : 0);
            if (processedServices != null) {
                String serviceInfoName;
                for (Map<String, ?> serviceInfo : processedServices) {
                    serviceInfoName = (String)serviceInfo.get("name");
                    if (getLog().isTraceEnabled()) getLog().trace("Checking service {}", serviceInfoName);
                    // The first processed service with an equal name wins. Its id is converted
                    // with toString, and a null id yields no entry.
                    if (serviceInfoName != null && serviceInfoName.equals(serviceName)) {
                        serviceId = serviceInfo.get("id") != null ? serviceInfo.get("id").toString() : null;
                        break;
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) getLog().trace("Found ID: {}", serviceId);
        return serviceId;
    }
}
