/*
 * Maps each entry of a report's applicationStatistics list to a wide row of
 * summaryreport_process_stats. The row covers memory, CPU, I/O, page-fault, graphics and
 * input-delay statistics, each with its normalized and raw trend arrays. The constructor registers
 * those columns in order; getObjectMapList supplies the list one level below the data root, and
 * isValidValue additionally requires a pid. getBindings runs per entry and, at depth 1, matches
 * the entry's gpuPciId or npuDeviceId against the node's hardware lists so the gpuInfo.id and
 * npuInfo.id column paths can resolve. The inner evaluator computes active seconds from the report
 * and process times.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.AbstractColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ApplicationServiceIdsColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ProcessStatsDetailsHstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class SummaryReportProcessStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessStatsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("pid", "pid");
        addColumn("name", "name");
        addColumn("desk_app_id", "desktopApplicationId");
        addNumberColumn("mem_peak", "peakMemory", true);
        addNumberColumn("mem_avg", "averageMemory", true);
        // Each trend pair reads the normalized and raw arrays from one nested object, for example
        // memoryTrends.normalized and memoryTrends.raw.
        addArrayColumn("mem_trend_ary", "memoryTrends.normalized");
        addArrayColumn("mem_trend_ary_raw", "memoryTrends.raw");
        addNumberColumn("cpu_peak_user", "peakCpuUser", true);
        addNumberColumn("cpu_avg_user", "averageCpuUser", true);
        addNumberColumn("cpu_min_user", "minCpuUser", true);
        addNumberColumn("cpu_total_user", "totalCpuUser", true);
        addArrayColumn("cpu_trend_user_ary", "cpuTrendsUser.normalized");
        addArrayColumn("cpu_trend_user_ary_raw", "cpuTrendsUser.raw");
        addNumberColumn("cpu_peak_sys", "peakCpuSystem", true);
        addNumberColumn("cpu_avg_sys", "averageCpuSystem", true);
        addNumberColumn("cpu_min_sys", "minCpuSystem", true);
        addNumberColumn("cpu_total_sys", "totalCpuSystem", true);
        addArrayColumn("cpu_trend_sys_ary", "cpuTrendsSystem.normalized");
        addArrayColumn("cpu_trend_sys_ary_raw", "cpuTrendsSystem.raw");
        addNumberColumn("io_peak", "peakIo", true);
        addNumberColumn("io_avg", "averageIo", true);
        addArrayColumn("io_trend_ary", "ioTrends.normalized");
        addArrayColumn("io_trend_ary_raw", "ioTrends.raw");
        addNumberColumn("pf_peak", "peakPageFault", true);
        addNumberColumn("pf_avg", "averagePageFault", true);
        addArrayColumn("pf_trend_ary", "pageFaultTrends.normalized");
        addArrayColumn("pf_trend_ary_raw", "pageFaultTrends.raw");
        addColumn("launch_delay_ms", "launchDelayMs");
        addColumn("owner_name", "ownerName");
        addColumn("owner_id", "ownerId");
        // Process start and end are converted by EpochTimestampColumnEvaluator from the entry's
        // startTime and endTime; the same raw values also drive secs_active.
        addColumn("pr_start_time", new EpochTimestampColumnEvaluator("startTime"));
        addColumn("pr_end_time", new EpochTimestampColumnEvaluator("endTime"));
        addColumn("graph_peak", "graphicsIntensityPeak");
        addColumn("graph_avg", "graphicsIntensityAverage");
        addColumn("graph_min", "graphicsIntensityMin");
        addArrayColumn("graph_trend_ary", "graphicsIntensityTrends.normalized");
        addArrayColumn("graph_trend_ary_raw", "graphicsIntensityTrends.raw");
        addColumn("non_responsive", "nonResponsive");
        // The script yields 1 only when nonResponsive is present and equal to true; a missing,
        // null or false value gives 0, while non_responsive above stores the raw value.
        addColumnScript("anr_count", "row.get('nonResponsive') != null && row.get('nonResponsive') == true ? 1 : 0");
        addColumn("window_title", "windowTitle");
        addColumn("first_record", "firstRecord");
        // os_id is read through nodeInfo, the same name that getBindings looks up in the current
        // bindings for hardware information.
        addColumn("os_id", "nodeInfo.osInformation.id");
        addNumberColumn("read_io_peak", "peakReadIo", true);
        addNumberColumn("read_io_avg", "averageReadIo", true);
        addNumberColumn("read_io_min", "minReadIo", true);
        addArrayColumn("read_io_trend_ary", "readIoTrends.normalized");
        addArrayColumn("read_io_trend_ary_raw", "readIoTrends.raw");
        addNumberColumn("read_iops_peak", "peakReadIops", true);
        addNumberColumn("read_iops_avg", "averageReadIops", true);
        addNumberColumn("read_iops_min", "minReadIops", true);
        addArrayColumn("read_iops_trend_ary", "readIopsTrends.normalized");
        addArrayColumn("read_iops_trend_ary_raw", "readIopsTrends.raw");
        addNumberColumn("write_io_peak", "peakWriteIo", true);
        addNumberColumn("write_io_avg", "averageWriteIo", true);
        addNumberColumn("write_io_min", "minWriteIo", true);
        addArrayColumn("write_io_trend_ary", "writeIoTrends.normalized");
        addArrayColumn("write_io_trend_ary_raw", "writeIoTrends.raw");
        addNumberColumn("write_iops_peak", "peakWriteIops", true);
        addNumberColumn("write_iops_avg", "averageWriteIops", true);
        addNumberColumn("write_iops_min", "minWriteIops", true);
        addArrayColumn("write_iops_trend_ary", "writeIopsTrends.normalized");
        addArrayColumn("write_iops_trend_ary_raw", "writeIopsTrends.raw");
        addColumn("args", "arguments");
        // secs_active is computed by the inner evaluator below from the report and process times
        // rather than read from the entry.
        addColumn("secs_active", new ProcessActiveTimeColumnEvaluator());
        addColumn("service_ids", new ApplicationServiceIdsColumnEvaluator("services"));
        addColumn("details", new ProcessStatsDetailsHstoreColumnEvaluator("row"));
        // These paths resolve only when getBindings has put a matching gpuInfo or npuInfo map into
        // the bindings for this entry.
        addNumberColumn("node_hardware_gpu_id", "gpuInfo.id", false);
        addNumberColumn("node_hardware_npu_id", "npuInfo.id", false);
        addColumn("path", "path");
        addNumberColumn("input_delay_ms_min", "userInputDelayStatistics.minUsed", false);
        addNumberColumn("input_delay_ms_max", "userInputDelayStatistics.peakUsed", false);
        addNumberColumn("input_delay_ms_avg", "userInputDelayStatistics.averageUsed", false);
        addArrayColumn("input_delay_ms_trend_ary_raw", "userInputDelayStatistics.trends.raw");
        addColumn("type", "type");
        addColumn("category", "category");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // The key is node, report dates, pid and process name; the extra statement indexes
        // desk_app_id on each partition, with %%TBLNAME%% giving the index its name prefix.
        return "alter table %%PARTNAME%% add primary key "
                + "(node_id, start_date, end_date, pid, name); create index %%TBLNAME%%_desk_app on %%PARTNAME%%  (desk_app_id);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        return (List<Map<String, ?>>) obj.get("applicationStatistics");
    }

    @Override
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj, final Map<String, Object> copyState) {
        // Entries without a pid are dropped after the superclass check, since pid is a key column.
        return super.isValidValue(bindings, obj, copyState) && obj.get("pid") != null;
    }

    @Override
    public Bindings getBindings(Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        // Starts from the superclass bindings and only adds gpuInfo or npuInfo to them; the
        // returned object is the one the superclass produced.
        Bindings bindings = super.getBindings(obj, currentBindings, depth);
        final Object gpuPciId = obj.get("gpuPciId");
        final Object npuDeviceId = obj.get("npuDeviceId");
        // Only entries at depth 1, matching the data root depth, that name a GPU or NPU are
        // matched; all others get the superclass bindings untouched.
        if (depth == 1 && (gpuPciId != null || npuDeviceId != null)) {
            @SuppressWarnings("unchecked")
            Map<String, ?> infoMap = (Map<String, ?>) currentBindings.get("nodeInfo");
            infoMap = (Map<String, ?>) infoMap.get("hardwareInformation");
            if (infoMap != null) {
                List<Map<String, ?>> gpuList = (List<Map<String, ?>>) infoMap.get("gpus");
                List<Map<String, ?>> npuList = (List<Map<String, ?>>) infoMap.get("npus");
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Attempting to associate hardware GPUs {}, NPUS {} with stats {}", gpuList, npuList, obj);
                }
                if (gpuPciId != null && gpuList != null) {
                    for (final Map<String, ?> gpuInfo : gpuList) {
                        // EqualsBuilder compares with equals, so the ids must also match in type:
                        // a pciId stored as Integer 3 does not match a gpuPciId of Long 3. The
                        // loop does not stop at the first hit, so when several entries share the
                        // id, the last one wins.
                        if (new EqualsBuilder().append(gpuInfo.get("pciId"), gpuPciId).isEquals()) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Initializing GPU info bindings to {}", gpuInfo);
                            }
                            bindings.put("gpuInfo", gpuInfo);
                        }
                    }
                }
                if (npuDeviceId != null && npuList != null) {
                    for (final Map<String, ?> npuInfo : npuList) {
                        // NPUs are matched on their id key against npuDeviceId, with the same
                        // last-match-wins loop.
                        if (new EqualsBuilder().append(npuInfo.get("id"), npuDeviceId).isEquals()) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Initializing NPU info bindings to {}", npuInfo);
                            }
                            bindings.put("npuInfo", npuInfo);
                        }
                    }
                }

                // A warning is logged when an id was given but no hardware entry matched, which
                // leaves the gpuInfo or npuInfo column paths without a source.
                if (gpuPciId != null && bindings.get("gpuInfo") == null) {
                    getLog().warn("No GPU matched for stat record {}, available {}", obj, gpuList);
                }
                if (npuDeviceId != null && bindings.get("npuInfo") == null) {
                    getLog().warn("No NPU matched for stat record {}, available {}", obj, npuList);
                }

            }
        }

        return bindings;
    }

    // Seconds the process was active, clipped to the report's time range.
    private class ProcessActiveTimeColumnEvaluator extends AbstractColumnEvaluator {

        public ProcessActiveTimeColumnEvaluator() {
        }

        @Override
        public Object evaluate(final Bindings bindings) throws Exception {
            // Times are epoch milliseconds, turned into seconds by the division by 1000. Both
            // report dates must be present, since they are compared against and unboxed.
            final Long reportStartTime = (Long) bindings.get("reportStartDate");
            final Long reportEndTime = (Long) bindings.get("reportEndDate");
            final Long processStartTime = (Long) ((Map<String, ?>) bindings.get(ROW_DATA_TOKEN)).get("startTime");
            final Long processEndTime = (Long) ((Map<String, ?>) bindings.get(ROW_DATA_TOKEN)).get("endTime");
            // The end is the process end only if it lies strictly inside the report range,
            // otherwise the report end; the start is the process start only if it is after the
            // report start. Example: for a report from 0 to 3,600,000 ms and a process starting at
            // 600,000 with a null end, the result is (3,600,000 - 600,000) / 1000 = 3000 seconds.
            // A process start later than the chosen end gives a negative count.
            return (int) (((processEndTime != null && processEndTime.compareTo(reportEndTime) < 0 && processEndTime.compareTo(reportStartTime) > 0 ? processEndTime
                    : reportEndTime) - (processStartTime != null && processStartTime.compareTo(reportStartTime) > 0 ? processStartTime
                    : reportStartTime)) / 1000);
        }

    }
}
