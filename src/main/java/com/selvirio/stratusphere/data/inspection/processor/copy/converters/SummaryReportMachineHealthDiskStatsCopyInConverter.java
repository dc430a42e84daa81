/*
 * Turns the disk encryption entries nested under machineHealthStatistics and then securityStatus
 * into rows of summaryreport_machine_health_disk_stats, one for each diskEncryptionStatus entry
 * that has a name. getObjectMapList walks this nesting by depth, and the encrypted column is
 * filled from each entry's enabled key.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.collect.Lists;
import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportMachineHealthDiskStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    public SummaryReportMachineHealthDiskStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        addColumn("name", "name");
        addColumn("encrypted", "enabled");
        addColumn("provider", "providerName");
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        return super.isValidValue(bindings, obj, copyState) && obj.get("name") != null;
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Rows are keyed by disk name within each node and report window.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_machine_health_disk_stats";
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
        // Depths 0 and 1 wrap a single map in a one-element list. A missing map becomes a list
        // holding null, which is why the later cases test obj for null before reading it.
        switch (depth) {
            case 0:
                return Lists.newArrayList((Map<String, ?>) obj.get("machineHealthStatistics"));
            case 1:
                return obj != null ? Lists.newArrayList((Map<String, ?>) obj.get("securityStatus")) : null;
            default:
                return obj != null ? (List<Map<String, ?>>) obj.get("diskEncryptionStatus") : null;
        }
    }
}
