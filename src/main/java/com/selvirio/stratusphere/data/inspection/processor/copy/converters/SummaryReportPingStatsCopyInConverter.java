/*
 * Turns each entry of a report's pingStatistics list into a row for the summaryreport_ping_stats
 * table. The constructor registers the column mappings, and getObjectMapList hands the base
 * converter the list found one level below the data root. isValidValue filters each entry and
 * fills in a missing address from inputValue before the superclass check runs. Partitions are not
 * created explicitly; the extra partition SQL adds the primary key and an index on address.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportPingStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportPingStatsCopyInConverter(PartitionUtil partitionUtil)
	    throws ScriptException {
	super(partitionUtil);

	addColumn("address", "address", "0.0.0.0");
	addNumberColumn("packets_sent", "packetsSent", true);
	addNumberColumn("packets_lost", "packetsLost", true);
	addNumberColumn("avg", "averageUsed", true);
	addNumberColumn("peak", "peakUsed", true);
	addNumberColumn("min", "minUsed", true);
	// The name column comes from a script built over inputValue and an expression reading the
	// row's address key, which isValidValue may have written into the row.
	addColumnScript("name", createGetterScript("inputValue",
		"row.get('" + "address" + "')"));
	addArrayColumn("trend_ary", "trends."
		+ "normalized");
	addArrayColumn("trend_ary_raw", "trends."
		+ "raw");
	addColumn("type", "type", "REMOTE");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
	return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, address, name); create index %%TBLNAME%%_address on %%PARTNAME%%  (address);";
    }

    @Override
    protected String getBaseTableName() {
	return "summaryreport_ping_stats";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
	return false;
    }

    @Override
    public int getDataRootDepth() {
	return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj,
	    final int depth) {
	return (List<Map<String, ?>>) obj.get("pingStatistics");
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj,
	    Map<String, Object> copyState) {
	// Entries without inputValue are rejected before the address is derived, because the
	// derivation reads it.
	if (obj.get("inputValue") == null) {
	    return false;
	}
	// Example: an inputValue of fe80::1%eth0 is split to fe80::1, which getByName parses as a
	// literal address; a host name instead goes through name resolution.
	if (obj.get("address") == null) {
	    // derive the address from the input value, ignoring anything
	    // after a '%'
	    try {
		((Map<String, Object>) obj).put("address", InetAddress
			.getByName(
				obj.get("inputValue").toString()
					.split("\\%")[0]).getHostAddress());
	    } catch (IllegalArgumentException | UnknownHostException e) {
		// unresolvable input falls back to the default address
		((Map<String, Object>) obj).put("address", "0.0.0.0");
	    }
	    getLog().warn(
		    "Ping address missing, set to: " + obj.get("address"));
	}
	return super.isValidValue(bindings, obj, copyState);
    }

}
