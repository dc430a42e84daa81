/*
 * Turns session records nested under login statistics into summaryreport_login_session_stats rows.
 * Depth 0 reads the root's "loginStatistics" and depth 1 reads each one's "sessionStatistics". The
 * depth-1 login statistic is bound as loginStat so that each row carries its name and login time.
 * isValidValue requires every value that the primary key needs. Unique-value tracking hashes those
 * same values, so records sharing a key share a hash.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Summary Report Copy In Converter
 */
public class SummaryReportLoginSessionStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
  public SummaryReportLoginSessionStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
    super(partitionUtil);

    // name and login_time come from the enclosing login statistic, not from the session record.
    addColumn("name", "loginStat.name");
    addColumn("login_time", new EpochTimestampColumnEvaluator("loginStat.loginTime"));
    addColumn("session_id", "id");
    addColumn("session_type", "type");
    addColumn("event_time", new EpochTimestampColumnEvaluator("eventDate"));
    addColumn("event_type", "eventType");
    addColumn("graphic_mode", "graphicMode");

    addColumn("session_data", new HstoreColumnEvaluator("sessionDataStats"));
    addColumn("client_info", new HstoreColumnEvaluator("clientStats"));
    addColumn("network_info", new HstoreColumnEvaluator("networkStats"));
    addColumn("branch_repeater_info", new HstoreColumnEvaluator("branchRepeaterStats"));
    addColumn("media_stream_info", new HstoreColumnEvaluator("mediaStreamStats"));
    addColumn("flash_info", new HstoreColumnEvaluator("flashStats"));
    addColumn("graphic_info", new HstoreColumnEvaluator("graphicStats"));
    addColumn("d3d_info", new HstoreColumnEvaluator("d3dStats"));
    addColumn("thinwire_info", new HstoreColumnEvaluator("thinwireStats"));
    addColumn("usb_info", new HstoreColumnEvaluator("usbStats", true));
    addColumn("printer_info", new HstoreColumnEvaluator("printerStats", true));
    addColumn("smartcard_info", new HstoreColumnEvaluator("smartCardStats", true));
    addColumn("scanner_info", new HstoreColumnEvaluator("scannerStats", true));
    addColumn("cdm_info", new HstoreColumnEvaluator("cdmStats", true));
    addColumn("audioxa_info", new HstoreColumnEvaluator("audioXaStats", true));

    addColumn("display_proto_start_time", new EpochTimestampColumnEvaluator("remoteSessionStartTime"));
    addNumberColumn("idle_min", "idleMin", false);
    addNumberColumn("idle_total_min", "idleMinTotal", false);
  }

  @Override
  protected String getCreatePartitionAdditionalSqlImpl() {
    // The key joins a login (name, login_time) with event_time and event_type. One login can hold
    // many session events, but only one of each type at a given time. The summarized column is not
    // registered in this constructor.
    return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name, login_time, event_time, event_type); "
        + "create index %%TBLNAME%%_etype on %%PARTNAME%%  (event_type); "
        + "create index %%TBLNAME%%_sum on %%PARTNAME%%  (summarized);";

  }

  @Override
  protected String getBaseTableName() {
    return "summaryreport_login_session_stats";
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
    // loginStat is cast and dereferenced directly, so it must already be bound, which getBindings
    // does at depth 1. The required fields are the sources of the key columns plus the session id
    // and type.
    Map<String, ?> loginStat = (Map<String, ?>) bindings.get("loginStat");
    return super.isValidValue(bindings, obj, copyState) && obj.get("id") != null && obj.get("type") != null
        && obj.get("eventDate") != null && obj.get("eventType") != null
        && loginStat.get("name") != null && loginStat.get("loginTime") != null;
  }

  @Override
  public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
    Bindings bindings = super.getBindings(obj, currentBindings, depth);

    if (depth == 1) {
      // Binding the login statistic here is what both isValidValue and getUniqueHashCode depend on
      // for rows one level down.
      bindings.put("loginStat", obj);
    }
    return bindings;
  }

  @Override
  protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
    // Depth 0 reads the login statistics. Any deeper depth reads one login statistic's session
    // list.
    return (List<Map<String, ?>>) (depth == 0 ? obj.get("loginStatistics") : obj.get("sessionStatistics"));
  }

  @Override
  protected boolean isTrackUniqueValues() {
    return true;
  }

  @Override
  protected int getUniqueHashCode(Bindings bindings, Map<String, ?> obj) {
    // Combines the values behind name, login_time, event_time and event_type, in that order.
    // Example: two records under one login with the same eventDate and eventType get the same
    // hash, matching the key collision they would cause.
    Map<String, ?> loginStat = (Map<String, ?>) bindings.get("loginStat");

    return new HashCodeBuilder()
        .append(loginStat.get("name"))
        .append(loginStat.get("loginTime"))
        .append(obj.get("eventDate"))
        .append(obj.get("eventType"))
        .toHashCode();
  }
}
