/*
 * Maps summary-report fields into hstore entries through two index-aligned arrays, where each
 * short prefix in PREFIX_ARRAY names the key for the source path at the same position in
 * PATH_ARRAY.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators;

public class SummaryReportDetailsHstoreColumnEvaluator extends AbstractMultiMapHstoreColumnEvaluator {
    private static final String[] PREFIX_ARRAY = new String[]{"cacheMem", "bootDelayms", "bootTimeEpoch", "serverRoleIds", "detailsMap", "power", "pagedPool", "nonpagedPool"};
    /**
     * The last two paths are dotted and reach fields inside the memoryStatistics map.
     */
    private static final String[] PATH_ARRAY = new String[]{"memoryCacheStatistics", "bootDelayMs", "bootTime", "serverRoleIds", "detailsMap", "powerStatistics", "memoryStatistics.pagedPoolMemory", "memoryStatistics.nonPagedPoolmemory"};

    public SummaryReportDetailsHstoreColumnEvaluator(String valuePath) {
        super(valuePath);
    }

    @Override
    protected boolean prefixIsStat(String prefix) {
        // Only the cache-memory, power and paged or nonpaged pool prefixes are statistics; boot,
        // server-role and details entries are plain values.
        return prefix.equals("cacheMem") || prefix.equals("power") || prefix.equals("pagedPool") || prefix.equals("nonpagedPool");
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
