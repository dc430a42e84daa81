/*
 * Each instance creates a randomly named PostgreSQL database loaded with schema.sql, plus a
 * properties file pointing the service at that database and at a subject derived from the same
 * name. The name also serves as the JetStream stream name. Tests construct it, may publish, then
 * call start and poll with waitUntil, count or acked. close stops the processor, deletes the
 * stream and force-drops the database.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One test's own database (with the schema), stream, subject and settings file, and the service
 * started on them through its own start.
 */
final class TestService implements AutoCloseable {

	static final String NATS_URL = "nats://127.0.0.1:4222";
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * A letter followed by 16 hex digits. The name is concatenated into SQL unquoted, so it must
	 * stay a plain identifier.
	 */
	final String name = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	final String subject = name + ".reports";
	final File settings;
	final JdbcTemplate jdbc;
	/**
	 * If a test points this at another server, it must call writeSettings again, because the file
	 * keeps the URL it was written with.
	 */
	String natsUrl = NATS_URL;
	SqlBulkCopierInspectionDataProcessor processor;

	TestService(int maxBatchSize, int maxBatchTimeSec) throws Exception {
		admin().execute("create database " + name);
		jdbc = new JdbcTemplate(dataSource(name));
		// Paths are relative, so tests must run from the module root.
		jdbc.execute(Files.readString(Path.of("src/main/resources/schema.sql")));
		settings = File.createTempFile(name, ".properties");
		writeSettings(maxBatchSize, maxBatchTimeSec);
	}

	void writeSettings(int maxBatchSize, int maxBatchTimeSec) throws Exception {
		Files.writeString(settings.toPath(), "dbUrl=jdbc:postgresql://127.0.0.1:5432/" + name + "\ndbUser=postgres\n"
				+ "natsServer=" + natsUrl + "\nprocessedReportsTopicName=" + subject + "\n"
				+ "maxBatchSize=" + maxBatchSize + "\nmaxBatchTimeSec=" + maxBatchTimeSec + "\n");
	}

	TestService start() throws Exception {
		processor = InspectionDataProcessorMain.start(settings);
		return this;
	}

	static Map<String, Object> sampleReport() throws Exception {
		return JSON.readValue(new File("src/test/resources/sample-report.json"), Map.class);
	}

	void publish(Object report, boolean gzip) throws Exception {
		ReportPublisher.publish(natsUrl, name, subject, JSON.writeValueAsBytes(report), gzip);
	}

	long acked() {
		try (Connection connection = Nats.connect(natsUrl)) {
			// The consumer name must match the one the service uses. Any failure, such as a
			// missing consumer before start, reads as 0, so waitUntil keeps polling.
			return connection.jetStreamManagement().getConsumerInfo(name, "SqlBulkCopierInspectionDataProcessor").getAckFloor().getConsumerSequence();
		} catch (Exception e) {
			return 0;
		}
	}

	int count(String table) {
		return jdbc.queryForObject("select count(*) from tnt_audit." + table, Integer.class);
	}

	static void waitUntil(Supplier<Boolean> condition, long timeoutSec) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutSec * 1000;
		while (!condition.get()) {
			// The condition is checked before the deadline, so a condition that turns true at the
			// last poll still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out after " + timeoutSec + " s");
			}
			Thread.sleep(200);
		}
	}

	@Override
	public void close() throws Exception {
		if (processor != null) {
			processor.destroy();
		}
		try (Connection connection = Nats.connect(natsUrl)) {
			connection.jetStreamManagement().deleteStream(name);
		} catch (Exception e) {
			// the test made no stream
		}
		// with (force) ends open sessions on the database, which would otherwise block the drop.
		admin().execute("drop database if exists " + name + " with (force)");
		settings.delete();
	}

	private static JdbcTemplate admin() {
		return new JdbcTemplate(dataSource("postgres"));
	}

	private static PGSimpleDataSource dataSource(String database) {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/" + database);
		dataSource.setUser("postgres");
		return dataSource;
	}
}
