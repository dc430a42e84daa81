/*
 * Maps each entry of a report's processMonitorLogs list to a row of
 * summaryreport_process_optimizer_logs, recording one action with its process, session, memory and
 * CPU figures. There is no isValidValue override, so every entry is judged only by the superclass.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SummaryReportProcessMonitorLogsCopyInConverter
	extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessMonitorLogsCopyInConverter(
	    PartitionUtil partitionUtil) throws ScriptException {
	super(partitionUtil);
	addNumberColumn("pid", "pid", false);
	addNumberColumn("session_id", "sessionId", false);
	addNumberColumn("session_status", "sessionStatus", false);
	addNumberColumn("memory_working_set_before_kb", "workingSet", false);
	addNumberColumn("memory_working_set_after_kb", "workingSetAfter", false);
	addNumberColumn("machine_cpu_usage_percent", "currentCpuUsage", false);
	addNumberColumn("process_cpu_usage_percent", "processCpuUsage", false);
	addColumn("action", "action");
	// action_time is produced by an EpochTimestampColumnEvaluator reading the entry's time key,
	// not copied directly.
	addColumn("action_time", new EpochTimestampColumnEvaluator("time"));
	addColumn("process_name", "processName");

    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
	// action_time is part of the key, so repeated actions for one pid, session and process name
	// are kept apart only by their times.
	return "alter table %%PARTNAME%% add primary key "
		+ " (node_id, start_date, end_date, pid, session_id, process_name, action_time);";
    }

    @Override
    protected String getBaseTableName() {
	return "summaryreport_process_optimizer_logs";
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
	return (List<Map<String, ?>>) obj.get("processMonitorLogs");
    }
}
