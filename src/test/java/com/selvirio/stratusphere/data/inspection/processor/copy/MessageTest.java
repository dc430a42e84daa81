/*
 * Drives whole reports through the service, either published on its JetStream subject or handed
 * straight to the processor. Each test polls through TestService, on row counts in summaryreports
 * or on the consumer's ack floor.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.stratusphere.data.inspection.reader.InspectionReportReadEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageTest {

	@Test
	void plainJsonReportIsStored() throws Exception {
		try (TestService service = new TestService(1, 3600)) {
			// Published before start and not gzipped, so the consumer must pick up a message
			// already waiting and read plain JSON.
			service.publish(TestService.sampleReport(), false);
			service.start();
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 60);
		}
	}

	@Test
	void reportWithoutNodeIdIsAcknowledgedAndDroppedAndTheNextIsStored() throws Exception {
		try (TestService service = new TestService(1, 3600)) {
			Map<String, Object> noNodeId = TestService.sampleReport();
			((Map<String, Object>) noNodeId.get("node")).remove("id");
			Map<String, Object> next = TestService.sampleReport();
			((Map<String, Object>) next.get("node")).put("id", 43);
			service.publish(noNodeId, true);
			service.publish(next, true);
			service.start();
			// An ack floor of 2 means both messages were acknowledged, the dropped one included,
			// while only the second produced a row.
			TestService.waitUntil(() -> service.acked() == 2 && service.count("summaryreports") == 1, 60);
			assertEquals(43, service.jdbc.queryForObject("select node_id from tnt_audit.summaryreports", Integer.class));
		}
	}

	@Test
	void reportThatAConverterCannotReadFailsInsteadOfPassingAsStored() throws Exception {
		try (TestService service = new TestService(100, 3600)) {
			service.start();
			Map<String, Object> unreadable = TestService.sampleReport();
			((Map<String, Object>) unreadable.get("report")).put("pingStatistics", "not a list");
			// Called directly on the caller's thread, so a non-list pingStatistics must surface as
			// an exception there.
			assertThrows(RuntimeException.class,
					() -> service.processor.processInspectionReportReadEvent(new InspectionReportReadEvent(this, unreadable)));
		}
	}

	@Test
	void reportPostedOnTheEventBusIsStored() throws Exception {
		try (TestService service = new TestService(1, 3600)) {
			service.start();
			// Bypasses NATS: the event goes on the processor's event bus, and the row appears
			// later, hence the wait.
			service.processor.getEventBus().post(new InspectionReportReadEvent(this, TestService.sampleReport()));
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 30);
		}
	}
}
