/*
 * Turns login or logoff events into summaryreport_login_event_stats rows. The data sits two levels
 * deep: the root's "loginStatistics" entries each hold an "events" list, or a "logoffEvents" list
 * when isLogout is set. getBindings keeps the depth-1 login statistic as loginStat, so each event
 * row carries its name and login and logout times. isLogout is also written as a constant column,
 * so both kinds share one table.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ConstantColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

/**
 * Summary Report Copy In Converter
 */
public class SummaryReportLoginEventStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
  private final boolean isLogout;

  public SummaryReportLoginEventStatsCopyInConverter(PartitionUtil partitionUtil, boolean isLogout)
      throws ScriptException {
    super(partitionUtil);

    this.isLogout = isLogout;

    addColumn("name", "loginStat.name");
    addColumn("login_time", new EpochTimestampColumnEvaluator("loginStat.loginTime"));
    addColumn("logout_time", new EpochTimestampColumnEvaluator("loginStat.logoutTime"));
    addColumn("event_time", new EpochTimestampColumnEvaluator("startTime"));
    addColumn("event_name", "name");
    addNumberColumn("user_id", "userId", false);
    addColumn("details", new HstoreColumnEvaluator("row"));

    // Every row from this converter gets the same is_logout value, which is the only thing telling
    // logoff rows apart from login rows.
    addColumn("is_logout", new ConstantColumnEvaluator(isLogout));
  }

  @Override
  protected String getCreatePartitionAdditionalSqlImpl() {
    return "create index %%TBLNAME%%_login on %%PARTNAME%% (node_id, start_date, end_date, name, login_time); "
        + "create index %%TBLNAME%%_name on %%PARTNAME%%  (event_name);";
  }

  @Override
  protected String getBaseTableName() {
    return "summaryreport_login_event_stats";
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
  protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
    // An event needs its own startTime plus a login statistic with name and loginTime. These are
    // the values behind event_time and the login index columns.
    return super.isValidValue(bindings, obj, copyState) && obj.get("startTime") != null
        && bindings.get("loginStat") != null
        && ((Map<String, ?>) bindings.get("loginStat")).get("name") != null
        && ((Map<String, ?>) bindings.get("loginStat")).get("loginTime") != null;
  }

  @Override
  public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
    Bindings bindings = super.getBindings(obj, currentBindings, depth);

    switch (depth) {
      case 1:
        // Binding the login statistic at depth 1 is what lets loginStat.* paths resolve for the
        // event rows beneath it.
        bindings.put("loginStat", obj);
        break;
      default:
        break;
    }
    return bindings;
  }

  @Override
  protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
    // Depth 0 reads the login statistics. Any deeper depth reads one login statistic's event list,
    // chosen by isLogout.
    return (List<Map<String, ?>>) (depth == 0 ? obj.get("loginStatistics")
        : (isLogout ? obj.get("logoffEvents") : obj.get("events")));
  }
}
