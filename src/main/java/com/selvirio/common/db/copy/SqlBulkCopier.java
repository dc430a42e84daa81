package com.selvirio.common.db.copy;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Loads CSV rows into a table with PostgreSQL's COPY, on the connection of the current Spring
 * transaction where there is one.
 */
public class SqlBulkCopier {

	private final DataSource dataSource;

	public SqlBulkCopier(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return The number of rows copied
	 */
	public long copyIn(String tableName, String[] fields, InputStream is) throws SQLException, IOException {
		String sql = "COPY " + tableName + " (" + String.join(", ", fields) + ") FROM STDIN WITH (FORMAT csv)";
		// DataSourceUtils hands back the connection bound to the current Spring transaction, if
		// there is one, so the COPY commits or rolls back with it. Releasing does not close a
		// bound connection.
		Connection connection = DataSourceUtils.getConnection(dataSource);
		// The caller's stream is always closed here, even when the copy fails.
		try (InputStream in = is) {
			return connection.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, in);
		} finally {
			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	/**
	 * @return The value as one quoted CSV field, each inner double quote doubled
	 */
	public String escapeString(String value) {
		// Example: a"b becomes "a""b". A null value throws here.
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
