/*
 * Flattens the fileWriteDetails lists nested under each applicationStatistics entry into rows of
 * summaryreport_process_stats_file_write_details. getObjectMapList copies the owning process's
 * pid, name, owner, desktop application and times into each detail map, so the column paths can
 * read them at row level. isTrackUniqueValues opts in to duplicate tracking, and getUniqueHashCode
 * hashes each row over the same fields that, apart from node and report dates, form the primary
 * key.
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

public class SummaryReportProcessStatsFileWriteDetailsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessStatsFileWriteDetailsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("pid", "pid");
        addColumn("name", "name");
        addColumn("owner_name", "ownerName");
        addNumberColumn("owner_id", "ownerId", false);
        addNumberColumn("desk_app_id", "desktopApplicationId", false);
        addNumberColumn("write_iops", "writeIops", true);
        addColumn("pr_start_time", new EpochTimestampColumnEvaluator("startTime"));
        addColumn("pr_end_time", new EpochTimestampColumnEvaluator("endTime"));

        // path, disk and device are primary-key columns, and each is registered with an empty
        // string as its third argument.
        addColumn("path", "path", "");
        addColumn("disk", "disk", "");
        addColumn("device", "device", "");
        addNumberColumn("write_total_kb", "writeKBTotal", true);
        addNumberColumn("write_rate_kbps", "writeKBPerSec", true);
        addNumberColumn("response_ms", "responseMs", true);
        addNumberColumn("write_count", "writeCount", true);

    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key "
                + "(node_id, start_date, end_date, pid, name, path, disk, device);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats_file_write_details";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        // Returns null when the report has no applicationStatistics, and an empty list when there
        // are entries but none has fileWriteDetails.
        final List<Map<String, ?>> appStats = (List<Map<String, ?>>) obj.get("applicationStatistics");
        List<Map<String, ?>> allFileWriteStats = null;
        List<Map<String, Object>> swStats = null;
        if (appStats != null) {
            // The number of app entries is only a starting capacity; the list grows with the total
            // count of details.
            allFileWriteStats = new ArrayList<Map<String, ?>>(appStats.size());
            for (final Map<String, ?> appStat : appStats) {
                swStats = (List<Map<String, Object>>) appStat.get("fileWriteDetails");
                if (swStats != null) {
                    final Object pid = appStat.get("pid");
                    final Object name = appStat.get("name");
                    final Object ownerName = appStat.get("ownerName");
                    final Object ownerId = appStat.get("ownerId");
                    final Object deskAppId = appStat.get("desktopApplicationId");
                    final Object prStartTime = appStat.get("startTime");
                    final Object prEndTime = appStat.get("endTime");
                    // copy the owning process info into each file write record
                    for (final Map<String, Object> swStat : swStats) {
                        // The detail maps are changed in place, so the incoming report keeps the
                        // copied keys. Any pid, name or other same-named key already in a detail
                        // is overwritten by its parent's value, null included.
                        swStat.put("pid", pid);
                        swStat.put("name", name);
                        swStat.put("ownerName", ownerName);
                        swStat.put("ownerId", ownerId);
                        swStat.put("desktopApplicationId", deskAppId);
                        swStat.put("startTime", prStartTime);
                        swStat.put("endTime", prEndTime);
                        allFileWriteStats.add(swStat);
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Created file write details list: {}", allFileWriteStats);
        }
        return allFileWriteStats;
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // The hash covers the key columns, so records that would clash on the primary key count as
        // duplicates.
        return new HashCodeBuilder()
                .append(obj.get("disk"))
                .append(obj.get("device"))
                .append(obj.get("path"))
                .append(obj.get("name"))
                .append(obj.get("pid"))
                .toHashCode();
    }
}
