/*
 * Stores a report's location map, when present, as one row of summaryreport_machine_location_stats
 * with its coordinates and place names. Only locations with both latitude and longitude pass
 * isValidValue, so city, state and country alone are not enough.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportMachineLocationInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportMachineLocationInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        // Latitude and longitude go through addNumberColumn, unlike the text columns below.
        addNumberColumn("latitude", "latitude", false);
        addNumberColumn("longitude", "longitude", false);
        addColumn("city", "city");
        addColumn("state", "state");
        addColumn("country", "country");
        addColumn("inferred", "inferred");
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        return super.isValidValue(bindings, obj, copyState) && obj.get("latitude") != null && obj.get("longitude") != null;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_machine_location_stats";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        Map<String, ?> location = (Map<String, ?>)obj.get("location");
        // singletonList gives an immutable one-element list, and a missing location yields null.
        return location != null ? Collections.singletonList(location)  : null;
    }
}
