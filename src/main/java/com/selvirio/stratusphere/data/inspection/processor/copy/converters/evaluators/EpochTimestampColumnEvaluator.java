/*
 * Reads an epoch value in milliseconds at the path and returns it as an XSD date-time value, or
 * null when the path yields nothing. Shared instances cover reportStartDate and reportEndDate.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import com.trustednetworktech.common.util.DateUtil;

import java.util.Date;

import javax.script.Bindings;

public class EpochTimestampColumnEvaluator extends VariablePathColumnEvaluator {

    public static final EpochTimestampColumnEvaluator REPORT_START_DATE = new EpochTimestampColumnEvaluator("reportStartDate");
    public static final EpochTimestampColumnEvaluator REPORT_END_DATE = new EpochTimestampColumnEvaluator("reportEndDate");

    public EpochTimestampColumnEvaluator(String path) {
        super(path, null);
    }

    @Override
    public Object evaluate(Bindings bindings) throws Exception {
        // The value must be a Long; an Integer or any other number type fails this cast.
        Long epochValue = (Long)super.evaluate(bindings);
        return epochValue != null ? DateUtil.toXsdDateTimeType(new Date(epochValue)) : null;
    }
}
