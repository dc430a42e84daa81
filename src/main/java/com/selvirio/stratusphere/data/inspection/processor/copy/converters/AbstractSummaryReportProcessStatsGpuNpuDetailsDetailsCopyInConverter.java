/*
 * Turns per-process GPU or NPU usage details, nested in each application statistic of a summary
 * report, into one row per detail entry. getObjectMapList flattens the nested lists and copies the
 * parent process fields into each detail map: pid, name, owner, desktop application id, start time
 * and end time. The columns, the validity check and the duplicate hash then read these as plain
 * fields. Subclasses choose which nested list to read through getDetailsListName. Rows lacking
 * engine type, name, owner name, pid or start time are dropped, and repeated key values are
 * tracked through getUniqueHashCode.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class AbstractSummaryReportProcessStatsGpuNpuDetailsDetailsCopyInConverter
        extends AbstractSummaryReportCopyInConverter {

    public AbstractSummaryReportProcessStatsGpuNpuDetailsDetailsCopyInConverter(final PartitionUtil partitionUtil)
            throws ScriptException {
        super(partitionUtil);
        addColumn("pid", "pid");
        addColumn("name", "name");
        addColumn("owner_name", "ownerName");
        addNumberColumn("owner_id", "ownerId", false);
        addNumberColumn("desk_app_id", "desktopApplicationId", false);
        // Start and end times go through an epoch timestamp evaluator rather than being copied as
        // they are.
        addColumn("pr_start_time", new EpochTimestampColumnEvaluator("startTime"));
        addColumn("pr_end_time", new EpochTimestampColumnEvaluator("endTime"));
        addColumn("engine_type", "engineType", "");
        addNumberColumn("usage", "usage", true);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // The primary key matches the fields hashed in getUniqueHashCode, apart from the node and
        // date columns.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, pid, name, pr_start_time, engine_type);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    /**
     * Only one list level is walked by the base; getObjectMapList handles the nesting under each
     * application statistic itself.
     */
    @Override
    public int getDataRootDepth() {
        return 1;
    }

    /**
     * Key in each application statistic under which its GPU or NPU detail list is found.
     */
    protected abstract String getDetailsListName();

    /**
     * Returns null, not an empty list, when applicationStatistics is absent, and an empty list
     * when no application statistic has a detail list. Detail maps are changed in place, so any
     * pid, name or other copied field they held is overwritten by the parent's value, even with
     * null. Example: an app stat with pid 42 and two detail entries yields two rows, both with pid
     * 42.
     */
    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        List<Map<String, ?>> appStats = (List<Map<String, ?>>) obj.get("applicationStatistics"),
                allProcGpuNpuStats = null;
        List<Map<String, Object>> npuGpuStats;
        if (appStats != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Associating details and application statistics");
            }
            allProcGpuNpuStats = new ArrayList<>(appStats.size());
            for (Map<String, ?> appStat: appStats) {
                npuGpuStats = (List<Map<String, Object>>) appStat.get(getDetailsListName());
                if (npuGpuStats != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Processing NPU/GPU details, parent app stat: {}", appStat);
                    }
                    Object
                            pid = appStat.get("pid"),
                            name = appStat.get("name"),
                            ownerName = appStat.get("ownerName"),
                            ownerId = appStat.get("ownerId"),
                            deskAppId = appStat.get("desktopApplicationId"),
                            prStartTime = appStat.get("startTime"),
                            prEndTime = appStat.get("endTime");
                    for (Map<String, Object> gpuNpuStat: npuGpuStats) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Processing NPU/GPU details: {}", gpuNpuStat);
                        }
                        gpuNpuStat.put("pid", pid);
                        gpuNpuStat.put("name", name);
                        gpuNpuStat.put("ownerName", ownerName);
                        gpuNpuStat.put("ownerId", ownerId);
                        gpuNpuStat.put("desktopApplicationId", deskAppId);
                        gpuNpuStat.put("startTime", prStartTime);
                        gpuNpuStat.put("endTime", prEndTime);
                        allProcGpuNpuStats.add(gpuNpuStat);
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Created process GPU/NPU details list: {}", allProcGpuNpuStats);
        }
        return allProcGpuNpuStats;
    }

    @Override
    protected boolean isTrackUniqueValues() {
        // rows are told apart by the hash code of the primary key fields, see getUniqueHashCode
        return true;
    }

    /**
     * The fields checked here were copied into obj from the parent application statistic.
     * ownerName is required even though it is not part of the hash.
     */
    @Override
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj,
                                   final Map<String, Object> copyState) {
        return super.isValidValue(bindings, obj, copyState) &&
                obj.get("engineType") != null &&
                obj.get("name") != null &&
                obj.get("ownerName") != null &&
                obj.get("pid") != null &&
                obj.get("startTime") != null;
    }

    @Override
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // Hashes the primary key fields, so equal keys within a copy are counted as duplicates.
        return new HashCodeBuilder().append(obj.get("engineType"))
                .append(obj.get("name"))
                .append(obj.get("pid"))
                .append(obj.get("startTime"))
                .toHashCode();
    }
}
