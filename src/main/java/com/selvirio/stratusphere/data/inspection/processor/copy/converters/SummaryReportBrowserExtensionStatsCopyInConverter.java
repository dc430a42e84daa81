/*
 * Turns each browser extension in a summary report into a row. It walks two list levels:
 * browserStatistics at depth 0, then each browser's extensions. At depth 1 the browser's type and
 * sessionId are put into the bindings, so each extension row takes them for its type and
 * session_id columns.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportBrowserExtensionStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportBrowserExtensionStatsCopyInConverter(final PartitionUtil partitionUtil) throws
            ScriptException, NoSuchMethodException {
        super(partitionUtil);
        addColumn("type", "type");
        addColumn("session_id", "sessionId");
        addColumn("name", "name");
        addColumn("version", "version");
        addColumn("details", new HstoreColumnEvaluator(ColumnEvaluator.ROW_DATA_TOKEN));
        addColumn("user_name", "userName");
        addColumn("user_id", "userId");
        // The extension's own id field fills the uniqueid column.
        addColumn("uniqueid", "id");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Empty, so no primary key or other statement is added to new partitions.
        return "";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_browser_extension_stats";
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
        // Depth 0 selects browserStatistics and any other depth selects extensions. Either yields
        // null when its key is absent.
        return (List<Map<String, ?>>) (depth == 0 ? obj.get("browserStatistics") : obj.get("extensions"));
    }
}
