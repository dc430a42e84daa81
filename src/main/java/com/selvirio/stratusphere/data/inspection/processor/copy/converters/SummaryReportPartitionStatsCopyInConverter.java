/*
 * Fills summaryreport_partition_stats from the partitionStatistics list of each diskStatistics
 * entry, adding is_network and local_type to what the disk/partition parent converter handles.
 * Depth 0 selects the disk list and any deeper depth the partition list. Entries pass only if
 * their average and peak used sizes are both positive.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportPartitionStatsCopyInConverter extends AbstractSummaryReportDiskPartitionStatsCopyInConverter {
    public SummaryReportPartitionStatsCopyInConverter(PartitionUtil partitionUtil, DatastoreDao datastoreDao) throws ScriptException {
        super(partitionUtil, datastoreDao);

        // is_network is true only when type equals 'network'; the raw type is also kept in
        // local_type.
        addColumnScript("is_network", "type.equals('network')");
        addColumn("local_type", "type");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name, disk_id);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_partition_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 2;
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        boolean valid = super.isValidValue(bindings, obj, copyState);

        // The peak check runs only when the average check passed, so at most one warning is logged
        // per entry. Example: averageSizeUsed 0 fails, "no avg used" is logged, and peakSizeUsed
        // is never read.
        if (valid) {
            Number num = (Number) obj.get("averageSizeUsed");
            valid &= num != null && num.doubleValue() > 0;

            if (!valid) {
                getLog().warn("Disk/partition {} has no avg used, ignoring", obj.get("name"));
            }
        }

        if (valid) {
            Number num = (Number) obj.get("peakSizeUsed");
            valid &= num != null && num.doubleValue() > 0;

            if (!valid) {
                getLog().warn("Disk/partition {} has no peak used, ignoring", obj.get("name"));
            }
        }

        return valid;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List<Map<String, ?>>) (depth == 0 ? obj.get("diskStatistics") : obj.get("partitionStatistics"));
    }
}
