package com.selvirio.stratusphere.dao.datastore;

import com.selvirio.stratusphere.model.datastore.Datastore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads datastores from tnt_audit.datastore.
 */
public class DatastoreDao {

	private static final String UNKNOWN_DATASTORE_NAME = "Unknown";

	private final JdbcTemplate jdbcTemplate;

	public DatastoreDao(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * @return The datastore that disks with no single known datastore are put on
	 */
	public Future<Datastore> getUnknownDatastore() {
		// The query runs now, on the caller's thread, and the future is already complete. No row
		// named Unknown, or more than one, throws instead.
		return CompletableFuture.completedFuture(jdbcTemplate.queryForObject(
				"select id from tnt_audit.datastore where name = ?",
				(rs, rowNum) -> new Datastore(rs.getInt("id")),
				UNKNOWN_DATASTORE_NAME));
	}
}
