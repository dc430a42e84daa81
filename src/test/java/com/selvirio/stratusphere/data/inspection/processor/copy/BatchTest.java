/*
 * Integration tests of the processor's batching against a live NATS server and PostgreSQL, driven
 * through TestService. Each test publishes reports, starts the processor and waits on acks or on
 * rows in tnt_audit.summaryreports. The reports differ only in endDate, shifted by whole days from
 * the sample.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BatchTest {

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, which is one day.
	 */
	private static final long DAY_MS = 24 * 3600 * 1000L;

	private static Map<String, Object> reportOnDay(int day) throws Exception {
		Map<String, Object> message = TestService.sampleReport();
		Map<String, Object> report = (Map<String, Object>) message.get("report");
		// endDate must already be a Long in the sample map; for example, day 1 adds 86,400,000 ms
		// to it.
		report.put("endDate", (Long) report.get("endDate") + day * DAY_MS);
		return message;
	}

	private static String storedEndDays(TestService service) {
		// Days of month of the stored end dates in UTC, joined in end_date order, e.g. "01,01" for
		// two reports on the 1st; string_agg gives null when the table is empty.
		return service.jdbc.queryForObject("select string_agg(to_char(end_date at time zone 'UTC', 'DD'), ',' order by end_date) "
				+ "from tnt_audit.summaryreports", String.class);
	}

	private static TestService serviceWithOneReportInAnOpenBatch() throws Exception {
		TestService service = new TestService(100, 3600);
		try {
			service.publish(reportOnDay(0), true);
			service.start();
			// One ack with no stored row shows that the report is held in an open batch rather
			// than committed.
			TestService.waitUntil(() -> service.acked() == 1, 60);
			assertEquals(0, service.count("summaryreports"));
			return service;
		} catch (Throwable e) {
			service.close();
			throw e;
		}
	}

	@Test
	void batchOfOneDayCommitsAtMaxBatchSize() throws Exception {
		try (TestService service = new TestService(2, 3600)) {
			service.publish(reportOnDay(0), true);
			service.publish(reportOnDay(1), true);
			service.publish(reportOnDay(0), true);
			service.start();
			TestService.waitUntil(() -> service.acked() == 3, 60);
			// the two reports of December 1st fill their batch; December 2nd's waits in its own
			assertEquals("01,01", storedEndDays(service));
			// every report holds the same two tab URLs: each is inserted once and reused after
			assertEquals(2, service.count("url_details"));
		}
	}

	@Test
	void batchCommitsAfterMaxBatchTimeSec() throws Exception {
		try (TestService service = new TestService(100, 2)) {
			service.publish(reportOnDay(0), true);
			service.start();
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 60);
		}
	}

	@Test
	void settingsChangeCommitsOpenBatchesAndNewBatchesTakeTheNewSize() throws Exception {
		try (TestService service = serviceWithOneReportInAnOpenBatch()) {
			// Only the settings file changes, so the first row can appear only when the watcher's
			// change event commits the open batch.
			service.writeSettings(1, 3600);
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 30);
			service.publish(reportOnDay(1), true);
			TestService.waitUntil(() -> service.count("summaryreports") == 2, 60);
		}
	}

	@Test
	void destroyCommitsOpenBatchesAndStopsTakingReports() throws Exception {
		try (TestService service = serviceWithOneReportInAnOpenBatch()) {
			service.processor.destroy();
			assertEquals(1, service.count("summaryreports"));
			// The consumer's push binding is checked only after 15 s; isPushBound false shows that
			// the processor's subscription is gone.
			Thread.sleep(15000);
			try (Connection connection = Nats.connect(service.natsUrl)) {
				assertFalse(connection.jetStreamManagement().getConsumerInfo(service.name, "SqlBulkCopierInspectionDataProcessor").isPushBound());
			}
			service.processor = null;
		}
	}
}
