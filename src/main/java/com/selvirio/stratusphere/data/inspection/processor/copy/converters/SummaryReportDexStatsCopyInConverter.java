/*
 * Flattens the dexStatistics → userStatistics → toastStatistics nesting of a summary report into
 * summaryreport_dex_stats rows. getDataRootDepth of 3 and getObjectMapList choose which list to
 * descend into at each depth. getBindings stores the user-statistics map reached at depth 2 as
 * "userStat", so the user_id, login_time and session paths read it while the toast columns read
 * the current toast entry. isValidValue rejects entries lacking any primary-key field or feedback.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public class SummaryReportDexStatsCopyInConverter extends
		AbstractSummaryReportCopyInConverter {
	
	public SummaryReportDexStatsCopyInConverter(final PartitionUtil partitionUtil) throws ScriptException{
		super(partitionUtil);
		
		addNumberColumn("user_id", "userStat.userId", false);
		addColumn("login_time", new EpochTimestampColumnEvaluator("userStat.loginTime"));
		addNumberColumn("session", "userStat.sessionId", false);
		addNumberColumn("toast_id", "toastId", false);
		addColumn("toast_time", new EpochTimestampColumnEvaluator("toastTime"));
		addColumn("feedback", "feedback");
	}
	
	@Override
	protected String getCreatePartitionAdditionalSqlImpl() {
		return "alter table %%PARTNAME%% add primary key (node_id, start_date, end_date, user_id, login_time, toast_id, toast_time);";
	}

	@Override
	protected boolean doExplicitlyCreatePartitions() {
		return false;
	}

	@Override
	protected String getBaseTableName() {
		return "summaryreport_dex_stats";
	}

	@Override
	public int getDataRootDepth() {
		return 3;
	}

	@Override
	protected boolean isValidValue(final Bindings bindings,	final Map<String, ?> obj, final Map<String, Object> copyState) {
		if(getLog().isTraceEnabled())getLog().trace("User stat {}, ID {},  toast stat {}", bindings.get("userStat"), ((Map<String, ?>)bindings.get("userStat")).get("userId"), obj );
		// The base check runs first; then the user map needs userId and loginTime, and the toast
		// entry needs toastId, toastTime and feedback, all columns of the primary key except
		// feedback.
		final boolean valid = super.isValidValue(bindings, obj, copyState) && 
				bindings.get("userStat") != null && ((Map<String, ?>)bindings.get("userStat")).get("userId") != null && ((Map<String, ?>)bindings.get("userStat")).get("loginTime") != null &&
				obj.get("toastId") != null &&
				obj.get("toastTime") != null &&
				obj.get("feedback") != null;
		// Rejected entries are logged at warn level with their user map, so a user with incomplete
		// data shows up once per rejected toast.
		if(!valid)getLog().warn("Additional user association: " + bindings.get("userStat"));
		return valid;
	}

	@Override
	protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj,	final int depth) {
		List objMap = null;
		// Depth 0 reads dexStatistics, 1 userStatistics and 2 toastStatistics; any other depth
		// returns null.
		switch(depth){
		case 0:
			objMap = (List<Map<String, ?>>) obj.get("dexStatistics");
			break;
		case 1:
			objMap = (List<Map<String, ?>>) obj.get("userStatistics");
			break;
		case 2:
			objMap = (List<Map<String, ?>>)obj.get("toastStatistics");
			break;
		}
		if(getLog().isTraceEnabled())getLog().trace("Returning {} at depth {}", objMap, depth);
		return objMap;
	}

	@Override
	public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth){
		final Bindings bindings = super.getBindings(obj, currentBindings, depth);
		// Only at depth 2 is obj the user-statistics map whose toastStatistics list is about to be
		// walked, so it is stored as "userStat" for the column paths and isValidValue.
		switch(depth){
		case 2:
			if(getLog().isTraceEnabled())getLog().trace("Inserting user stat {} into bindings", obj);
			bindings.put("userStat", obj);
			break;
		}
		return bindings;
	}

}
