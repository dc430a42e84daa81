/*
 * Writes one row per browser statistic in a summary report, holding its type and session id. Rows
 * are read from the browserStatistics list at a data root depth of 1.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SummaryReportBrowserStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportBrowserStatsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("type", "type");
        addColumn("session_id", "sessionId");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // With this key, each browser type and session appears at most once per node and period in
        // a partition.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, type, session_id);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_browser_stats";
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
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        return (List<Map<String, ?>>) obj.get("browserStatistics");
    }
}
