/*
 * Maps each entry of a report's processMonitorLogSummarys list to a row of the
 * summaryreport_process_optimizer_summary_logs table. The constructor registers identity columns,
 * per-action and per-priority counts, and CPU, memory and foreground-time figures.
 * getObjectMapList returns the list one level below the data root. isValidValue keeps only entries
 * that pass the superclass check and carry pid, sessionId, processName and processOwnerName.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportProcessMonitorLogSummarysCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessMonitorLogSummarysCopyInConverter(
	    PartitionUtil partitionUtil) throws ScriptException {
	super(partitionUtil);

	addNumberColumn("pid", "pid", false);
	addNumberColumn("session_id", "sessionId", false);
	addColumn("process_name", "processName");
	addColumn("process_owner_name", "processOwnerName");
	addColumn("profile_name", "profileName");
	addNumberColumn("total_action_count", "totalActionCount", true);
	addNumberColumn("trim_memory_action_count", "trimMemoryActionCount",
		true);
	addNumberColumn("terminate_action_count", "terminateActionCount",
		true);
	addNumberColumn("raise_action_count", "raiseActionCount", true);
	addNumberColumn("lower_action_count", "lowerActionCount", true);
	// The foreground count is read from windowForegroundCount, a key whose name does not follow
	// the column name.
	addNumberColumn("foreground_action_count", "windowForegroundCount",
		true);
	addNumberColumn("low_priority_count", "lowPriorityCount", true);
	addNumberColumn("below_normal_priority_count",
		"belowNormalPriorityCount", true);
	addNumberColumn("normal_priority_count", "normalPriorityCount", true);
	addNumberColumn("above_normal_priority_count",
		"aboveNormalPriorityCount", true);
	addNumberColumn("high_priority_count", "highPriorityCount", true);
	addNumberColumn("avg_process_cpu_percent", "avgCpuPercent", false);
	addNumberColumn("avg_mem_before", "averageMemoryBefore", false);
	addNumberColumn("avg_mem_saving", "averageMemorySaving", false);
	addNumberColumn("total_mem_saving", "totalMemorySaving", false);
	addNumberColumn("total_fg_time_sec", "foregroundTimeSeconds", false);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
	// Partitions get a key of node, report dates, pid, session and process name, so two entries
	// that differ only in owner or profile collide on that key.
	return "alter table %%PARTNAME%% add primary key "
		+ " (node_id, start_date, end_date, pid, session_id, process_name);";
    }

    @Override
    protected String getBaseTableName() {
	return "summaryreport_process_optimizer_summary_logs";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
	return false;
    }

    @Override
    public int getDataRootDepth() {
	return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj,
	    final int depth) {
	return (List<Map<String, ?>>) obj.get("processMonitorLogSummarys");
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj,
	    Map<String, Object> copyState) {
	// The superclass check runs first and short-circuits. processOwnerName is required even though
	// it is not a key column, so an entry missing only the owner is dropped.
	return super.isValidValue(bindings, obj, copyState)
		&&
		obj.get("pid") != null
		&&
		obj.get("sessionId") != null
		&&
		obj.get("processName") != null
		&&
		obj.get("processOwnerName") != null;
    }

}
