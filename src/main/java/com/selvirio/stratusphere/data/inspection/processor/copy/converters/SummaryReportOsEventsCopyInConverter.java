/*
 * Copies each osEvents entry into a row of summaryreport_os_event_logs, with the event time going
 * through EpochTimestampColumnEvaluator. Unique-value tracking is turned on, and the unique hash
 * is built from the same five source fields that form the partition key besides node and report
 * window, so entries repeating those values hash alike.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportOsEventsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    public SummaryReportOsEventsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        addColumn("log_name", "logName");
        addColumn("log_level", "level");
        addNumberColumn("log_id", "id", false);
        addNumberColumn("log_recordid", "recordId", false);
        addColumn("log_source", "sourceName");
        addColumn("log_time", new EpochTimestampColumnEvaluator("time"));
        addColumn("log_msg", "message");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Key columns log_name, log_level, log_id, log_recordid and log_time come from logName,
        // level, id, recordId and time.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, log_name, log_level, log_id, log_recordid, log_time);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_os_event_logs";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List<Map<String, ?>>) obj.get("osEvents");
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(Bindings bindings, Map<String, ?> obj) {
        // HashCodeBuilder accepts null values, so an entry missing any of these fields still
        // hashes; distinct entries can still share a hash code.
        return new HashCodeBuilder()
                .append(obj.get("logName"))
                .append(obj.get("level"))
                .append(obj.get("id"))
                .append(obj.get("recordId"))
                .append(obj.get("time"))
                .toHashCode();
    }
}
