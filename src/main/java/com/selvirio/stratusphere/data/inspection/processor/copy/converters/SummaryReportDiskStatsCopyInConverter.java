/*
 * Loads partition-level disk statistics into summaryreport_disk_stats, reusing the columns of its
 * disk-partition base class and adding type. With a data-root depth of 2, getObjectMapList
 * descends from physicalDiskStatistics to each disk's partitionStatistics. isValidValue drops
 * entries without a device, which is part of the primary key.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportDiskStatsCopyInConverter extends
		AbstractSummaryReportDiskPartitionStatsCopyInConverter {

	public SummaryReportDiskStatsCopyInConverter(
			final PartitionUtil partitionUtil, final DatastoreDao datastoreDao) throws ScriptException{
		super(partitionUtil, datastoreDao);
		addColumn("type", "type");
	}

	@Override
	protected String getCreatePartitionAdditionalSqlImpl() {
		return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name, device, disk_id);";
	}

	@Override
	protected String getBaseTableName() {
		return "summaryreport_disk_stats";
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
	protected boolean isValidValue(final Bindings bindings,	final Map<String, ?> obj, final Map<String, Object> copyState) {
		return super.isValidValue(bindings, obj, copyState) && obj.get("device") != null;
	}

	@Override
	protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
		// Depth 0 reads physicalDiskStatistics and every other depth reads partitionStatistics, so
		// at depth 1 each physical disk yields its partitions.
		return (List<Map<String, ?>>) (depth == 0 ? obj.get("physicalDiskStatistics") : obj.get("partitionStatistics"));
	}
	
}
