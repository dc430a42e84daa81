/*
 * Loads per-extension counts and sizes for each user folder into the folder extension stats table.
 * getObjectMapList walks userFolderStatistics at depth 0 and each folder's extensionStatistics at
 * other depths. At depth 1 getBindings copies the folder's name and configName into bindings. The
 * folder_name and folder_cfgname script columns and the unique hash then read those bindings, so
 * every extension row is tagged with the folder it came from.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportUserFolderExtensionStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportUserFolderExtensionStatsCopyInConverter(final PartitionUtil partitionUtil)
            throws ScriptException {
        super(partitionUtil);
        // The row's name column holds the extension, not the folder name, which reaches the row
        // through the folder_name script column instead.
        addColumn("name", "extension");
        addColumnScript("folder_name", "folderName");
        addColumnScript("folder_cfgname", "folderConfigName");
        addNumberColumn("count", "count", true);
        addNumberColumn("size", "size", true);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date,  folder_name,"
                + " name, folder_cfgname); "
                + "create index %%TBLNAME%%_name on %%PARTNAME%%  (name);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_folder_ext_stats";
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
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // Hashes the same three fields the key holds beyond node and date range: the extension
        // from the entry, and the folder config name and folder name from bindings. One extension
        // appearing in two folders is therefore not a duplicate.
        return new HashCodeBuilder().append(obj.get("extension")).append(bindings.get("folderConfigName")).
                append(bindings.get("folderName")).toHashCode();
    }

    @Override
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        final Bindings bindings = super.getBindings(obj, currentBindings, depth);
        if (depth == 1) {
            bindings.put("folderName", obj.get("name"));
            bindings.put("folderConfigName", obj.get("configName"));
        }
        return bindings;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        return (List) (depth == 0 ? obj.get("userFolderStatistics") : obj.get("extensionStatistics"));
    }
}
