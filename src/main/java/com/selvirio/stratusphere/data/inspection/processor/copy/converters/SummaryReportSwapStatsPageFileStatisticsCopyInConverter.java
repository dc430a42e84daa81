/*
 * Loads page file rows into the page file stats table, one per entry of
 * swapStatistics.pageFileStatistics. At depth 0 getObjectMapList wraps the single swapStatistics
 * map in a new list. At other depths it returns that map's pageFileStatistics list. Entries
 * without a location are rejected.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.collect.Lists;
import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportSwapStatsPageFileStatisticsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportSwapStatsPageFileStatisticsCopyInConverter(final PartitionUtil partitionUtil)
            throws ScriptException {
        super(partitionUtil);

        addColumn("location", "location");
        addColumn("mgmt", "managementType");
        addNumberColumn("init_size", "initSize", false);
        addNumberColumn("max_size", "maxSize", false);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, location);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_page_file_stats";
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
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj,
                                   final Map<String, Object> copyState) {
        // location is the only key column taken from the entry besides node and date range, so a
        // null here would leave the key incomplete.
        return super.isValidValue(bindings, obj, copyState) && obj.get("location") != null;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        return (List) (depth == 0
                ? Lists.newArrayList((Map) obj.get("swapStatistics"))
                : obj.get("pageFileStatistics"));
    }
}
