/*
 * Turns the spawners listed under each application entry into rows for the zombie stats table, one
 * row per spawner. Each spawner map first keeps its own name and id as spawn_name and spawn_id. It
 * then receives the parent's pid, name, owner, desktop application id and times, so a row carries
 * both the spawner and the process it belongs to. Duplicate tracking is on, keyed by spawner and
 * process identity.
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

public class SummaryReportProcessStatsZombieCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessStatsZombieCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("pid", "pid");
        addColumn("name", "name");
        addColumn("owner_name", "ownerName");
        addNumberColumn("owner_id", "ownerId", false);
        addNumberColumn("desk_app_id", "desktopApplicationId", false);
        // These times belong to the parent process and are copied onto each spawner in
        // getObjectMapList.
        addColumn("pr_start_time", new EpochTimestampColumnEvaluator("startTime"));
        addColumn("pr_end_time", new EpochTimestampColumnEvaluator("endTime"));
        // spawn_name and spawn_id are not input fields as such; getObjectMapList sets them from
        // each spawner's own name and id.
        addColumn("spawn_name", "spawn_name");
        addNumberColumn("spawn_pid", "spawn_id", false);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // A spawner appears once per process, node and date range, and the spawn_pid column is
        // filled from the computed spawn_id.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, pid, name, spawn_name, spawn_pid);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats_zombie_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        // Returns null when applicationStatistics is absent, and applications without spawners
        // contribute nothing.
        final List appStats = (List) obj.get("applicationStatistics");
        List<Map<String, ?>> allSpawnStats = null;
        List<Map<String, Object>> swStats = null;
        if (appStats != null) {
            allSpawnStats = new ArrayList(appStats.size());
            for (final Object appStatEntry : appStats) {
                final Map<String, ?> appStat = (Map<String, ?>) appStatEntry;
                swStats = (List) appStat.get("spawners");
                if (swStats != null) {
                    final Object pid = appStat.get("pid");
                    final Object name = appStat.get("name");
                    final Object ownerName = appStat.get("ownerName");
                    final Object ownerId = appStat.get("ownerId");
                    final Object deskAppId = appStat.get("desktopApplicationId");
                    final Object prStartTime = appStat.get("startTime");
                    final Object prEndTime = appStat.get("endTime");
                    // Spawner maps are edited in place and added directly, not copied.
                    for (final Object swStatEntry : swStats) {
                        final Map<String, Object> swStat = (Map<String, Object>) swStatEntry;
                        // These two copies must come before name is overwritten below. For a
                        // spawner {name: sp, id: 7} under process 100 named proc, the row ends as
                        // spawn_name sp, spawn_id 7, name proc, pid 100.
                        swStat.put("spawn_name", swStat.get("name"));
                        swStat.put("spawn_id", swStat.get("id"));
                        swStat.put("pid", pid);
                        swStat.put("name", name);
                        swStat.put("ownerName", ownerName);
                        swStat.put("ownerId", ownerId);
                        swStat.put("desktopApplicationId", deskAppId);
                        swStat.put("startTime", prStartTime);
                        swStat.put("endTime", prEndTime);
                        allSpawnStats.add(swStat);
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Created spawner details list: {}", allSpawnStats);
        }
        return allSpawnStats;
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // The hash covers the primary key fields, so key-equal rows from different owners count as
        // duplicates.
        return new HashCodeBuilder().append(obj.get("spawn_name")).append(obj.get("spawn_id")).append(obj.get("pid")).
                append(obj.get("name")).toHashCode();
    }
}
