/*
 * Turns each entry of the "fanStatistics" list into a summaryreport_fan_stats row holding the fan
 * name and its average, peak, minimum and raw trend speeds. Entries without a name are rejected
 * because name is part of the primary key.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

/**
 * Summary Report Copy In Converter
 */
public class SummaryReportFanStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
  public SummaryReportFanStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
    super(partitionUtil);
    addColumn("name", "name");

    addNumberColumn("speed_rpm_avg", "averageUsed", false);
    addNumberColumn("speed_rpm_peak", "peakUsed", false);
    addNumberColumn("speed_rpm_min", "minUsed", false);
    addArrayColumn("speed_rpm_raw", "trends.raw");
  }

  @Override
  protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
    // Adds to the parent check: name feeds both the name column and the key, so a nameless fan
    // entry is rejected.
    return super.isValidValue(bindings, obj, copyState) && obj.get("name") != null;
  }

  @Override
  protected String getCreatePartitionAdditionalSqlImpl() {
    // The key is node, date range and name, so two fans with the same name in one report collide.
    return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, name);";
  }

  @Override
  protected String getBaseTableName() {
    return "summaryreport_fan_stats";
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
    return (List<Map<String, ?>>) obj.get("fanStatistics");
  }
}
