/*
 * Feeds one report section at a time to individual summary-report converters and checks the rows
 * they return, without copying anything. rows wraps the section in a report with a fixed start,
 * the NODE hardware and an end one hour later unless given. It then turns each row's CSV values
 * back into a map keyed by column name. The tests cover entries that are dropped or defaulted,
 * active seconds over a month, duplicate removal, matching GPUs and NPUs to the node's hardware,
 * how connect time and out domain are chosen, and the static getters that aggregate application
 * and login lists.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import static com.selvirio.stratusphere.data.inspection.processor.copy.converters.EvaluatorRulesTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvirio.common.db.copy.SqlBulkCopier;
import com.trustednetworktech.common.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.SimpleBindings;

import org.junit.jupiter.api.Test;

class ConverterRulesTest {

	private static final long START = 1796119200000L;

	/**
	 * Hardware the converters look up: disk index 0 with id 501 and datastore 70, GPUs 301 and 302
	 * with hardware and PCI ids, and NPU 601.
	 */
	private static final Map<String, Object> NODE = map("id", 42,
			"disks", List.of(map("index", 0, "id", 501, "datastores", List.of(map("id", 70)))),
			"hardwareInformation", map(
					"gpus", List.of(map("id", 301, "hardwareId", "H1", "pciId", "P1"), map("id", 302, "hardwareId", "H2", "pciId", "P2")),
					"npus", List.of(map("id", 601, "hardwareId", "N1"))));

	/**
	 * The rows the converter gives for a report that holds the section, each keyed by column, with
	 * its CSV quoting taken off.
	 */
	private static List<Map<String, String>> rows(AbstractSummaryReportCopyInConverter converter, String section, Object value) {
		return rows(converter, START + 3600000, section, value);
	}

	private static List<Map<String, String>> rows(AbstractSummaryReportCopyInConverter converter, long endDate, String section, Object value) {
		Map<String, Object> report = map("startDate", START, "endDate", endDate, "nodeInfo", NODE, section, value);
		List<Map<String, String>> rows = new ArrayList<>();
		// The copier gets a null data source; only the values are generated here.
		for (List<String> values : converter.getCopyInValues(report, new SqlBulkCopier(null))) {
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < values.size(); i++) {
				String csv = values.get(i);
				// Only a value starting with a quote is unquoted. The outer quotes are cut and
				// doubled quotes collapse, so "x ""y""" becomes x "y". Null and bare values pass
				// unchanged.
				row.put(converter.getCopyInFields()[i], csv != null && csv.startsWith("\"")
						? csv.substring(1, csv.length() - 1).replace("\"\"", "\"") : csv);
			}
			rows.add(row);
		}
		return rows;
	}

	private static List<String> column(List<Map<String, String>> rows, String column) {
		List<String> values = new ArrayList<>();
		rows.forEach(row -> values.add(row.get(column)));
		return values;
	}

	@Test
	void invalidDisksPartitionsLoginsWifiPingsAndSpeedTestsAreDroppedOrDefaulted() throws Exception {
		// Only the partition with a device, a nonzero totalSizeAllocated and a parent disk with an
		// id is kept. A disk id of 0 still counts as present.
		assertEquals(List.of("ok"), column(rows(new SummaryReportDiskStatsCopyInConverter(null, null), "physicalDiskStatistics", List.of(
				map("id", 0, "partitionStatistics", List.of(map("name", "ok", "device", "d", "totalSizeAllocated", 10),
						map("name", "nosize", "device", "d"), map("name", "zero", "device", "d", "totalSizeAllocated", 0),
						map("name", "nodevice", "totalSizeAllocated", 10))),
				map("partitionStatistics", List.of(map("name", "nodiskid", "device", "d", "totalSizeAllocated", 10))))), "name"));
		// A partition lacking either averageSizeUsed or peakSizeUsed is dropped.
		assertEquals(List.of("ok"), column(rows(new SummaryReportPartitionStatsCopyInConverter(null, null), "diskStatistics", List.of(
				map("id", 0, "type", "local", "partitionStatistics", List.of(
						map("name", "ok", "totalSizeAllocated", 10, "averageSizeUsed", 5, "peakSizeUsed", 6),
						map("name", "noaverage", "totalSizeAllocated", 10, "peakSizeUsed", 6),
						map("name", "nopeak", "totalSizeAllocated", 10, "averageSizeUsed", 5))))), "name"));
		// The temporary login is dropped.
		assertEquals(List.of("alice"), column(rows(new SummaryReportLoginStatsCopyInConverter(null), "loginStatistics", List.of(
				map("name", "alice", "loginTime", START, "temporary", false, "detailsMap", map()),
				map("name", "temp", "loginTime", START, "temporary", true, "detailsMap", map()))), "name"));
		Map<String, Object> session = map("id", 7, "type", "ICA", "eventDate", START, "eventType", "connect");
		// A session needs its login's name and loginTime; the logins missing either give no row.
		assertEquals(List.of("alice"), column(rows(new SummaryReportLoginSessionStatsCopyInConverter(null), "loginStatistics", List.of(
				map("name", "alice", "loginTime", START, "sessionStatistics", List.of(session)),
				map("loginTime", START, "sessionStatistics", List.of(session)),
				map("name", "bob", "sessionStatistics", List.of(session)))), "name"));

		List<Map<String, String>> wifi = rows(new SummaryReportWifiStatsCopyInConverter(null), "wifiStatistics", List.of(
				map("networkName", "n", "macAddress", "m", "associationStartTime", START, "bssId", "b", "band", "5GHz"),
				map("networkName", "n", "macAddress", "m", "associationStartTime", START, "bssId", "b")));
		// The entry without band is dropped.
		assertEquals(1, wifi.size());
		// The kept entry has no 802.1X or security fields, so both flags default to false.
		assertEquals("false false", wifi.get(0).get("is8021x") + " " + wifi.get(0).get("secure"));

		List<Map<String, String>> pings = rows(new SummaryReportPingStatsCopyInConverter(null), "pingStatistics", List.of(
				map("address", "10.0.0.1"), map("inputValue", "10.1.2.3%eth0")));
		// The entry with only address is dropped.
		assertEquals(1, pings.size());
		// name keeps inputValue whole, and address is the part before the % suffix.
		assertEquals("10.1.2.3%eth0 10.1.2.3", pings.get(0).get("name") + " " + pings.get(0).get("address"));

		// This section is a single map, not a list, and a missing public IP defaults to 0.0.0.0.
		assertEquals(List.of("0.0.0.0"), column(rows(new SummaryReportSpeedTestStatsCopyInConverter(null), "speedTestStatistics",
				map("testServer", "s", "testTime", START)), "public_ip"));
	}

	@Test
	void activeSecondsOfAMonthLongReportDoNotOverflow() throws Exception {
		// 30 days is 30 * 24 * 3600000 = 2592000000 ms, above the int maximum of 2147483647. So
		// secs_active is 2592000 only if the span is computed in long.
		long month = START + 30 * 24 * 3600000L;
		assertEquals(List.of("2592000"), column(rows(new SummaryReportProcessStatsCopyInConverter(null), month, "applicationStatistics",
				List.of(map("pid", 1))), "secs_active"));
		assertEquals(List.of("2592000"), column(rows(new SummaryReportLoginStatsCopyInConverter(null), month, "loginStatistics",
				List.of(map("name", "alice", "loginTime", START, "temporary", false, "detailsMap", map()))), "secs_active"));
	}

	@Test
	void duplicatesAreDroppedWhereUniqueValuesAreTracked() throws Exception {
		// The repeated name a with the same configName is dropped, leaving a and b.
		assertEquals(List.of("a", "b"), column(rows(new SummaryReportUserFolderStatsCopyInConverter(null), "userFolderStatistics", List.of(
				map("name", "a", "configName", "c"), map("name", "a", "configName", "c"), map("name", "b", "configName", "c"))), "name"));
		// rows equal on the primary key, differing in other fields only
		assertEquals(1, rows(new SummaryReportProcessStatsFileWriteDetailsCopyInConverter(null), "applicationStatistics", List.of(
				map("pid", 1, "name", "p", "ownerName", "a", "startTime", START, "fileWriteDetails", List.of(map("path", "f", "disk", "0", "device", "C:"))),
				map("pid", 1, "name", "p", "ownerName", "b", "startTime", START + 1, "fileWriteDetails", List.of(map("path", "f", "disk", "0", "device", "C:"))))).size());
		// Same pid, name and spawner: one row, though owner name and id differ.
		assertEquals(1, rows(new SummaryReportProcessStatsZombieCopyInConverter(null), "applicationStatistics", List.of(
				map("pid", 1, "name", "p", "ownerName", "a", "ownerId", 1, "spawners", List.of(map("name", "h", "id", 9))),
				map("pid", 1, "name", "p", "ownerName", "b", "ownerId", 2, "spawners", List.of(map("name", "h", "id", 9))))).size());
		// Same input and port: one row, though the names differ.
		assertEquals(1, rows(new SummaryReportTracerouteStatsCopyInConverter(null), "tracerouteStatistics", List.of(
				map("input", "a", "name", "x", "port", 1), map("input", "a", "name", "y", "port", 1))).size());
	}

	@Test
	void gpusAndNpusAreMatchedToTheNodesHardware() throws Exception {
		// H2 matches GPU 302 by hardware id and P1 matches 301 by PCI id. H9 matches nothing and
		// yields no row.
		assertEquals(List.of("302", "301"), column(rows(new SummaryReportGpuStatsCopyInConverter(null), "gpuStatistics", List.of(
				map("hardwareId", "H2"), map("pciId", "P1"), map("hardwareId", "H9"))), "node_hardware_gpu_id"));
		assertEquals(List.of("601"), column(rows(new SummaryReportNpuStatsCopyInConverter(null), "npuStatistics", List.of(
				map("hardwareId", "N1"), map("hardwareId", "N9"))), "node_hardware_npu_id"));
		Map<String, String> process = rows(new SummaryReportProcessStatsCopyInConverter(null), "applicationStatistics", List.of(
				map("pid", 1, "gpuPciId", "P2", "npuDeviceId", 601))).get(0);
		// The process is matched by gpuPciId P2 to GPU 302 and by npuDeviceId to NPU 601.
		assertEquals("302 601", process.get("node_hardware_gpu_id") + " " + process.get("node_hardware_npu_id"));
	}

	@Test
	void connectTimeComesFromTheDisplayProtocolDetailsOrTheSessionStart() throws Exception {
		List<Map<String, String>> sessions = rows(new SummaryReportDisplayProtocolStatsCopyInConverter(null), "displayProtocolStatistics", List.of(
				map("startTime", START + 500, "type", "ICA", "detailsMap", map("connect_time", "2026-12-01T10:00:02Z")),
				map("startTime", START + 600, "type", "RDP")));
		// The ICA session takes connect_time from detailsMap, which is START + 2000 ms.
		assertEquals(START + 2000, DateUtil.parseXsdDateTimeType(sessions.get(0).get("connect_time")).getTime());
		// The RDP session has no details, so it falls back to its startTime.
		assertEquals(START + 600, DateUtil.parseXsdDateTimeType(sessions.get(1).get("connect_time")).getTime());
	}

	@Test
	void networkDetailsTakeTheirOutDomainFromTheOutNameOrAddress() throws Exception {
		List<Map<String, String>> details = rows(new SummaryReportProcessStatsNetworkDetailsCopyInConverter(null), "applicationStatistics", List.of(
				map("pid", 1, "name", "p", "networkDetails", List.of(map("outName", "a.b.example.co", "outAddr", "1.1.1.1"),
						map("outName", "10.0.0.9", "outAddr", "10.0.0.9"), map("outAddr", "10.0.0.8")))));
		// a.b.example.co gives example.co, and an address is kept whole.
		assertEquals(List.of("example.co", "10.0.0.9", "10.0.0.8"), column(details, "outdomain"));
		// With no outName, outname is filled from outAddr.
		assertEquals("10.0.0.8", details.get(2).get("outname"));
	}

	@Test
	void summaryGettersAggregateTheApplicationAndLoginLists() {
		SimpleBindings bindings = new SimpleBindings(map("row", map(
				"applicationStatistics", List.of(
						map("launchDelayMs", 500, "firstRecord", true, "nonResponsive", true, "averagePageFault", 2.7,
								"userInputDelayStatistics", map("peakUsed", 12.9, "averageUsed", 10)),
						map("launchDelayMs", 1500, "firstRecord", true, "nonResponsive", false, "averagePageFault", 3.4,
								"userInputDelayStatistics", map("peakUsed", 12, "averageUsed", 20)),
						map("launchDelayMs", 2500, "firstRecord", true, "nonResponsive", true, "desktopApplicationId", 7),
						map("launchDelayMs", 9999, "firstRecord", false, "nonResponsive", false, "desktopApplicationId", 7)),
				"loginStatistics", List.of(map("userId", 3), map("userId", 3), map("userId", 7)))));
		// Three entries are first records with delays 500, 1500 and 2500. getAvgLaunchDelay is
		// expected to give (500 + 1500) / 2 = 2000 over 2, leaving out the one with
		// desktopApplicationId. The non-first record with 9999 is not counted.
		assertEquals("2000.0 2", SummaryReportCopyInConverter.getAvgLaunchDelay(bindings) + " "
				+ SummaryReportCopyInConverter.getAvgLaunchDelayCount(bindings));
		// This variant is expected to count the desktop application too: (500 + 1500 + 2500) / 3 =
		// 1500 over 3.
		assertEquals("1500.0 3", SummaryReportCopyInConverter.getAvgLaunchDelay1MS(bindings) + " "
				+ SummaryReportCopyInConverter.getAvgLaunchDelay1MSCount(bindings));
		assertEquals("2", SummaryReportCopyInConverter.getTotalAppAnr(bindings));
		// An entry without nonResponsive is not counted.
		assertEquals("1", SummaryReportCopyInConverter.getTotalAppAnr(new SimpleBindings(map("row", map(
				"applicationStatistics", List.of(map("nonResponsive", true), map("pid", 2)))))));
		// 5 is 2 + 3, the integer parts of 2.7 and 3.4, not 6.1 rounded or truncated.
		assertEquals("5", SummaryReportCopyInConverter.getTotalAppPageFaults(bindings));
		// The peak 12.9 comes out as 12, and the average is (10 + 20) / 2 = 15.0.
		assertEquals("12 15.0", SummaryReportCopyInConverter.getMaxInputDelay(bindings) + " "
				+ SummaryReportCopyInConverter.getAvgInputDelay(bindings));
		// Login ids 3, 3 and 7 become {3,7}, and the only application id, 7, appears once.
		assertEquals("{3,7}", SummaryReportCopyInConverter.getUniqueLoginIdArrayString(bindings));
		assertEquals("{7}", SummaryReportCopyInConverter.getUniqueApplicationIdArrayString(bindings));
		// With no login list the result is null rather than an empty array.
		assertNull(SummaryReportCopyInConverter.getUniqueLoginIdArrayString(new SimpleBindings(map("row", map()))));
	}
}
