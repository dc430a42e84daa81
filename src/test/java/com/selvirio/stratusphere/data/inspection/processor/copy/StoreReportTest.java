/*
 * Publishes the gzipped sample report once and checks what the service writes from it. First comes
 * the exact row count in each summary table, then selected column values read back as single
 * strings. ROWS holds the expected counts: one row for summaryreports and for tables with one
 * entry in the sample, two or three where the sample lists several. The values map pairs each
 * query with the string it must return. Each query folds its columns into one string with
 * concat_ws, or joins several rows with string_agg in a fixed order.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class StoreReportTest {

	/**
	 * TreeMap on both sides, so a failing comparison prints both maps sorted by table name.
	 */
	private static final Map<String, Integer> ROWS = new TreeMap<>();

	static {
		// Tables expected to hold one row from the sample report.
		for (String table : ("machine_health_stats machine_location_stats npu_stats speed_test_stats "
				+ "process_stats_npu_details process_stats_zombie_stats").split(" ")) {
			ROWS.put("summaryreport_" + table, 1);
		}
		// Tables expected to hold two rows. The two tables added below expect three.
		for (String table : ("browser_extension_stats browser_process_stats browser_stats browser_tab_stats dex_stats "
				+ "disk_stats display_proto_stats fan_stats folder_ext_stats folder_stats folder_sub_stats gpu_stats "
				+ "login_session_stats login_stats machine_health_disk_stats nic_stats os_event_logs page_file_stats "
				+ "partition_stats ping_stats process_optimizer_logs process_optimizer_summary_logs process_stats "
				+ "process_stats_file_write_details process_stats_gpu_details process_stats_network_details profile_container_stats "
				+ "traceroute_stats wifi_stats").split(" ")) {
			ROWS.put("summaryreport_" + table, 2);
		}
		ROWS.put("summaryreports", 1);
		ROWS.put("summaryreport_login_event_stats", 3);
		ROWS.put("summaryreport_machine_health_software_stats", 3);
	}

	@Test
	void gzipReportLandsInEveryTable() throws Exception {
		try (TestService service = new TestService(1, 120)) {
			service.publish(TestService.sampleReport(), true);
			service.start();
			// Counting starts once the main row exists. The counts below assume the other tables
			// are filled by then.
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 60);

			Map<String, Integer> counts = new TreeMap<>();
			for (String table : ROWS.keySet()) {
				counts.put(table, service.count(table));
			}
			assertEquals(ROWS, counts);
			// Each string_agg has an order by, so rows from several entries join in a fixed order.
			// The expected disk string needs the id of the datastore named Unknown, which is read
			// from the database first.
			Map<String, String> values = Map.of(
					"select concat_ws(' ', cpu_avg_user, end_date at time zone 'UTC', cpu_trend_user_ary, login_ids, "
							+ "details -> 'cacheMemAverage') from tnt_audit.summaryreports",
					"20.5 2026-12-01 11:00:00 {20.5,80} {1001,1002} 700",
					"select string_agg(concat_ws(' ', url_id, u.url, pid, details -> 'title'), ';' order by t.id) "
							+ "from tnt_audit.summaryreport_browser_tab_stats t join tnt_audit.url_details u on u.id = t.url_id",
					"1 https://www.example.com/a?q=1 5100 Example A;2 https://intranet.example.org/ 5999 Intranet",
					"select string_agg(concat_ws(' ', name, vdisk_datastoreid), ';' order by name) from tnt_audit.summaryreport_disk_stats",
					"C: 70;D: " + service.jdbc.queryForObject("select id from tnt_audit.datastore where name = 'Unknown'", String.class),
					"select concat_ws(' ', pid, service_ids, details -> 'is_zombie', node_hardware_gpu_id, details -> 'memShared', "
							+ "details -> 'memPrivate') from tnt_audit.summaryreport_process_stats where pid = 4100",
					"4100 {12,13} true 302 512 1024",
					"select concat_ws(' ', connect_time at time zone 'UTC', usb_info[1] -> 'device') "
							+ "from tnt_audit.summaryreport_display_proto_stats where type = 'ICA'",
					"2026-12-01 10:00:02 keyboard",
					"select string_agg(log_msg, ';' order by log_recordid) from tnt_audit.summaryreport_os_event_logs",
					"Rebooted, without \"clean\" shutdown;line one\nline two",
					"select string_agg(concat_ws(' ', is_logout, event_name), ';' order by event_time) from tnt_audit.summaryreport_login_event_stats",
					"f GroupPolicy;f Profile;t ProfileUnload",
					"select string_agg(concat_ws(' ', type, provider), ';' order by type, provider) from tnt_audit.summaryreport_machine_health_software_stats",
					"antispyware Defender;antivirus Defender;antivirus OtherAV",
					// alice's login and chrome's process lie inside the report's hour: their own active seconds
					"select (select string_agg(concat_ws(' ', name, secs_active), ';' order by name) from tnt_audit.summaryreport_login_stats) "
							+ "|| ';' || (select string_agg(concat_ws(' ', name, secs_active), ';' order by name) from tnt_audit.summaryreport_process_stats)",
					"CORP\\alice 600;CORP\\bob 3600;chrome 1200;winword 3600");
			for (Map.Entry<String, String> value : values.entrySet()) {
				// Map.of has no fixed iteration order, so each query is passed as the failure
				// message to show which one differed.
				assertEquals(value.getValue(), service.jdbc.queryForObject(value.getKey(), String.class), value.getKey());
			}
		}
	}
}
