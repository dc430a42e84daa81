/*
 * Maps one summary-report record, which evaluators read under the binding name "row", onto the
 * columns of the summaryreports partitioned table. The constructor registers the columns. Most are
 * dotted paths into nested statistics maps. Some are reflective references to the static methods
 * below. Each of those methods takes the same Bindings, walks the row's applicationStatistics or
 * loginStatistics list, and returns the column text or null. sample_times uses an inline evaluator
 * that turns epoch milliseconds into Timestamp strings, and the overrides supply the base table
 * name and the extra DDL for each new partition.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ArrayVariablePathColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ConstantColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.SummaryReportDetailsHstoreColumnEvaluator;
import com.trustednetworktech.common.util.Averager;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportCopyInConverter extends
		AbstractSummaryReportCopyInConverter {

	/**
	 * getDeclaredMethod throws NoSuchMethodException out of this constructor if any method name
	 * string below no longer matches a method of this class taking exactly one Bindings parameter.
	 */
	public SummaryReportCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException, NoSuchMethodException{
		super(partitionUtil);
		
		addNumberColumn("cpu_peak_user", "userCpuStatistics.peakUsed", true);
		addNumberColumn("cpu_avg_user", "userCpuStatistics.averageUsed", true);
		addNumberColumn("cpu_min_user", "userCpuStatistics.minUsed", true);
		// cpu_total_user and cpu_total_sys are not read from the record; both always receive the
		// integer-zero constant evaluator.
		addColumn("cpu_total_user", ConstantColumnEvaluator.INTEGER_ZERO);
		addArrayColumn("cpu_trend_user_ary", "userCpuStatistics.trends.normalized");
		addArrayColumn("cpu_trend_user_ary_raw", "userCpuStatistics.trends.raw");
		addNumberColumn("cpu_peak_sys", "systemCpuStatistics.peakUsed", true);
		addNumberColumn("cpu_avg_sys", "systemCpuStatistics.averageUsed", true);
		addNumberColumn("cpu_min_sys", "systemCpuStatistics.minUsed", true);
		addColumn("cpu_total_sys", ConstantColumnEvaluator.INTEGER_ZERO);
		addArrayColumn("cpu_trend_sys_ary", "systemCpuStatistics.trends.normalized");
		addArrayColumn("cpu_trend_sys_ary_raw", "systemCpuStatistics.trends.raw");
		addNumberColumn("mem_peak", "memoryStatistics.peakUsed", true);
		addNumberColumn("mem_avg", "memoryStatistics.averageUsed", true);
		addNumberColumn("mem_alloc", "memoryStatistics.totalAllocated", true);
		addArrayColumn("mem_trend_ary", "memoryStatistics.trends.normalized");
		addArrayColumn("mem_trend_ary_raw", "memoryStatistics.trends.raw");
		addNumberColumn("swap_peak", "swapStatistics.peakUsed", true);
		addNumberColumn("swap_avg", "swapStatistics.averageUsed", true);
		addNumberColumn("swap_alloc", "swapStatistics.totalAllocated", true);
		addArrayColumn("swap_trend_ary", "swapStatistics.trends.normalized");
		addArrayColumn("swap_trend_ary_raw", "swapStatistics.trends.raw");
		addNumberColumn("swap_pf_peak", "swapStatistics.pageFaultStatistics.peakUsed", false);
		addNumberColumn("swap_pf_min", "swapStatistics.pageFaultStatistics.minUsed", false);
		addNumberColumn("swap_pf_avg", "swapStatistics.pageFaultStatistics.averageUsed", false);
		addArrayColumn("swap_pf_trend_ary", "swapStatistics.pageFaultStatistics.trends.normalized");
		addArrayColumn("swap_pf_trend_ary_raw", "swapStatistics.pageFaultStatistics.trends.raw");
		addColumn("swap_temp", "swapStatistics.pageFileTemporary");
		addNumberColumn("cpu_queue_peak", "cpuQueueStatistics.peakUsed", true);
		addNumberColumn("cpu_queue_min", "cpuQueueStatistics.minUsed", true);
		addNumberColumn("cpu_queue_avg", "cpuQueueStatistics.averageUsed", true);
		addArrayColumn("cpu_queue_trend_ary", "cpuQueueStatistics.trends.normalized");
		addArrayColumn("cpu_queue_trend_ary_raw", "cpuQueueStatistics.trends.raw");
		addNumberColumn("cpu_cswitch_peak", "cpuContextSwitchStatistics.peakUsed", true);
		addNumberColumn("cpu_cswitch_min", "cpuContextSwitchStatistics.minUsed", true);
		addNumberColumn("cpu_cswitch_avg", "cpuContextSwitchStatistics.averageUsed", true);
		addArrayColumn("cpu_cswitch_trend_ary", "cpuContextSwitchStatistics.trends.normalized");
		addArrayColumn("cpu_cswitch_trend_ary_raw", "cpuContextSwitchStatistics.trends.raw");
		addNumberColumn("cpu_iowait_peak", "ioWaitStatistics.peakUsed", false);
		addNumberColumn("cpu_iowait_min", "ioWaitStatistics.minUsed", false);
		addNumberColumn("cpu_iowait_avg", "ioWaitStatistics.averageUsed", false);
		addArrayColumn("cpu_iowait_trend_ary", "ioWaitStatistics.trends.normalized");
		addArrayColumn("cpu_iowait_trend_ary_raw", "ioWaitStatistics.trends.raw");
		// The null second argument is passed for every method-backed column; the value comes from
		// the named static method, looked up by its exact string name, so renaming a method
		// without updating the string here breaks construction.
		addColumnMethod("login_ids",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getUniqueLoginIdArrayString", Bindings.class));
		addColumnMethod("desktop_app_ids",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getUniqueApplicationIdArrayString", Bindings.class));

		addNumberColumn("vdi_fit_overall", "vdiFitOverallRating", true);
		addNumberColumn("vdi_fit_x", "vdiFitXAxisRating", true);
		addNumberColumn("vdi_fit_y", "vdiFitYAxisRating", true);
		addNumberColumn("vdi_ux_overall", "vdiUxOverallRating", true);
		addNumberColumn("vdi_ux_x", "vdiUxXAxisRating", true);
		addNumberColumn("vdi_ux_y", "vdiUxYAxisRating", true);
		addNumberColumn("inc_conn_count", "incompleteConnectionCount", true);
		addNumberColumn("avg_inc_nrt", "averageIncomingNetworkResponseTime", false);
		addNumberColumn("avg_center_nrt", "averageCenterNetworkResponseTime", false);
		addColumnMethod("total_app_anr",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getTotalAppAnr", Bindings.class));
		addColumnMethod("total_app_pf",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getTotalAppPageFaults", Bindings.class));
		addColumnMethod("app_graph_avg",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgGraphicsIntensity", Bindings.class));
		addColumnMethod("app_graph_avg_count",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgGraphicsIntensityCount", Bindings.class));
		// Both launch-delay pairs call getAverageValue with the same field and the same
		// "firstRecord"/true arguments; they differ only in the fourth argument, 1e3 for the _ms
		// columns and 1.0 for the _1ms columns.
		addColumnMethod("app_launch_delay_ms",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgLaunchDelay", Bindings.class));
		addColumnMethod("app_launch_delay_ms_count",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgLaunchDelayCount", Bindings.class));
		addColumnMethod("app_launch_delay_1ms",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgLaunchDelay1MS", Bindings.class));
		addColumnMethod("app_launch_delay_1ms_count",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgLaunchDelay1MSCount", Bindings.class));
		addColumnMethod("app_graph_peak",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getPeakGraphicsIntensity", Bindings.class));
		addColumnMethod("input_delay_ms_avg",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getAvgInputDelay", Bindings.class));
		addColumnMethod("input_delay_ms_max",
				null,
				SummaryReportCopyInConverter.class.getDeclaredMethod("getMaxInputDelay", Bindings.class));
		addNumberColumn("vmhost_id", "nodeInfo.vmHost.id", false);

		// The details evaluator is given the same "row" binding name that the static methods read
		// their record from.
		addColumn("details", new SummaryReportDetailsHstoreColumnEvaluator("row"));
		
		addNumberColumn("battery_percent_peak", "batteryStatistics.peakUsed", false);
		addNumberColumn("battery_percent_min", "batteryStatistics.minUsed", false);
		addNumberColumn("battery_percent_avg", "batteryStatistics.averageUsed", false);
		addArrayColumn("battery_trend_raw", "batteryStatistics.trends.raw");
		addColumn("battery_status", "batteryStatistics.batteryStatus");
		addColumn("ac_status", "batteryStatistics.acStatus");
		addNumberColumn("cpu_temp_peak", "cpuTemperatureStatistics.peakUsed", false);
		addNumberColumn("cpu_temp_min", "cpuTemperatureStatistics.minUsed", false);
		addNumberColumn("cpu_temp_avg", "cpuTemperatureStatistics.averageUsed", false);
		addArrayColumn("cpu_temp_trend_raw", "cpuTemperatureStatistics.trends.raw");
		
		// The parent evaluator yields each element of sampleTimes as a string, and this override
		// reinterprets that string as epoch milliseconds.
		addColumn("sample_times", new ArrayVariablePathColumnEvaluator("sampleTimes") {

			// converts each epoch millisecond value into a timestamp string
			@Override
			public String getValueStringImpl(final Bindings rootBinding,
					final Object originalPathObject) {
				final String epochTimeString = super.getValueStringImpl(rootBinding, originalPathObject);
				Timestamp ts = null;
				if(epochTimeString != null){
					// Long.parseLong throws NumberFormatException on anything but a plain integer
					// string; Timestamp.toString renders in the JVM default time zone, so "0"
					// becomes 1970-01-01 00:00:00.0 only when that zone is UTC.
					ts = new Timestamp(Long.parseLong(epochTimeString));
				}
				// A null element from the parent stays null rather than becoming a timestamp.
				return ts != null ? ts.toString() : null;
			}
		});
	}
	
	/**
	 * Counts applications flagged as not responding. Only a value equal to Boolean.TRUE counts;
	 * false, a missing key or a non-Boolean value are all skipped.
	 */
	public static final String getTotalAppAnr(final Bindings bindings){
		int anrCount = 0;
		// bindings must hold a Map under "row", otherwise this throws, while a missing
		// applicationStatistics list simply leaves the count at zero.
		final List<Map<String, ?>> processList = (List<Map<String, ?>>) ((Map<String, Object>)bindings.get("row")).get("applicationStatistics");
		if(processList != null){
			for(final Map<String, ?> processInfo : processList){
				// A process entry without a nonResponsive value counts as responsive.
				if(Boolean.TRUE.equals(processInfo.get("nonResponsive"))){
					anrCount++;
				}
			}
		}
		// Entries with nonResponsive true, false and absent give "1"; an empty or missing list
		// gives "0", never null.
		return Integer.toString(anrCount);
	}

	/**
	 * getAverageValue returns a two-element array: index 0 feeds the value column and index 1 the
	 * matching _count column, so each pair of methods repeats the same call and picks one element.
	 */
	public static final String getAvgGraphicsIntensity(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "graphicsIntensityAverage", null, null, null)[0];
	}

	public static final String getAvgGraphicsIntensityCount(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "graphicsIntensityAverage", null, null, null)[1];
	}

	public static final String getPeakGraphicsIntensity(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "graphicsIntensityPeak", null, null, null)[0];
	}
	
	public static final String getAvgLaunchDelay(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "launchDelayMs", 1e3, "firstRecord", true)[0];
	}
	
	/**
	 * Feeds each application's userInputDelayStatistics.averageUsed into an Averager, skipping
	 * entries where the statistics map or that value is missing.
	 */
	public static final String getAvgInputDelay(final Bindings bindings){
		final Averager avg = new Averager();
		final List<Map<String, ?>> processList = (List<Map<String, ?>>) ((Map<String, Object>)bindings.get("row")).get("applicationStatistics");
		if(processList != null){
			Map<String, ?> inputDelayStats = null;
			Number avgInputDelay = null;
			for(final Map<String, ?> processInfo : processList){
				inputDelayStats = (Map<String, ?>) processInfo.get("userInputDelayStatistics");
				if(inputDelayStats != null){
					avgInputDelay = (Number) inputDelayStats.get("averageUsed");
					if(avgInputDelay != null){
						avg.add(avgInputDelay);
					}
				}
			}
		}
		// When the Averager reports no average, the column gets null instead of a number string.
		return avg.getAverage() != null ? Double.toString(avg.getAverage().doubleValue()) : null;
	}
	
	/**
	 * Returns the largest userInputDelayStatistics.peakUsed across applications as an integer
	 * string, or null when no application supplies one.
	 */
	public static final String getMaxInputDelay(final Bindings bindings){
		Integer maxInputDelay = null;
		final List<Map<String, ?>> processList = (List<Map<String, ?>>) ((Map<String, Object>)bindings.get("row")).get("applicationStatistics");
		if(processList != null){
			Map<String, ?> inputDelayStats = null;
			Number curMaxInputDelay = null;
			for(final Map<String, ?> processInfo : processList){
				inputDelayStats = (Map<String, ?>) processInfo.get("userInputDelayStatistics");
				if(inputDelayStats != null){
					curMaxInputDelay = (Number) inputDelayStats.get("peakUsed");
					if(curMaxInputDelay != null){
						// Values are compared after intValue truncation, so peaks 12.7 and 12.2
						// both count as 12, the first one seen is kept, and the result is "12".
						if(maxInputDelay == null || curMaxInputDelay.intValue() > maxInputDelay.intValue()){
							maxInputDelay = curMaxInputDelay.intValue();
						}
					}
				}
			}
		}
		return maxInputDelay != null ? Integer.toString(maxInputDelay.intValue()) : null;
	}
	
	public static final String getAvgLaunchDelayCount(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "launchDelayMs", 1e3, "firstRecord", true)[1];
	}
	
	public static final String getAvgLaunchDelay1MS(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "launchDelayMs", 1.0, "firstRecord", true)[0];
	}
	
	public static final String getAvgLaunchDelay1MSCount(final Bindings bindings){
		return getAverageValue(bindings, "applicationStatistics", "launchDelayMs", 1.0, "firstRecord", true)[1];
	}
	
	/**
	 * Sums averagePageFault over all applications; each value is truncated by intValue before
	 * adding, so 2.9 and 3.9 give "5", and a missing value adds 0.
	 */
	public static final String getTotalAppPageFaults(final Bindings bindings){
		int pfCount = 0;
		final List<Map<String, ?>> processList = (List<Map<String, ?>>) ((Map<String, Object>)bindings.get("row")).get("applicationStatistics");
		if(processList != null){
			Number avgPfCount;
			for(final Map<String, ?> processInfo : processList){
				avgPfCount = (Number) processInfo.get("averagePageFault");
				pfCount += avgPfCount != null ? avgPfCount.intValue() : 0;
			}
		}
		return Integer.toString(pfCount);
	}
	
	/**
	 * login_ids and desktop_app_ids come from the shared getUniqueIntegerArrayString helper, fed
	 * userId from loginStatistics and desktopApplicationId from applicationStatistics; these are
	 * the columns the partial GIN indexes below cover.
	 */
	public static final String getUniqueLoginIdArrayString(final Bindings bindings){
		return getUniqueIntegerArrayString(bindings, "loginStatistics", "userId");
	}
	
	public static final String getUniqueApplicationIdArrayString(final Bindings bindings){
		return getUniqueIntegerArrayString(bindings, "applicationStatistics", "desktopApplicationId");
	}

	@Override
	protected String getCreatePartitionAdditionalSqlImpl() {
		// %%PARTNAME%% and %%TBLNAME%% are placeholders in the returned SQL; both GIN indexes are
		// partial and cover only rows whose id array is not null.
		return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date); " +
				"create index %%TBLNAME%%_login_idx on %%PARTNAME%% using gin (login_ids) where login_ids is not null; " +
				"create index %%TBLNAME%%_app_idx on %%PARTNAME%% using gin (desktop_app_ids) where desktop_app_ids is not null;";
	}

	@Override
	protected boolean doExplicitlyCreatePartitions() {
		return false;
	}

	@Override
	protected String getBaseTableName() {
		return "summaryreports";
	}

}
