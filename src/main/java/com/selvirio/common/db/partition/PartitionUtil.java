package com.selvirio.common.db.partition;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Names, finds and creates date partitions: child tables that inherit from a base table.
 */
public class PartitionUtil extends AbstractLoggingObject {

	/**
	 * The suffix pattern names the partition; the calendar field is the period, added once to get
	 * the upper bound.
	 */
	public enum PartitionType {
		DAILY("yyyyMMdd", Calendar.DAY_OF_MONTH);

		private final String suffixFormat;
		private final int calendarField;

		PartitionType(String suffixFormat, int calendarField) {
			this.suffixFormat = suffixFormat;
			this.calendarField = calendarField;
		}
	}

	private final JdbcTemplate jdbcTemplate;
	/**
	 * Entries are never removed, so when the cache is used, a partition dropped since it was seen
	 * still counts as existing.
	 */
	private final Set<String> knownPartitions = ConcurrentHashMap.newKeySet();

	public PartitionUtil(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public String getPartitionName(String tableName, PartitionType type, Date date) {
		// A new SimpleDateFormat per call, since one instance is not thread-safe. The default time
		// zone picks the day.
		return tableName + "_" + new SimpleDateFormat(type.suffixFormat).format(date);
	}

	/**
	 * @param schemaName Schema to look in when tableName is not qualified; null for the search path
	 * @param useCache   Answer from the partitions already seen to exist, without a query
	 */
	public boolean doesPartitionExist(String tableName, PartitionType type, Date date, String schemaName, boolean useCache) {
		// The schema goes in front before the suffix is added, so the checked and cached name is
		// schema.table_suffix.
		String partitionName = getPartitionName(schemaName != null ? schemaName + "." + tableName : tableName, type, date);
		if (useCache && knownPartitions.contains(partitionName)) {
			return true;
		}
		// to_regclass gives null instead of an error for a missing relation. A missing partition
		// is not cached, so the next call queries again.
		boolean exists = jdbcTemplate.queryForObject("select to_regclass(?) is not null", Boolean.class, partitionName);
		if (exists) {
			knownPartitions.add(partitionName);
		}
		return exists;
	}

	/**
	 * Creates the partition of baseTableName that holds the period of date in column, then runs
	 * additionalSql with %%PARTNAME%% replaced by the partition's name and %%TBLNAME%% by that
	 * name without its schema.
	 */
	public void createPartition(String baseTableName, PartitionType type, Date date, String column, String additionalSql) {
		String partitionName = getPartitionName(baseTableName, type, date);
		// The range runs from date as given, inclusive, to one period later, exclusive.
		Calendar start = Calendar.getInstance();
		start.setTime(date);
		Calendar end = (Calendar) start.clone();
		end.add(type.calendarField, 1);
		String ddl = jdbcTemplate.queryForObject(
				"select format('create table if not exists %s (check (%I >= %L and %I < %L)) inherits (%s)', ?, ?, ?::timestamptz, ?, ?::timestamptz, ?)",
				String.class, partitionName, column, start.getTime(), column, end.getTime(), baseTableName);
		// For an existing partition this does nothing, but additionalSql below still runs every
		// time.
		jdbcTemplate.execute(ddl);
		jdbcTemplate.execute(additionalSql.replace("%%PARTNAME%%", partitionName)
				.replace("%%TBLNAME%%", partitionName.substring(partitionName.lastIndexOf('.') + 1)));
		// Cached only after additionalSql succeeds.
		knownPartitions.add(partitionName);
	}
}
