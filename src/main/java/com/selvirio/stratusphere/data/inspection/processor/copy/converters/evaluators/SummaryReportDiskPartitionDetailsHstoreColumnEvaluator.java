/*
 * Gives the multi-map base the hstore key prefixes and source paths for a disk-partition summary,
 * where each prefix is identical to its path.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

public class SummaryReportDiskPartitionDetailsHstoreColumnEvaluator extends AbstractMultiMapHstoreColumnEvaluator {
    private static final String[] PREFIX_ARRAY = new String[]{"readLatency", "writeLatency", "utilizationPercent", "responseTimeMS", "label"};
    private static final String[] PATH_ARRAY = new String[]{"readLatency", "writeLatency", "utilizationPercent", "responseTimeMS", "label"};

    public SummaryReportDiskPartitionDetailsHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    @Override
    protected boolean prefixIsStat(String prefix) {
        // Latency, utilization and response time are statistics; label is the one plain value.
        return !prefix.equals("label");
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
