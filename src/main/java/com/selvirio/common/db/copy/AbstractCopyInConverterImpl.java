package com.selvirio.common.db.copy;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.List;
import java.util.Objects;

/**
 * Base for converters: the rows that the implementation rejects (null entries) are left out.
 */
public abstract class AbstractCopyInConverterImpl<T> extends AbstractLoggingObject implements CopyInConverter<T> {

	/**
	 * The implementation's list is filtered in place, so it must be mutable. Only whole null rows
	 * are dropped; null values inside a kept row stay.
	 */
	@Override
	public List<List<String>> getCopyInValues(T obj, SqlBulkCopier bulkCopier) {
		List<List<String>> rows = getCopyInValuesImpl(obj, bulkCopier);
		rows.removeIf(Objects::isNull);
		return rows;
	}

	protected abstract List<List<String>> getCopyInValuesImpl(T obj, SqlBulkCopier bulkCopier);
}
