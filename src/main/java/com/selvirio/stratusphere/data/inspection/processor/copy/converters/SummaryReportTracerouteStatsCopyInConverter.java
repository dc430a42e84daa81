/*
 * Loads the tracerouteStatistics list into the traceroute stats table, one row per entry. Rows are
 * keyed by input and port within a node and date range, and duplicate tracking uses the same input
 * and port pair. The details column is filled by a dedicated evaluator rather than a plain key
 * lookup.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.TracerouteStatsDetailsHstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportTracerouteStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportTracerouteStatsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("input", "input");
        addColumn("name", "name");
        addNumberColumn("port", "port", true);
        // The evaluator is given "row" instead of an entry key, so what it reads is decided inside
        // the evaluator.
        addColumn("details", new TracerouteStatsDetailsHstoreColumnEvaluator("row"));
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Two statements sit in one string: the primary key on input and port, then a plain index
        // on name, which the key does not cover.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, input, port); "
                + "create index %%TBLNAME%%_name on %%PARTNAME%%  (name);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_traceroute_stats";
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
        // The list is returned as is, so a missing tracerouteStatistics gives null.
        return (List) obj.get("tracerouteStatistics");
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // The hash covers the primary key fields, so entries that differ only by name count as
        // duplicates.
        return new HashCodeBuilder().append(obj.get("input")).append(obj.get("port")).
                toHashCode();
    }
}
