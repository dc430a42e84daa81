/*
 * Points the shared GPU/NPU details base converter at the npuDetails list and the NPU details
 * table, and adds nothing more than these two values and the constructor.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import javax.script.ScriptException;

public class SummaryReportProcessStatsNpuDetailsDetailsCopyInConverter extends
        AbstractSummaryReportProcessStatsGpuNpuDetailsDetailsCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportProcessStatsNpuDetailsDetailsCopyInConverter(final PartitionUtil partitionUtil)
            throws ScriptException {
        super(partitionUtil);
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats_npu_details";
    }

    @Override
    protected String getDetailsListName() {
        return "npuDetails";
    }
}
