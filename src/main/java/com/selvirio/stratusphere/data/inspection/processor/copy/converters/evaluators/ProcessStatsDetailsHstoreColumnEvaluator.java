/*
 * Builds the hstore map for one process record. It supplies the multi-map base class with two
 * arrays of equal length and order (29 entries each), so each key prefix pairs with the sub-map
 * path at the same index. It also marks which prefixes hold statistics and adds a derived
 * is_zombie flag on top of the inherited entries.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

import java.util.Collection;
import java.util.Map;

import javax.script.Bindings;

public class ProcessStatsDetailsHstoreColumnEvaluator extends AbstractMultiMapHstoreColumnEvaluator {
    /**
     * Index-aligned with PATH_ARRAY; for example "gpuDedMem" at index 11 pairs with
     * "gpuDedicatedMemoryStatistics".
     */
    private static final String[] PREFIX_ARRAY = new String[]{"handle", "thread", "networkReadIo", "networkReadIops", "networkWriteIo", "networkWriteIops", "diskReadIo", "diskReadIops", "diskWriteIo", "diskWriteIops", "gpuLoad", "gpuDedMem", "gpuShMem", "gpuEncode", "gpuDecode", "gpuMem", "path", "session", "elevated", "memShared", "memPrivate", "totalForegroundTimeSec", "parentProcessName", "parentProcessPid", "exitCode", "type", "npuLoad", "npuShMem", "npuDedMem"};
    private static final String[] PATH_ARRAY = new String[]{"handleStatistics", "threadStatistics", "networkReadIo", "networkReadIops", "networkWriteIo", "networkWriteIops", "diskReadIo", "diskReadIops", "diskWriteIo", "diskWriteIops", "gpuLoadStatistics", "gpuDedicatedMemoryStatistics", "gpuSharedMemoryStatistics", "gpuEncodeStatistics", "gpuDecodeStatistics", "gpuMemoryStatistics", "path", "sessionId", "elevated", "sharedMemory", "privateMemory", "totalForegroundTimeSec", "parentProcessName", "parentProcessPid", "exitCode", "type", "npuLoadStatistics", "npuSharedMemoryStatistics", "npuDedicatedMemoryStatistics"};

    public ProcessStatsDetailsHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    @Override
    protected boolean prefixIsStat(String prefix) {
        // Only these ten scalar fields return false; every other prefix, including each handle,
        // thread, network, disk, gpu and npu one, is a statistic.
        switch (prefix) {
            case "path":
            case "session":
            case "elevated":
            case "memShared":
            case "memPrivate":
            case "totalForegroundTimeSec":
            case "parentProcessName":
            case "parentProcessPid":
            case "exitCode":
            case "type":
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void addCustomMapValues(Bindings bindings, Map<String, String> hstoreData) throws Exception {
        // Inherited entries are added first, so the derived flag is written on top of them.
        super.addCustomMapValues(bindings, hstoreData);

        // A process with any spawners is flagged as a zombie
        Object obj = super.evaluatePath(bindings, "spawners");
        // A missing spawners value gives "false" and a collection of two spawners gives "true";
        // when present, the value must be a Collection for the cast to succeed.
        hstoreData.put("is_zombie", Boolean.toString(obj != null && ((Collection<?>) obj).size() > 0));
    }

    @Override
    protected String[] getKeyPrefixArray() {
        return PREFIX_ARRAY;
    }

    @Override
    protected String[] getSubMapPathArray() {
        return PATH_ARRAY;
    }
}
