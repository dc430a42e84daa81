package com.selvirio.common.db.copy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the rows of one converter and gives them back as a stream for COPY.
 */
public interface CopyInInputStreamFactory<T> {

	void append(SqlBulkCopier sqlBulkCopier, T obj) throws IOException;

	CopyInConverter<T> getConverter();

	/**
	 * Reads back everything appended so far.
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Releases whatever append has buffered.
	 */
	void destroy();
}
