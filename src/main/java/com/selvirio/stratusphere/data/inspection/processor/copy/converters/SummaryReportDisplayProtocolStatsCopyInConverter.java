/*
 * Turns each entry of an object's "displayProtocolStatistics" list into one row of
 * summaryreport_display_proto_stats. The constructor registers each target column together with
 * the dotted path or evaluator that reads its value from the entry's bindings. Before columns are
 * evaluated, getBindings adds a "connectTime" binding, and the connect_time column reads it. That
 * binding takes the connect_time of the first details map, or else the entry's startTime. The
 * partition SQL adds a primary key and a user index to each partition.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.VariablePathColumnEvaluator;
import com.trustednetworktech.common.util.DateUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

/**
 * Summary Report Copy In Converter
 */
public class SummaryReportDisplayProtocolStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
  /**
   * Registers every column of the table with its source. Dotted paths such as
   * receiveStats.averageUsed name values nested inside the entry's bindings.
   */
  public SummaryReportDisplayProtocolStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException,
      NoSuchMethodException {
    super(partitionUtil);
    addColumn("session_start", new EpochTimestampColumnEvaluator("startTime"));
    addColumn("session_end", new EpochTimestampColumnEvaluator("endTime"));
    // Reads the connectTime binding that getBindings puts in place rather than a raw entry field.
    // If that override stops binding it, this column loses its source.
    addColumn("connect_time", new EpochTimestampColumnEvaluator("connectTime"));
    addColumn("type", "type");
    // Each stats prefix (overall, audio, imaging, USB) repeats one layout: totalAllocated,
    // averageUsed, peakUsed and minUsed go to the total, average, maximum and minimum columns.
    // Normalized and raw trend arrays follow.
    addNumberColumn("recv_total_kbyte", "receiveStats.totalAllocated", true);
    addNumberColumn("recv_avg_kbit", "receiveStats.averageUsed", true);
    addNumberColumn("recv_max_kbit", "receiveStats.peakUsed", true);
    addNumberColumn("recv_min_kbit", "receiveStats.minUsed", true);
    addColumn("recv_packet_loss_percent", "receivePacketLossPercent");
    addArrayColumn("recv_trend_ary", "receiveStats.trends.normalized");
    addArrayColumn("recv_trend_ary_raw", "receiveStats.trends.raw");
    addNumberColumn("sent_total_kbyte", "sentStats.totalAllocated", true);
    addNumberColumn("sent_avg_kbit", "sentStats.averageUsed", true);
    addNumberColumn("sent_max_kbit", "sentStats.peakUsed", true);
    addNumberColumn("sent_min_kbit", "sentStats.minUsed", true);
    addColumn("sent_packet_loss_percent", "sentPacketLossPercent");
    addArrayColumn("sent_trend_ary", "sentStats.trends.normalized");
    addArrayColumn("sent_trend_ary_raw", "sentStats.trends.raw");
    addColumn("round_trip_latency_avg_ms", "roundTripLatencyStats.averageUsed");
    addColumn("round_trip_latency_max_ms", "roundTripLatencyStats.peakUsed");
    addColumn("round_trip_latency_min_ms", "roundTripLatencyStats.minUsed");
    addArrayColumn("round_trip_latency_trend_ary", "roundTripLatencyStats.trends.normalized");
    addArrayColumn("round_trip_latency_trend_ary_raw", "roundTripLatencyStats.trends.raw");
    addNumberColumn("recv_total_audio_kbyte", "audioReceiveStats.totalAllocated", true);
    addNumberColumn("recv_avg_audio_kbit", "audioReceiveStats.averageUsed", true);
    addNumberColumn("recv_max_audio_kbit", "audioReceiveStats.peakUsed", true);
    addNumberColumn("recv_min_audio_kbit", "audioReceiveStats.minUsed", true);
    addArrayColumn("recv_audio_trend_ary", "audioReceiveStats.trends.normalized");
    addArrayColumn("recv_audio_trend_ary_raw", "audioReceiveStats.trends.raw");
    addNumberColumn("sent_total_audio_kbyte", "audioSentStats.totalAllocated", true);
    addNumberColumn("sent_avg_audio_kbit", "audioSentStats.averageUsed", true);
    addNumberColumn("sent_max_audio_kbit", "audioSentStats.peakUsed", true);
    addNumberColumn("sent_min_audio_kbit", "audioSentStats.minUsed", true);
    addArrayColumn("sent_audio_trend_ary", "audioSentStats.trends.normalized");
    addArrayColumn("sent_audio_trend_ary_raw", "audioSentStats.trends.raw");
    addNumberColumn("recv_total_img_kbyte", "imagingReceiveStats.totalAllocated", true);
    addNumberColumn("recv_avg_img_kbit", "imagingReceiveStats.averageUsed", true);
    addNumberColumn("recv_max_img_kbit", "imagingReceiveStats.peakUsed", true);
    addNumberColumn("recv_min_img_kbit", "imagingReceiveStats.minUsed", true);
    addArrayColumn("recv_img_trend_ary", "imagingReceiveStats.trends.normalized");
    addArrayColumn("recv_img_trend_ary_raw", "imagingReceiveStats.trends.raw");
    addNumberColumn("sent_total_img_kbyte", "imagingSentStats.totalAllocated", true);
    addNumberColumn("sent_avg_img_kbit", "imagingSentStats.averageUsed", true);
    addNumberColumn("sent_max_img_kbit", "imagingSentStats.peakUsed", true);
    addNumberColumn("sent_min_img_kbit", "imagingSentStats.minUsed", true);
    addArrayColumn("sent_img_trend_ary", "imagingSentStats.trends.normalized");
    addArrayColumn("sent_img_trend_ary_raw", "imagingSentStats.trends.raw");
    addNumberColumn("recv_total_usb_kbyte", "usbReceiveStats.totalAllocated", true);
    addNumberColumn("recv_avg_usb_kbit", "usbReceiveStats.averageUsed", true);
    addNumberColumn("recv_max_usb_kbit", "usbReceiveStats.peakUsed", true);
    addNumberColumn("recv_min_usb_kbit", "usbReceiveStats.minUsed", true);
    addArrayColumn("recv_usb_trend_ary", "usbReceiveStats.trends.normalized");
    addArrayColumn("recv_usb_trend_ary_raw", "usbReceiveStats.trends.raw");
    addNumberColumn("sent_total_usb_kbyte", "usbSentStats.totalAllocated", true);
    addNumberColumn("sent_avg_usb_kbit", "usbSentStats.averageUsed", true);
    addNumberColumn("sent_max_usb_kbit", "usbSentStats.peakUsed", true);
    addNumberColumn("sent_min_usb_kbit", "usbSentStats.minUsed", true);
    addArrayColumn("sent_usb_trend_ary", "usbSentStats.trends.normalized");
    addArrayColumn("sent_usb_trend_ary_raw", "usbSentStats.trends.raw");
    addColumn("min_img_quality_avg_percent", "minimumImageQualityPercentStats.averageUsed");
    addColumn("min_img_quality_max_percent", "minimumImageQualityPercentStats.peakUsed");
    addColumn("min_img_quality_min_percent", "minimumImageQualityPercentStats.minUsed");
    addArrayColumn("min_img_quality_trend_ary", "minimumImageQualityPercentStats.trends.normalized");
    addArrayColumn("min_img_quality_trend_ary_raw", "minimumImageQualityPercentStats.trends.raw");

    // user_id comes from the nested user map and is the column indexed by the partition SQL.
    addColumn("user_id", "user.id");
    addColumn("user_os_id", "userOsId");

    addColumn("instance_name", "instanceName");

    // detailsMap is the same source that getBindings consults for the connect time, so changing
    // its shape affects both columns.
    addColumn("details", new HstoreColumnEvaluator("detailsMap"));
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
  }

  @Override
  protected String getCreatePartitionAdditionalSqlImpl() {
    // The key is node, report date range, session start and type, so two entries for one node and
    // range must differ in session_start or type. node_id, start_date and end_date are not
    // registered in this constructor. The second statement adds an index on user_id.
    return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, session_start, type); "
        + "create index %%TBLNAME%%_user on %%PARTNAME%%  (user_id);";
  }

  @Override
  protected String getBaseTableName() {
    return "summaryreport_display_proto_stats";
  }


  @Override
  protected boolean doExplicitlyCreatePartitions() {
    return false;
  }

  @Override
  public int getDataRootDepth() {
    // Entries sit one list below the root object, and getObjectMapList supplies that list.
    return 1;
  }

  @Override
  public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
    // The parent runs first so that the returned bindings already hold the entry values that
    // startTime and detailsMap are resolved from.
    Bindings bindings = super.getBindings(obj, currentBindings, depth);
    try {
      // startTime is resolved up front so it is ready as the fallback when the details carry no
      // connect time.
      Object sessionStart = new VariablePathColumnEvaluator("startTime", null).evaluate(bindings);
      // Only the first details map is consulted.
      List<Map<String, ?>> detailsMap = new HstoreColumnEvaluator("detailsMap").getDataMaps(bindings);

      // Prefer the connect time reported in the details; fall back to the session start
      Object connectTime = detailsMap != null && !detailsMap.isEmpty() ? detailsMap.get(0).get("connect_time") : null;
      // The details value is an XSD dateTime string. It is parsed and replaced by getTime() of the
      // result, so connectTime holds the same kind of value that the epoch timestamp evaluator
      // reads.
      if (connectTime != null) {
        connectTime = DateUtil.parseXsdDateTimeType(connectTime.toString()).getTime();
      }
      if (getLog().isTraceEnabled()) {
        getLog().trace("Setting top-level connect time, details {}, session start {}", connectTime, sessionStart);
      }
      // With no details maps, an empty list, or a null connect_time in the first map, the session
      // start is bound instead. Example: details [{}] and startTime S give connectTime S.
      bindings.put("connectTime", connectTime != null ? connectTime : sessionStart);
    } catch (Exception e) {
      // Any failure, such as a connect_time string that does not parse, leaves getBindings as an
      // unchecked exception with the cause attached.
      throw new RuntimeException("Failed to determine connect time", e);
    }
    return bindings;
  }

  @Override
  protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
    // The same list is returned at every depth. A root without displayProtocolStatistics yields
    // null.
    return (List<Map<String, ?>>) obj.get("displayProtocolStatistics");
  }
}
