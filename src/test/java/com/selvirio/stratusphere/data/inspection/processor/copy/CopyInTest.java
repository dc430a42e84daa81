/*
 * Checks that a display protocol session whose strings hold commas, quotes, backslashes and
 * newlines survives the bulk copy path unchanged. The converter turns a report map into rows and
 * the factory buffers them. The copier streams them into PostgreSQL, and a query reads the stored
 * values back for comparison.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvirio.common.db.copy.FileCopyInInputStreamFactoryImpl;
import com.selvirio.common.db.copy.SqlBulkCopier;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportDisplayProtocolStatsCopyInConverter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CopyInTest {

	@Test
	void rowsThatNeedCsvQuotingAreCopiedAndReadBackEqual() throws Exception {
		try (TestService service = new TestService(1, 120)) {
			// Holds a comma, double quotes, a backslash and a newline, so both CSV quoting and the
			// escaping inside map-valued columns are exercised.
			String awkward = "a, \"quoted\" \\ value\nsecond line";
			Map<String, Object> session = Map.of("startTime", 1796119200000L, "type", "ICA", "instanceName", awkward,
					"detailsMap", Map.of("k,1", awkward), "usbStats", List.of(Map.of("device", "a, b\nc"), Map.of("name", "d")));
			Map<String, Object> report = new java.util.HashMap<>(Map.of("startDate", 1796119200000L, "endDate", 1796122800000L,
					"nodeInfo", Map.of("id", 42), "displayProtocolStatistics", List.of(session)));
			SummaryReportDisplayProtocolStatsCopyInConverter converter = new SummaryReportDisplayProtocolStatsCopyInConverter(null);
			SqlBulkCopier copier = new SqlBulkCopier(service.jdbc.getDataSource());
			FileCopyInInputStreamFactoryImpl<Map<String, ?>> factory = new FileCopyInInputStreamFactoryImpl<>();
			factory.setConverter(converter);
			factory.append(copier, report);
			// The same report is appended twice, so copyIn must return 2.
			factory.append(copier, report);
			assertEquals(2, copier.copyIn(converter.getTableName(), converter.getCopyInFields(), factory.getInputStream()));
			factory.destroy();

			// The details key itself contains a comma. SQL arrays start at 1, so usb_info[1] and
			// usb_info[2] are the two usbStats maps in list order.
			Map<String, Object> row = service.jdbc.queryForList("select instance_name, details -> 'k,1' as detail, "
					+ "usb_info[1] -> 'device' as device, usb_info[2] -> 'name' as name, recv_packet_loss_percent "
					+ "from tnt_audit.summaryreport_display_proto_stats").get(0);
			assertEquals(awkward, row.get("instance_name"));
			assertEquals(awkward, row.get("detail"));
			assertEquals("a, b\nc", row.get("device"));
			assertEquals("d", row.get("name"));
			// The session carries no packet loss field, so the column must come back as SQL NULL.
			assertEquals(null, row.get("recv_packet_loss_percent"));
		}
	}
}
