/*
 * Loads profile disk container statistics into the profile container stats table, one row per user
 * of each container. getObjectMapList takes the profileDiskStatistics list at depth 0 and each
 * container's users at other depths. At depth 1 getBindings stores the container entry under
 * containerStat, so the containerStat columns and isValidValue can read it while user rows are
 * built. Rows lacking a container identity field or the user's name or session are rejected.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportProfileDiskStatisticsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportProfileDiskStatisticsCopyInConverter(final PartitionUtil partitionUtil)
            throws ScriptException {
        super(partitionUtil);
        // Keys with the containerStat prefix read from the container entry bound in getBindings,
        // and the rest read from the user entry itself.
        addColumn("type", "containerStat.type");
        addColumn("name", "containerStat.name");
        addColumn("version", "containerStat.version");
        addColumn("label", "containerStat.label");
        addColumn("device_id", "containerStat.deviceId");
        addNumberColumn("total_alloc_kb", "containerStat.totalAllocated", true);
        addNumberColumn("average_used_kb", "containerStat.averageUsed", true);
        addNumberColumn("user_id", "userId", false);
        addNumberColumn("session", "sessionId", false);
        addColumn("username", "name");
        addColumn("vhd_path", "vhdPath");
        addNumberColumn("vhd_size_kb", "vhdSize", false);
        addNumberColumn("vhd_min_size_kb", "vhdSizeMin", false);
        addNumberColumn("vhd_max_size_kb", "vhdSizeMax", false);
        addNumberColumn("vhd_mount_time_ms", "diskMountTimeMs", false);
        addArrayColumn("vhd_used_trend_raw_kb", "usedTrend.raw");
    }

    @Override
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj,
                                   final Map<String, Object> copyState) {
        // A row passes only when every primary key part taken from the data is present: type,
        // version, label, username via name, and session via sessionId. deviceId is required as
        // well, though it is not part of the key.
        return super.isValidValue(bindings, obj, copyState)
                && bindings.get("containerStat") != null
                && ((Map) bindings.get("containerStat")).get("type") != null
                && ((Map) bindings.get("containerStat")).get("version") != null
                && ((Map) bindings.get("containerStat")).get("label") != null
                && ((Map) bindings.get("containerStat")).get("deviceId") != null
                && obj.get("name") != null
                && obj.get("sessionId") != null;
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, type, version, label, username, session);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_profile_container_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 2;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        return (List) (depth == 0 ? obj.get("profileDiskStatistics") : obj.get("users"));
    }

    @Override
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        final Bindings bindings = super.getBindings(obj, currentBindings, depth);
        switch (depth) {
            case 1:
                // A missing version becomes an empty string in the container map itself before
                // binding, so such containers pass the version check in isValidValue and store an
                // empty string in the version key column.
                if (obj.get("version") == null) {
                    getLog().warn("Version is null, setting to empty for now");
                    ((Map) obj).put("version", "");
                }
                bindings.put("containerStat", obj);
                break;
            default:
                break;
        }
        return bindings;
    }
}
