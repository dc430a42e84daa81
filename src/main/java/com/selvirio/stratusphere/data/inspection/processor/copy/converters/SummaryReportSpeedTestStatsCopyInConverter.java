package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportSpeedTestStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Constructor.
     * @param partitionUtil the partition util
     * @throws ScriptException on initialization error
     */
    public SummaryReportSpeedTestStatsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        //add columns...
        addColumn("public_ip", "publicIp");
        addColumn("public_hostname", "publicHostname");
        addColumn("isp_provider", "ispProvider");
        addColumn("server_name", "testServer");
        addColumn("server_country", "testServerCountry");
        addColumn("server_country_code", "testServerCountryCode");
        addColumn("server_company", "testServerCompany");
        addColumn("server_location", "testServerLocation");
        // test_time comes from the testTime value through the epoch timestamp evaluator, and
        // isValidValue rejects rows where that value is null.
        addColumn("test_time", new EpochTimestampColumnEvaluator("testTime"));
        addNumberColumn("download_mbps", "downloadMbps", false);
        addNumberColumn("upload_mbps", "uploadMbps", false);
        addNumberColumn("server_latency", "testServerLatency", false);
        addNumberColumn("server_latitude", "testServerLatitude", false);
        addNumberColumn("server_longitude", "testServerLongitude", false);
    }

    @Override
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj, final Map<String, Object> copyState) {
        // The default is written into the input map itself, before any validity check, so even
        // rows rejected below keep the changed map.
        if (obj.get("publicIp") == null) {
            getLog().warn("No public IP provided, defaulting to 0.0.0.0");
            ((Map) obj).put("publicIp", "0.0.0.0");
        }
        return super.isValidValue(bindings, obj, copyState)
                && obj.get("testServer") != null
                && obj.get("testTime") != null;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_speed_test_stats";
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
        final Map<String, ?> speedTestStatistics = (Map) obj.get("speedTestStatistics");
        // Collections.singletonList gives an unmodifiable list holding exactly this one map.
        return speedTestStatistics != null ? Collections.singletonList(speedTestStatistics) : null;
    }
}
