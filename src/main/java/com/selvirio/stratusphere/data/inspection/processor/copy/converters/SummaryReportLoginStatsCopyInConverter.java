/*
 * Converts each entry of a report's loginStatistics list into one row of the
 * summaryreport_login_stats table, mapping source keys to columns in the constructor. On top of
 * the parent's checks, isValidValue rejects entries that lack loginTime or name, or that are
 * flagged temporary. The secs_active column is not copied from the source; it is computed from the
 * report window and the login's own times.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.AbstractColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.SummaryReportLoginStatsHstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportLoginStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    public SummaryReportLoginStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super(partitionUtil);

        addColumn("name", "name");
        addColumn("login_time", new EpochTimestampColumnEvaluator("loginTime"));
        addColumn("logout_time", new EpochTimestampColumnEvaluator("logoutTime"));
        addColumn("login_delay_ms", "loginDelayMs");
        addColumn("logoff_delay_ms", "logoffDelayMs");
        addColumn("user_id", "userId");
        addColumn("is_admin", "isAdmin");
        addColumn("first_record", "firstRecord");
        addColumn("secs_active", new LoginActiveTimeColumnEvaluator());
        // network_id goes through a script so that a missing network map yields null instead of
        // failing on the nested id lookup.
        addColumnScript("network_id", "row.get('network') != null ? row.get('network').get('id') : null");
        addColumn("remote_ip", "remoteAddress");
        addColumn("status", "status");
        addColumn("error", "errorString");
        addColumn("user_os_id", "userOsId");
        addColumn("remote_machine_name", "remoteMachineName");
        addColumn("details", new SummaryReportLoginStatsHstoreColumnEvaluator("detailsMap"));
    }

    @Override
    protected String getCreatePartitionAdditionalSqlImpl() {
        // Each partition is keyed by node, report window, name and login time, and gets an index
        // on user_id; %%PARTNAME%% and %%TBLNAME%% are placeholders in the SQL text.
        return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name, login_time); "
                + "create index %%TBLNAME%%_user on %%PARTNAME%%  (user_id);";
    }

    @Override
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    @Override
    protected String getBaseTableName() {
        return "summaryreport_login_stats";
    }

    @Override
    public int getDataRootDepth() {
        return 1;
    }

    @Override
    protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
        // The temporary flag is unboxed directly, so each accepted entry must carry it as a
        // Boolean; a missing flag fails the unboxing rather than counting as false.
        return super.isValidValue(bindings, obj, copyState) && (obj.get("loginTime") != null && obj.get("name") != null && !(Boolean)obj.get("temporary"));
    }

    @Override
    protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
        return (List<Map<String,?>>) obj.get("loginStatistics");
    }

    /**
     * Computes how many seconds a session overlaps the report window, from the report bounds in
     * the bindings and the row's login and logout times.
     */
    private class LoginActiveTimeColumnEvaluator extends AbstractColumnEvaluator {

        @Override
        public Object evaluate(Bindings bindings) throws Exception {
            Long reportStartTime = (Long) bindings.get("reportStartDate");
            Long reportEndTime = (Long) bindings.get("reportEndDate");
            Long loginStartTime = (Long) ((Map<String, ?>) bindings.get(ROW_DATA_TOKEN)).get("loginTime");
            Long loginEndTime = (Long) ((Map<String, ?>) bindings.get(ROW_DATA_TOKEN)).get("logoutTime");

            // The end is logoutTime only when it lies strictly inside the window, otherwise
            // reportEndDate; the start is loginTime only when it is after reportStartDate,
            // otherwise reportStartDate; the millisecond difference is cut to whole seconds.
            // Example: a window from 1,000,000 to 4,600,000 with login 2,000,000 and no logout
            // gives (4,600,000 - 2,000,000) / 1000 = 2600.
            return (int) (((((loginEndTime != null) && loginEndTime.compareTo(reportEndTime) <0 && loginEndTime.compareTo(reportStartTime) > 0) ? loginEndTime : reportEndTime) -
                    ((loginStartTime != null && loginStartTime.compareTo(reportStartTime) > 0) ? loginStartTime : reportStartTime)) / 1000);
        }
    }
}
