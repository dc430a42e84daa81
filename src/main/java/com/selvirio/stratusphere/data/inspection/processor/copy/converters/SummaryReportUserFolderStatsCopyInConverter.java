/*
 * Configures a copy-in converter that loads per-folder statistics into summaryreport_folder_stats.
 * The constructor registers name, cfgname, count and size columns, and getObjectMapList takes each
 * input object's userFolderStatistics list at data-root depth 1. Unique-value tracking hashes each
 * folder's name and configName. Partitions are not created explicitly; the extra partition SQL
 * adds a primary key and a cfgname index.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportUserFolderStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportUserFolderStatsCopyInConverter( PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("name", "name");
        addColumn("cfgname", "configName");
        addNumberColumn("count", "count", true);
        addNumberColumn("size", "size", true);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date,  name, cfgname); "
                + "create index %%TBLNAME%%_cfgname on %%PARTNAME%%  (cfgname);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_folder_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(Bindings bindings, Map<String, ?> obj) {
        // Hashes the same name and configName values that fill the name and cfgname primary-key
        // columns, so this hash lines up with that key within one node and date range.
        return new HashCodeBuilder().append(obj.get("name"))
                .append(obj.get("configName"))
                .toHashCode();
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List)obj.get("userFolderStatistics");
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }
}
