/*
 * Produces rows of summaryreport_machine_health_software_stats from the productStatus entries
 * under machineHealthStatistics. The sub-map in between is chosen by statPath, so one class serves
 * several product kinds, and each instance fixes a type value that it passes to the type column.
 * Scan and signature update times go through EpochTimestampColumnEvaluator.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.collect.Lists;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SummaryReportMachineHealthSoftwareStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    /**
     * Key under machineHealthStatistics whose map holds this instance's productStatus list.
     */
    private final String statPath;
    private final String type;

    public SummaryReportMachineHealthSoftwareStatsCopyInConverter(String statPath, String type, PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        this.statPath = statPath;
        this.type = type;

        addColumn("type", "type", type);
        addColumn("enabled", "enabled");
        addColumn("provider", "providerName");
        addColumn("last_scan_time", new EpochTimestampColumnEvaluator("lastScanTime"));
        addColumn("last_sig_update_time", new EpochTimestampColumnEvaluator("lastSignatureUpdateTime"));
        addColumn("threat_count", "threatCount");
        addColumn("sig_up_to_date", "signaturesUpToDate");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Rows are unique per node, report window, type and provider, so two productStatus entries
        // with the same providerName under one statPath would share a key.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, type, provider);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_machine_health_software_stats";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    public int getDataRootDepth() {
        return 3;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        switch (depth) {
            case 0:
                return Lists.newArrayList((Map<String, ?>) obj.get("machineHealthStatistics"));
            case 1:
                // A missing statPath map gives a one-element list holding null, and the default
                // case then returns null for it.
                return obj != null ? Lists.newArrayList((Map<String, ?>) obj.get(statPath)) : null;
            default:
                return obj != null ? (List<Map<String, ?>>) obj.get("productStatus") : null;
        }
    }
}
