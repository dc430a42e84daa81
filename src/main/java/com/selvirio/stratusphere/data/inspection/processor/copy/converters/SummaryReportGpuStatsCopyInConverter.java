/*
 * Turns each entry of the "gpuStatistics" list into a summaryreport_gpu_stats row of core and
 * memory figures, trend arrays and a details hstore. At depth 1, getBindings links the entry to a
 * hardware GPU listed under the parent's nodeInfo.hardwareInformation.gpus and binds that GPU as
 * gpuInfo. node_hardware_gpu_id reads gpuInfo.id, which is part of the primary key. isValidValue
 * rejects entries for which no GPU matched.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Summary Report Copy In Converter
 */
public class SummaryReportGpuStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {
  public SummaryReportGpuStatsCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
    super(partitionUtil);

    // gpuInfo is not part of the stats entry; getBindings binds it, so this column has a value
    // only when a hardware GPU matched.
    addColumn("node_hardware_gpu_id", "gpuInfo.id");

    addNumberColumn("core_avg", "coreAverageUsed", true);
    addNumberColumn("core_peak", "corePeakUsed", true);
    addNumberColumn("core_min", "coreMinUsed", true);
    addArrayColumn("core_trend_ary", "coreTrends.normalized");
    addArrayColumn("core_trend_ary_raw", "coreTrends.raw");

    addNumberColumn("mem_avg", "memAverageUsed", true);
    addNumberColumn("mem_peak", "memPeakUsed", true);
    addNumberColumn("mem_min", "memMinUsed", true);
    addArrayColumn("mem_trend_ary", "memTrends.normalized");
    addArrayColumn("mem_trend_ary_raw", "memTrends.raw");

    addColumn("details", new HstoreColumnEvaluator("detailsMap"));
  }

  @Override
  protected String getCreatePartitionAdditionalSqlImpl() {
    return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, node_hardware_gpu_id);";
  }

  @Override
  protected boolean doExplicitlyCreatePartitions() {
    return false;
  }

  @Override
  protected String getBaseTableName() {
    return "summaryreport_gpu_stats";
  }

  @Override
  public int getDataRootDepth() {
    return 1;
  }

  @Override
  protected boolean isValidValue(Bindings bindings, Map<String, ?> obj, Map<String, Object> copyState) {
    // Without a matched GPU, the node_hardware_gpu_id key column would have no value, so such
    // entries are rejected.
    return super.isValidValue(bindings, obj, copyState) && bindings.get("gpuInfo") != null;
  }

  @Override
  public Bindings getBindings(Map<String, ?> obj, Bindings currentBindings, int depth) {
    Bindings bindings = super.getBindings(obj, currentBindings, depth);

    if (depth == 1) {
      // nodeInfo is read from the parent bindings, not the stats entry. It must be present there
      // because it is used without a null check.
      Map<String, ?> infoMap = (Map<String, ?>) currentBindings.get("nodeInfo");

      infoMap = (Map<String, ?>) infoMap.get("hardwareInformation");
      if (infoMap != null) {
        List<Map<String, ?>> gpuList = (List<Map<String, ?>>) infoMap.get("gpus");

        if (getLog().isTraceEnabled()) {
          getLog().trace("Attempting to associate hardware GPUs {} with stats {}", gpuList, obj);
        }
        if (gpuList != null) {
          // Match the stat record to a hardware GPU by hardware id, otherwise by PCI id
          for (Map<String, ?> gpuInfo : gpuList) {
            // Matching is on hardwareId when the entry has one, otherwise on pciId, and a GPU with
            // a different hardwareId can still match on pciId. Example: entry {hardwareId A, pciId
            // P} against gpu {hardwareId B, pciId P} binds that gpu. The loop does not stop at a
            // match, so the last matching GPU wins.
            if (obj.get("hardwareId") != null && new EqualsBuilder()
                .append(gpuInfo.get("hardwareId"), obj.get("hardwareId"))
                .isEquals()) {

              if (getLog().isTraceEnabled()) {
                getLog().trace("Initializing GPU info bindings to {}", gpuInfo);
              }
              bindings.put("gpuInfo", gpuInfo);
            } else if (obj.get("pciId") != null
                && new EqualsBuilder().append(gpuInfo.get("pciId"), obj.get("pciId")).isEquals()) {
              if (getLog().isTraceEnabled()) {
                getLog().trace("Initializing GPU info bindings to {}", gpuInfo);
              }
              bindings.put("gpuInfo", gpuInfo);
            }
          }

        }
        // This warning is reached only when hardwareInformation exists. An entry left without
        // gpuInfo is then rejected by isValidValue.
        if (bindings.get("gpuInfo") == null) {
          getLog().warn("No hardware matched for stat record {}", obj);
        }
      }
    }
    return bindings;
  }

  @Override
  protected List<Map<String, ?>> getObjectMapList(Map<String, ?> obj, int depth) {
    return (List<Map<String, ?>>) obj.get("gpuStatistics");
  }
}
