/*
 * Turns each application's networkDetails entries into rows for the process network details table.
 * Each row also gets the owning process's pid, name, owner, desktop application id and start/end
 * times, so it stands alone. getObjectMapList edits the incoming entry maps in place and fills
 * outDomain: a host name is cut to its last two labels, a literal IP address is used as is, and a
 * missing outName falls back to outAddr. Duplicate tracking is on, and getUniqueHashCode keys
 * entries by in/out address and port, port type and pid.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummaryReportProcessStatsNetworkDetailsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportProcessStatsNetworkDetailsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);
        // The first argument names the table column and the second the entry key it is read from,
        // so outDomain here depends on the value getObjectMapList computes before the columns are
        // read.
        addColumn("pid", "pid");
        addColumn("name", "name");
        addColumn("inaddr", "inAddr");
        addNumberColumn("inport", "inPort", true);
        addColumn("outaddr", "outAddr");
        addColumn("outdomain", "outDomain");
        addColumn("outname", "outName");
        addNumberColumn("outport", "outPort", false);
        addColumn("type", "portType");
        addNumberColumn("receivecounttotal", "packetsReceived", false);
        addNumberColumn("sendcounttotal", "packetsSent", false);
        addNumberColumn("receivekbtotal", "recvTotal", false);
        addNumberColumn("sendkbtotal", "sendTotal", false);
        addNumberColumn("pingcounttotal", "latencyCount", false);
        addNumberColumn("sendreceivemintotal", "timeMin", false);
        addNumberColumn("pinglatencymsavg", "latency", false);
        addNumberColumn("jitteravg", "jitter", false);
        addColumn("owner_name", "ownerName");
        addNumberColumn("owner_id", "ownerId", false);
        addNumberColumn("desk_app_id", "desktopApplicationId", false);
        // pr_start_time and pr_end_time read the startTime and endTime values that
        // getObjectMapList copies down from the parent application entry.
        addColumn("pr_start_time", new EpochTimestampColumnEvaluator("startTime"));
        addColumn("pr_end_time", new EpochTimestampColumnEvaluator("endTime"));
        addNumberColumn("byte_loss_percent", "byteLossPercent", false);
        addNumberColumn("pkt_loss_percent", "packetLossPercent", false);
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // The key spans every identifying column, so two entries for one process with the same
        // addresses, ports and type under the same node and date range cannot both be stored.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, pid, name, inaddr, inport, outaddr, outport, type);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_process_stats_network_details";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        // Returns null rather than an empty list when applicationStatistics is absent, and
        // application entries without networkDetails add no rows.
        final List appStats = (List) obj.get("applicationStatistics");
        List<Map<String, ?>> allNdStats = null;
        List<Map<String, Object>> ndStats = null;
        if (appStats != null) {
            allNdStats = new ArrayList(appStats.size());
            for (final Object appStatEntry : appStats) {
                final Map<String, ?> appStat = (Map<String, ?>) appStatEntry;
                ndStats = (List) appStat.get("networkDetails");
                if (ndStats != null) {
                    final Object pid = appStat.get("pid");
                    final Object name = appStat.get("name");
                    final Object ownerName = appStat.get("ownerName");
                    final Object ownerId = appStat.get("ownerId");
                    final Object deskAppId = appStat.get("desktopApplicationId");
                    final Object prStartTime = appStat.get("startTime");
                    final Object prEndTime = appStat.get("endTime");
                    // Each detail map is changed in place, so the caller's parsed structure also
                    // carries the copied process fields afterwards.
                    for (final Object ndStatEntry : ndStats) {
                        final Map<String, Object> ndStat = (Map<String, Object>) ndStatEntry;
                        ndStat.put("pid", pid);
                        ndStat.put("name", name);
                        ndStat.put("ownerName", ownerName);
                        ndStat.put("ownerId", ownerId);
                        ndStat.put("desktopApplicationId", deskAppId);
                        ndStat.put("startTime", prStartTime);
                        ndStat.put("endTime", prEndTime);
                        final Object outHost = ndStat.get("outName");
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Checking: {}", outHost);
                        }
                        if (outHost != null) {
                            // Only host names go through domain parsing, and a literal IPv4 or
                            // IPv6 address becomes its own outDomain. A name that
                            // InternetDomainName rejects throws IllegalArgumentException, which
                            // leaves outDomain as it was.
                            if (!InetAddresses.isInetAddress(outHost.toString())) {
                                try {
                                    final InternetDomainName domain = InternetDomainName.from(outHost.toString());
                                    final List<String> domainParts = domain.parts();
                                    StringBuilder sb = new StringBuilder();
                                    // Keeps the last two labels: x.y.z gives parts [x, y, z] and
                                    // becomes y.z, while a single-label name gives one part and is
                                    // kept whole.
                                    if (domainParts.size() > 1) {
                                        sb = sb.append(domainParts.get(domainParts.size() - 2)).append(".");
                                    }
                                    sb = sb.append(domainParts.get(domainParts.size() - 1));
                                    ndStat.put("outDomain", sb.toString());
                                } catch (IllegalArgumentException ex) {
                                    // not a valid domain name, leave outDomain unset
                                }
                            } else {
                                ndStat.put("outDomain", outHost);
                            }
                        } else {
                            // With no outName, the outAddr text fills both outName and outDomain,
                            // so address-only entries still get values in those columns. This line
                            // expects outAddr to be present.
                            final String outAddr = ndStat.get("outAddr").toString();
                            ndStat.put("outName", outAddr);
                            ndStat.put("outDomain", outAddr);
                        }
                        allNdStats.add(ndStat);
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Created network details list: {}", allNdStats);
        }
        return allNdStats;
    }

    @Override
    protected boolean isTrackUniqueValues() {
        return true;
    }

    @Override
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        // Name, owner fields and the counters are left out, so two entries that match on
        // addresses, ports, port type and pid count as one even when their traffic numbers differ.
        return new HashCodeBuilder().append(obj.get("inAddr")).append(obj.get("inPort")).
                append(obj.get("outAddr")).append(obj.get("outPort")).append(obj.get("portType")).append(obj.get("pid")).toHashCode();
    }
}
