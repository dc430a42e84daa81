/*
 * Converts each entry of the networkStatistics list into a row of summaryreport_nic_stats, one per
 * interface name within a node and report window. Send and receive totals, averages, rates, peaks
 * and minimums are mapped as numbers. Normalized and raw trend series and the IP address list are
 * mapped as array columns, and speed, bandwidth share and MAC address as plain columns.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SummaryReportNicStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    public SummaryReportNicStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        addColumn("name", "name");
        addColumn("speed", "speed");
        addColumn("bw_percent", "percentOfBandwidth");
        addNumberColumn("send_total", "sendTotal", true);
        addNumberColumn("send_avg", "sendAverage", true);
        addNumberColumn("send_rate", "averageSendRate", true);
        addNumberColumn("send_peak", "peakSendRate", true);
        addNumberColumn("send_min", "minSendRate", true);
        // Each trend object supplies two arrays, normalized and raw, and they go to separate
        // columns so both forms are kept.
        addArrayColumn("send_trend_ary", "sendTrends.normalized");
        addArrayColumn("send_trend_ary_raw", "sendTrends.raw");
        addNumberColumn("receive_total", "receiveTotal", true);
        addNumberColumn("receive_avg", "receiveAverage", true);
        addNumberColumn("receive_rate", "averageReceiveRate", true);
        addNumberColumn("receive_peak", "peakReceiveRate", true);
        addNumberColumn("receive_min", "minReceiveRate", true);
        addArrayColumn("receive_trend_ary", "receiveTrends.normalized");
        addArrayColumn("receive_trend_ary_raw", "receiveTrends.raw");
        addArrayColumn("addresses", "ipAddresses");
        addColumn("macaddress", "macAddress");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Name is the only per-entry key column, so two interfaces reported with the same name in
        // one report would share a key.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date,  name);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_nic_stats";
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
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List<Map<String, ?>>) obj.get("networkStatistics");
    }
}
