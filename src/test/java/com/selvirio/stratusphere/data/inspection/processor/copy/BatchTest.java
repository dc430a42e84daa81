package com.selvirio.stratusphere.data.inspection.processor.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.nats.client.Connection;
import io.nats.client.Nats;

import org.junit.jupiter.api.Test;

class BatchTest {

	@Test
	void destroyCommitsOpenBatchesAndStopsTakingReports() throws Exception {
		try (TestService service = new TestService(100, 3600)) {
			service.publish(TestService.sampleReport(), true);
			service.start();
			TestService.waitUntil(() -> consumerDelivered(service) == 1, 60);
			assertEquals(0, service.count("summaryreports"));

			service.processor.destroy();
			assertEquals(1, service.count("summaryreports"));
			Thread.sleep(15000);
			try (Connection connection = Nats.connect(service.natsUrl)) {
				assertFalse(connection.jetStreamManagement().getConsumerInfo(service.name, "SqlBulkCopierInspectionDataProcessor").isPushBound());
			}
			service.processor = null;
		}
	}

	private static long consumerDelivered(TestService service) {
		try (Connection connection = Nats.connect(service.natsUrl)) {
			return connection.jetStreamManagement().getConsumerInfo(service.name, "SqlBulkCopierInspectionDataProcessor").getAckFloor().getConsumerSequence();
		} catch (Exception e) {
			return 0;
		}
	}
}
