package com.selvirio.common.db.copy;

import java.util.List;

/**
 * Turns objects into rows for a COPY into one table.
 *
 * @param <T> The type of object converted
 */
public interface CopyInConverter<T> {

	/**
	 * Put into the COPY statement as it stands.
	 */
	String getTableName();

	/**
	 * Column order for COPY; every row lists its values in this order.
	 */
	String[] getCopyInFields();

	/**
	 * @return One list of values per row, in the order of getCopyInFields(); values come escaped
	 * for the copy, null for a NULL column
	 */
	List<List<String>> getCopyInValues(T obj, SqlBulkCopier bulkCopier);
}
