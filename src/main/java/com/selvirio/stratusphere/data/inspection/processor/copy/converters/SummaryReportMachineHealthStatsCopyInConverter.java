/*
 * Writes a single row per node and report window into summaryreport_machine_health_stats. It
 * flattens the OS update, firewall and security status sub-maps of machineHealthStatistics into
 * columns through dotted source paths. getObjectMapList yields at most one map, which matches a
 * primary key made only of node and report window.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.collect.Lists;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class SummaryReportMachineHealthStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
    public SummaryReportMachineHealthStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        // Source paths are dotted: the first part names a sub-map of machineHealthStatistics and
        // the second a key in it. The column prefixes os_update, fw and sec follow those sub-maps.
        addColumn("os_update_status", "osUpdateStatus.status");
        addColumn("os_update_last_check", new EpochTimestampColumnEvaluator("osUpdateStatus.lastCheckTime"));
        addColumn("os_update_last_update", new EpochTimestampColumnEvaluator("osUpdateStatus.lastUpdateTime"));
        addNumberColumn("os_update_pending_count", "osUpdateStatus.pendingUpdateCount", false);
        addColumn("fw_status", "firewallStatus.enabled");
        addColumn("fw_provider", "firewallStatus.providerName");
        addColumn("fw_public_status", "firewallStatus.publicEnabled");
        addColumn("fw_private_status", "firewallStatus.privateEnabled");
        addColumn("fw_domain_status", "firewallStatus.domainEnabled");
        addColumn("sec_coreiso_memintegrity_status", "securityStatus.coreIsolationMemoryIntegrityStatus");
        addColumn("sec_sproc_attestation_status", "securityStatus.securityProcessorAttestationStatus");
        addColumn("sec_sproc_storage_status", "securityStatus.securityProcessorStorageStatus");
        addColumn("sec_cred_guard", "securityStatus.credentialGuardStatus");
        addColumn("sec_dev_guard", "securityStatus.deviceGuardStatus");
        addColumn("sec_secure_boot", "securityStatus.secureBootStatus");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date);";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_machine_health_stats";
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
        Map<String, ?> map = (Map<String, ?>) obj.get("machineHealthStatistics");
        // A missing or empty machineHealthStatistics map returns null instead of a list, so a node
        // that reported nothing gives no map to convert; a non-empty map is wrapped as the only
        // element.
        return map != null && map.size() > 0 ? Lists.newArrayList(map) : null;
    }
}
