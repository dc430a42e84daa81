/*
 * Maps each disk or partition entry of a summary report to a row of disk statistics. The
 * constructor registers the columns. At depth 1, getBindings stores the entry's id and type in the
 * bindings. It then resolves the matching virtual disk and its datastore from the node's disk list
 * into the same bindings, where the vdisk_id and vdisk_datastoreid columns read them. isValidValue
 * drops entries that have no positive size or no disk id, and no row is kept for them.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ConstantColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.SummaryReportDiskPartitionDetailsHstoreColumnEvaluator;
import com.selvirio.stratusphere.model.datastore.Datastore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public abstract class AbstractSummaryReportDiskPartitionStatsCopyInConverter extends AbstractSummaryReportCopyInConverter {

    /**
     * Used only to look up the fallback unknown datastore when a virtual disk yields no datastore
     * id.
     */
    private final DatastoreDao datastoreDao;

    protected AbstractSummaryReportDiskPartitionStatsCopyInConverter(final PartitionUtil partitionUtil,
                                                                     final DatastoreDao datastoreDao)
            throws ScriptException {
        super(partitionUtil);
        this.datastoreDao = datastoreDao;
        // Source names such as diskId, vdisk_id and vdisk_datastoreid are keys that getBindings
        // puts into the bindings, not fields of the raw entry, which carries its disk id under id.
        addColumn("name", "name", null);
        addNumberColumn("size", "totalSizeAllocated", false);
        addNumberColumn("avg_used", "averageSizeUsed", true);
        addNumberColumn("peak_used", "peakSizeUsed", true);
        addNumberColumn("disk_id", "diskId", false);
        addNumberColumn("vdisk_id", "vdisk_id", false);
        addNumberColumn("vdisk_datastoreid", "vdisk_datastoreid", false);
        // Read and write totals come from a constant evaluator, not from any field of the entry.
        addColumn("read_total", ConstantColumnEvaluator.INTEGER_ZERO);
        addColumn("write_total", ConstantColumnEvaluator.INTEGER_ZERO);
        addNumberColumn("read_avg", "readAverage", true);
        addNumberColumn("write_avg", "writeAverage", true);
        addNumberColumn("read_min", "readMin", true);
        addNumberColumn("write_min", "writeMin", true);
        addNumberColumn("read_peak", "readPeak", true);
        addNumberColumn("write_peak", "writePeak", true);
        addNumberColumn("read_io_avg", "readIoAverage", true);
        addNumberColumn("write_io_avg", "writeIoAverage", true);
        addNumberColumn("read_io_peak", "readIoPeak", true);
        addNumberColumn("write_io_peak", "writeIoPeak", true);
        // Trend columns come in pairs: the normalized and raw series of one statistic go to
        // separate array columns.
        addArrayColumn("read_io_trend_ary", "readIoTrends.normalized");
        addArrayColumn("read_io_trend_ary_raw", "readIoTrends.raw");
        addArrayColumn("write_io_trend_ary", "writeIoTrends.normalized");
        addArrayColumn("write_io_trend_ary_raw", "writeIoTrends.raw");
        addNumberColumn("queue_min", "queueStatistics.minUsed", true);
        addNumberColumn("queue_peak", "queueStatistics.peakUsed", true);
        addNumberColumn("queue_avg", "queueStatistics.averageUsed", true);
        addArrayColumn("queue_trend_ary", "queueStatistics.trends.normalized");
        addArrayColumn("queue_trend_ary_raw", "queueStatistics.trends.raw");
        addColumn("device", "device");
        // The details evaluator is given ROW_DATA_TOKEN as its source key.
        addColumn("details", new SummaryReportDiskPartitionDetailsHstoreColumnEvaluator(ColumnEvaluator.ROW_DATA_TOKEN));
    }

    /**
     * Rejects an entry whose totalSizeAllocated is missing or not above zero, for example 0 or -1,
     * and then one whose diskId binding is null. Each case logs a warning with the entry name. The
     * size check runs first, so an entry lacking both logs only the size warning. The superclass
     * check is not consulted here.
     */
    @Override
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj,
                                   final Map<String, Object> copyState) {
        Number num = (Number) obj.get("totalSizeAllocated");
        boolean valid = num != null && num.doubleValue() > 0;
        if (!valid) {
            getLog().warn("Disk/partition {} has no size, ignoring", obj.get("name"));
        }
        if (valid && bindings.get("diskId") == null) {
            getLog().warn("Disk/partition {} has no disk id, ignoring", obj.get("name"));
            valid = false;
        }
        return valid;
    }

    /**
     * Finds the node disk for this entry and stores its id as vdisk_id and its datastore id as
     * vdisk_datastoreid. It needs a nodeInfo map in the bindings. If the disks list is absent,
     * both ids stay null until the fallback below.
     */
    private void setupVirtualDiskBindings(final Bindings bindings) {
        Object vdiskId = null;
        Object vdiskDatastoreId = null;
        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting up vdisk mappings for disk ID {}", bindings.get("diskId"));
        }

        Map<String, ?> nodeInfoMap = (Map<String, ?>) bindings.get("nodeInfo");
        List<Map<String, ?>> diskInfoMapList = (List<Map<String, ?>>) nodeInfoMap.get("disks");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Found {} disks on node", diskInfoMapList != null ? diskInfoMapList.size() : 0);
        }
        if (diskInfoMapList != null) {
            for (Map<String, ?> diskInfoMap: diskInfoMapList) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Checking disk {}", diskInfoMap);
                }
                // A node with exactly one disk matches whatever its index; otherwise diskId must
                // equal the disk's index. EqualsBuilder compares with equals, so Integer 1 does
                // not match Long 1.
                if (diskInfoMapList.size() == 1 ||
                        new EqualsBuilder().append(bindings.get("diskId"), diskInfoMap.get("index")).isEquals()) {
                    vdiskId = diskInfoMap.get("id");
                    List<Map<String, ?>> datastoreList = (List<Map<String, ?>>) diskInfoMap.get("datastores");
                    if (datastoreList != null) {
                        // The datastore id is taken only when the disk lists exactly one
                        // datastore. With two or more, a warning is logged and the id stays null,
                        // so the unknown-datastore fallback applies.
                        if (datastoreList.size() == 1) {
                            vdiskDatastoreId = datastoreList.iterator().next().get("id");
                        } else {
                            getLog().warn("More than one datastore associated with virtual disk!");
                        }
                    }
                    // Stops at the first matching disk, so later disks with the same index are
                    // ignored.
                    break;
                }
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("vdiskId: {}, vdiskDatastoreId: {}", vdiskId, vdiskDatastoreId);
        }
        bindings.put("vdisk_id", vdiskId);
        // Without a datastore id the row falls back to the unknown datastore, blocking on the
        // returned future. If the lookup fails or yields null, vdisk_datastoreid is stored as
        // null.
        if (vdiskDatastoreId == null) {
            getLog().warn("No datastore associated with disk.  Will be associated with unknown");
            try {
                Datastore unknownDatastore = datastoreDao.getUnknownDatastore().get();
                if (unknownDatastore != null) {
                    vdiskDatastoreId = unknownDatastore.getId();
                }
            } catch (ExecutionException | InterruptedException e) {
                getLog().warn("Failed to retreive unknown datastore", e);
            }
        }
        bindings.put("vdisk_datastoreid", vdiskDatastoreId);
    }

    /**
     * At depth 1 the entry's id becomes diskId and its type is stored. Both are set before
     * setupVirtualDiskBindings runs, because it reads diskId. Other depths get only the superclass
     * bindings.
     */
    @Override
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        Bindings bindings = super.getBindings(obj, currentBindings, depth);
        if (depth == 1) {
            bindings.put("diskId", obj.get("id"));
            bindings.put("type", obj.get("type"));
            setupVirtualDiskBindings(bindings);
        }
        return bindings;
    }
}
