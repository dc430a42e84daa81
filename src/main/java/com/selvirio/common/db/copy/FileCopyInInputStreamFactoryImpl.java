package com.selvirio.common.db.copy;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Buffers the converter's rows as CSV lines in a temporary file. The values come already quoted,
 * so they are joined as they are; a null value is an empty unquoted field, which COPY reads as
 * NULL.
 */
public class FileCopyInInputStreamFactoryImpl<T> extends AbstractLoggingObject implements CopyInInputStreamFactory<T> {

	private CopyInConverter<T> converter;
	private File file;
	private Writer writer;

	@Override
	public CopyInConverter<T> getConverter() {
		return converter;
	}

	public void setConverter(CopyInConverter<T> converter) {
		this.converter = converter;
	}

	/**
	 * Synchronized so rows from concurrent appends are written as whole lines and never
	 * interleave.
	 */
	@Override
	public synchronized void append(SqlBulkCopier sqlBulkCopier, T obj) throws IOException {
		for (List<String> row : converter.getCopyInValues(obj, sqlBulkCopier)) {
			// The temp file is made on the first row, so objects that give no rows leave nothing
			// on disk.
			if (writer == null) {
				file = File.createTempFile("copyin-", ".csv");
				writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
			}
			for (int i = 0; i < row.size(); i++) {
				if (i > 0) {
					writer.write(',');
				}
				if (row.get(i) != null) {
					writer.write(row.get(i));
				}
			}
			writer.write('\n');
		}
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		// Nothing was appended: an empty stream, which COPY loads as zero rows.
		if (writer == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		// Flushes so the reader sees every buffered line; the writer stays open, so later appends
		// still go to the same file.
		writer.flush();
		return Files.newInputStream(file.toPath());
	}

	@Override
	public synchronized void destroy() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				getLog().warn("Failed to close copy file {}", file, e);
			}
			if (!file.delete()) {
				getLog().warn("Failed to delete copy file {}", file);
			}
			// After destroy, the next append starts a new temp file.
			writer = null;
		}
	}
}
