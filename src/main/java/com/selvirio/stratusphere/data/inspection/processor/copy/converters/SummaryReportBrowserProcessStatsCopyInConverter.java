/*
 * Turns each process of each browser in a summary report into a row. It reads browserStatistics at
 * depth 0 and each browser's processes below it. Depth 1 bindings carry the browser's type and
 * sessionId down to the process rows, and each process's processId fills the pid column.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportBrowserProcessStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportBrowserProcessStatsCopyInConverter(final PartitionUtil partitionUtil) throws
            ScriptException, NoSuchMethodException {
        super(partitionUtil);
        addColumn("type", "type");
        addColumn("session_id", "sessionId");
        addColumn("pid", "processId");
        addColumn("details", new HstoreColumnEvaluator(ColumnEvaluator.ROW_DATA_TOKEN));
        addColumn("user_name", "userName");
        addColumn("user_id", "userId");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // The primary key covers node, dates, browser type and pid, so two processes with the same
        // pid and type in one period cannot both be stored.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, type, pid);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_browser_process_stats";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    public int getDataRootDepth() {
        return 2;
    }

    @Override
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        Bindings bindings = super.getBindings(obj, currentBindings, depth);
        switch (depth) {
            case 1:
                bindings.put("type", obj.get("type"));
                bindings.put("sessionId", obj.get("sessionId"));
                break;
            default:
                break;
        }
        return bindings;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        // Depth 0 selects browserStatistics and any other depth selects processes. Either yields
        // null when its key is absent.
        return (List<Map<String, ?>>) (depth == 0 ? obj.get("browserStatistics") : obj.get("processes"));
    }
}
