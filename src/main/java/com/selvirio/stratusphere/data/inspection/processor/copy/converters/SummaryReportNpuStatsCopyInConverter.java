/*
 * Turns each entry of npuStatistics into a row of summaryreport_npu_stats after pairing it with
 * the matching NPU from the node's hardware inventory. At depth 1, getBindings looks up
 * nodeInfo.hardwareInformation.npus and binds, as npuInfo, the NPU whose hardwareId equals the
 * entry's. isValidValue then rejects entries left without that binding, and the
 * node_hardware_npu_id column reads npuInfo.id.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class SummaryReportNpuStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    public SummaryReportNpuStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        addColumn("node_hardware_npu_id", "npuInfo.id");
        addNumberColumn("core_avg", "coreAverageUsed", true);
        addNumberColumn("core_peak", "corePeakUsed", true);
        addNumberColumn("core_min", "coreMinUsed", true);
        addArrayColumn("core_trend_ary", "coreTrends.normalized");
        addArrayColumn("core_trend_ary_raw", "coreTrends.raw");
        addNumberColumn("mem_avg", "memAverageUsed", true);
        addNumberColumn("mem_peak", "memPeakUsed", true);
        addNumberColumn("mem_min", "memMinUsed", true);
        addArrayColumn("mem_trend_ary", "memTrends.normalized");
        addArrayColumn("mem_trend_ary_raw", "memTrends.raw");
        addColumn("details", new HstoreColumnEvaluator("detailsMap"));
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, node_hardware_npu_id);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_npu_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        // Entries with no matched hardware are dropped here rather than written without an NPU id,
        // which is part of the key.
        return super.isValidValue(bindings, obj, copyState) && bindings.get("npuInfo") != null;
    }

    @Override
    public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
        Bindings bindings = super.getBindings(obj, currentBindings, depth);

        if (depth == 1) {
            // nodeInfo must already be in the current bindings at depth 1. Only
            // hardwareInformation may be missing, and in that case no match is tried and no
            // warning is logged.
            Map<String, ?> infoMap = (Map<String, ?>) currentBindings.get("nodeInfo");
            infoMap = (Map<String, ?>) infoMap.get("hardwareInformation");

            if (infoMap != null) {
                List<Map<String, ?>> npuList = (List<Map<String, ?>>) infoMap.get("npus");

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Attempting to associate hardware NPUs {} with stats {}", npuList, obj);
                }

                if (npuList != null) {
                    for (Map<String, ?> npuInfo : npuList) {
                        // A stat entry without hardwareId is never matched. EqualsBuilder compares
                        // with equals, so an Integer id and a Long id of the same value do not
                        // match. The loop does not stop at a match, so if several NPUs share the
                        // id, the last one wins.
                        if (obj.get("hardwareId") != null && new EqualsBuilder().append(npuInfo.get("hardwareId"), obj.get("hardwareId")).isEquals()) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Initializing NPU info bindings to {}", npuInfo);
                            }

                            bindings.put("npuInfo", npuInfo);
                        }
                    }
                }

                if (bindings.get("npuInfo") == null) {
                    // This only logs; isValidValue then rejects the record because npuInfo is
                    // unset.
                    getLog().warn("No hardware matched for stat record {}", obj);
                }
            }
        }

        return bindings;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List<Map<String, ?>>) obj.get("npuStatistics");
    }
}
