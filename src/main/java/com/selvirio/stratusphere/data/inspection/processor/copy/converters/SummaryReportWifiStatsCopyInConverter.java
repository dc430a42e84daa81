/*
 * Loads Wi-Fi association records from each input object's wifiStatistics list into
 * summaryreport_wifi_stats. Scalar fields map straight to columns, and the two association times
 * go through EpochTimestampColumnEvaluator. Each of the four signal and rate metrics is split into
 * average, peak and minimum number columns plus an array column of its raw trend. isValidValue
 * fills in missing boolean flags and rejects records that lack the keys needed by the primary key
 * and the other required columns.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportWifiStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportWifiStatsCopyInConverter( PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        addColumn("network_name", "networkName");
        addColumn("mac_address", "macAddress");
        addColumn("bssid", "bssId");
        // Association times arrive as epoch milliseconds and are turned into date-time values;
        // assoc_start_time is also part of the primary key.
        addColumn("assoc_start_time", new EpochTimestampColumnEvaluator("associationStartTime"));
        addColumn("assoc_end_time", new EpochTimestampColumnEvaluator("associationEndTime"));
        addColumn("nic_name", "interfaceName");
        addColumn("band", "band");
        addNumberColumn("channel", "channel", true);
        addColumn("authtype", "authenticationType");
        addColumn("cipher", "cipher");
        addColumn("conntype", "connectionType");
        addColumn("is8021x", "is8021x");
        addColumn("protocol", "protocol");
        addColumn("secure", "secure");
        // Dotted paths reach into a nested stat map. Each metric here uses the same layout of
        // averageUsed, peakUsed, minUsed and trends.raw.
        addNumberColumn("signal_strength_percent_avg", "signalStrengthPercent.averageUsed", false);
        addNumberColumn("signal_strength_percent_peak", "signalStrengthPercent.peakUsed", false);
        addNumberColumn("signal_strength_percent_min", "signalStrengthPercent.minUsed", false);
        addArrayColumn("signal_strength_percent_raw", "signalStrengthPercent.trends.raw");
        addNumberColumn("signal_strength_dbm_avg", "signalStrengthDbm.averageUsed", false);
        addNumberColumn("signal_strength_dbm_peak", "signalStrengthDbm.peakUsed", false);
        addNumberColumn("signal_strength_dbm_min", "signalStrengthDbm.minUsed", false);
        addArrayColumn("signal_strength_dbm_raw", "signalStrengthDbm.trends.raw");
        addNumberColumn("mreceive_rate_mbps_avg", "maxReceiveRateMbps.averageUsed", false);
        addNumberColumn("mreceive_rate_mbps_peak", "maxReceiveRateMbps.peakUsed", false);
        addNumberColumn("mreceive_rate_mbps_min", "maxReceiveRateMbps.minUsed", false);
        addArrayColumn("mreceive_rate_mbps_raw", "maxReceiveRateMbps.trends.raw");
        addNumberColumn("mtransmit_rate_mbps_avg", "maxTransmitRateMbps.averageUsed", false);
        addNumberColumn("mtransmit_rate_mbps_peak", "maxTransmitRateMbps.peakUsed", false);
        addNumberColumn("mtransmit_rate_mbps_min", "maxTransmitRateMbps.minUsed", false);
        addArrayColumn("mtransmit_rate_mbps_raw", "maxTransmitRateMbps.trends.raw");

    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        // for boolean columns where nullable but defaults to false, set the value in the map
        for (String boolFlag : new String[] {"is8021x", "secure"}) {
            // The default is written into the input map itself, before the super check and the
            // required-key tests. As a result, the is8021x and secure columns read FALSE rather
            // than null. The raw Map cast is needed because a Map<String, ?> cannot accept a put.
            if (obj.get(boolFlag) == null) {
                ((Map)obj).put(boolFlag, Boolean.FALSE);
            }
        }
        // networkName, macAddress and associationStartTime feed primary-key columns, and bssId and
        // band are required as well. A record missing any one of them is rejected. For example, a
        // record whose band is null returns false even when every other check passes.
        return super.isValidValue(bindings, obj, copyState)
               && obj.get("networkName") != null
               && obj.get("macAddress") != null
               && obj.get("associationStartTime") != null
               && obj.get("bssId") != null
               && obj.get("band") != null;
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, network_name, mac_address, assoc_start_time);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_wifi_stats";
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
        return (List)obj.get("wifiStatistics");
    }
}
