/*
 * Turns each browser tab in a summary report into a row, walking browserStatistics at depth 0 and
 * each browser's tabs below it. At depth 1 the browser's type, its sessionId and the browser
 * statistic itself are stored in the bindings. At depth 2 the tab's URI is resolved to a URL
 * details id, and a process id is found for the tab, falling back to the parent browser's process
 * list. These values fill the url_id and pid columns.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.dao.urldetails.UrlDetailsDao;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class SummaryReportBrowserTabStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * May be null, in which case a tab with a URI gets a null urlDetailsId.
     */
    private final UrlDetailsDao urlDetailsDao;

    public SummaryReportBrowserTabStatsCopyInConverter(
            final PartitionUtil partitionUtil,
            final UrlDetailsDao urlDetailsDao) throws ScriptException, NoSuchMethodException {
        super(partitionUtil);
        this.urlDetailsDao = urlDetailsDao;
        addColumn("type", "type");
        addColumn("session_id", "sessionId");
        addColumn("id", "id");
        addColumn("details", new HstoreColumnEvaluator(ColumnEvaluator.ROW_DATA_TOKEN, new String[] {"uri"}));
        addColumn("url_id", "urlDetailsId");
        addColumn("pid", "tabPid");
        addColumn("user_name", "userName");
        addColumn("user_id", "userId");
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Empty, so new partitions get no primary key.
        return "";
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_browser_tab_stats";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    public int getDataRootDepth() {
        return 2;
    }

    /**
     * Returns the tab's processId if present. Otherwise, when the tab has an id, it scans the
     * browser's processes for one whose tabId equals that id and parses that process's processId
     * from its string form. It returns null when nothing matches or the tab has no id. Example:
     * tab id 7 and a process with tabId 7 and processId "1234" give 1234.
     */
    private Integer getTabPid(final Map<String, ?> tabStat, final Map<String, ?> browserStats) {
        Integer pid = (Integer) tabStat.get("processId");
        if (pid == null && tabStat.get("id") != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Searching for PID with tab id: {} ", tabStat.get("id"));
            }
            // did not come with pid, need to find it
            if (browserStats != null) {
                List<Map<String, ?>> processStats = (List<Map<String, ?>>) browserStats.get("processes");
                if (processStats != null) {
                    for (Map<String, ?> processStat: processStats) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Checking browser process: {}", processStat);
                        }
                        // EqualsBuilder uses equals, so ids of different types never match;
                        // Integer 7 does not equal Long 7.
                        if (new EqualsBuilder().append(tabStat.get("id"), processStat.get("tabId")).isEquals()) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Associating PID {} with tab {}",
                                        processStat.get("processId"), tabStat.get("id"));
                            }
                            pid = Integer.parseInt(processStat.get("processId").toString());
                            break;
                        }
                    }
                }
            } else if (getLog().isTraceEnabled()) {
                getLog().trace("No PID found associated with tab and tab does not have an ID, nothing to do");
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Found PID: {}", pid);
            }
        }
        return pid;
    }

    @Override
    protected boolean isValidValue(
            final Bindings bindings,
            final Map<String, ?> obj,
            final Map<String, Object> copyState) {
        return super.isValidValue(bindings, obj, copyState);
    }

    @Override
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        Bindings bindings = super.getBindings(obj, currentBindings, depth);
        switch (depth) {
            case 1:
                bindings.put("type", obj.get("type"));
                bindings.put("sessionId", obj.get("sessionId"));
                // The whole browser statistic is kept so that depth 2 can search its processes for
                // a tab's pid.
                bindings.put("browserStat", obj);
                break;
            case 2:
                if (obj.get("uri") != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Found tab URL: {}", obj.get("uri"));
                    }
                    // The URL lookup blocks on its future. A failure is rethrown as a
                    // RuntimeException out of getBindings instead of leaving url_id unset.
                    try {
                        bindings.put("urlDetailsId",
                            urlDetailsDao != null ?
                                    urlDetailsDao.getByUrl(URI.create(obj.get("uri").toString()),
                                            true, true).get().getId() : null);
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found URL ID: {}", bindings.get("urlDetailsId"));
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        getLog().error("Failed to retrieve URL details for URL: " + obj.get("uri"), e);
                        throw new RuntimeException("Failed to retrieve ID for URL: " + obj.get("uri"), e);
                    }
                } else {
                    getLog().warn("No URL found in browser tab stat {}", obj);
                }

                // A processId already in the bindings is used first. Otherwise getTabPid checks
                // the tab, then the browser statistic stored at depth 1.
                Object tabPid = bindings.get("processId");
                bindings.put("tabPid", tabPid != null ? tabPid : getTabPid(obj, (Map<String, ?>) bindings.get("browserStat")));
                break;
            default:
                break;
        }
        return bindings;
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int depth) {
        // Depth 0 reads browserStatistics; deeper levels read each browser's tabs.
        return (List<Map<String, ?>>) (depth == 0 ? obj.get("browserStatistics") : obj.get("tabs"));
    }
}
