/*
 * Loads subfolder statistics two levels deep into summaryreport_folder_sub_stats. At depth 0
 * getObjectMapList returns the userFolderStatistics list, and at depth 1 it returns each folder's
 * subFolderStatistics. When getBindings visits a depth-1 folder, it stores that folder's name and
 * configName as parentName and parentConfigName. The parent_name and parent_cfgname column scripts
 * and getUniqueHashCode then read those values for the subfolder rows.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportUserFolderSubfolderStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportUserFolderSubfolderStatsCopyInConverter( PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("name", "name");
        addNumberColumn("count", "count", true);
        addNumberColumn("size", "size", true);
        // parentName and parentConfigName are not keys of the subfolder map; getBindings puts them
        // into the bindings, which is where these two columns get their values.
        addColumnScript("parent_name", "parentName");
        addColumnScript("parent_cfgname", "parentConfigName");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, parent_cfgname, parent_name, name);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_folder_sub_stats";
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
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(Bindings bindings, Map<String, ?> obj) {
        // Includes the parent folder's keys from the bindings, so two subfolders with the same
        // name under different folders count as different values, matching the primary key.
        return new HashCodeBuilder().append(obj.get("name"))
                .append(bindings.get("parentConfigName"))
                .append(bindings.get("parentName"))
                .toHashCode();
    }

    @Override
    public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
        Bindings bindings = super.getBindings(obj, currentBindings, depth);
        // set the default parent name and config name
        if (depth == 1) {
            bindings.put("parentName", obj.get("name"));
            bindings.put("parentConfigName", obj.get("configName"));
        }
        return bindings;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List)(depth == 0 ? obj.get("userFolderStatistics") : obj.get("subFolderStatistics"));
    }
}
