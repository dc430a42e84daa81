/*
 * Names the table and the details list key that the GPU/NPU details superclass works with; all
 * other behavior is inherited. Here the key is gpuDetails, and rows go to
 * summaryreport_process_stats_gpu_details.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import javax.script.ScriptException;

public class SummaryReportProcessStatsGpuDetailsDetailsCopyInConverter
        extends AbstractSummaryReportProcessStatsGpuNpuDetailsDetailsCopyInConverter {

    public SummaryReportProcessStatsGpuDetailsDetailsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats_gpu_details";
    }

    @Override
    protected String getDetailsListName() {
        return "gpuDetails";
    }

}
