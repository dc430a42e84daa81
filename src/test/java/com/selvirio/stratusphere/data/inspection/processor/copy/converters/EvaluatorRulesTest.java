/*
 * Exercises column evaluators directly on SimpleBindings built from ordered maps. Each evaluator
 * reads a path from the bindings, where the row entry holds the current record, and returns the
 * value written into one copy column. The cases cover path fallback and defaults, and PostgreSQL
 * array and hstore text with its escaping. They also cover the collection flag, evaluators that
 * build one hstore from several fields, epoch timestamps and compiled JavaScript column scripts.
 * map is also used by ConverterRulesTest.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ApplicationServiceIdsColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ArrayVariablePathColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.CollectionDefinedColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.HstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ProcessStatsDetailsHstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ScriptColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.SummaryReportDiskPartitionDetailsHstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.SummaryReportLoginStatsHstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.TracerouteStatsDetailsHstoreColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.VariablePathColumnEvaluator;
import com.trustednetworktech.common.util.DateUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.junit.jupiter.api.Test;

class EvaluatorRulesTest {

	static Map<String, Object> map(Object... keyValues) {
		// LinkedHashMap keeps insertion order, which the exact hstore strings below depend on.
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static Bindings bindings(Object... keyValues) {
		return new SimpleBindings(map(keyValues));
	}

	private static Map<String, Object> stat(Object average, Object peak, Object min) {
		// One statistic with average, peak and min plus normalized and raw trends, which come out
		// as [1] and [2].
		return map("averageUsed", average, "peakUsed", peak, "minUsed", min, "trends", map("normalized", List.of(1), "raw", List.of(2)));
	}

	private static String hstore(ColumnEvaluator evaluator, Bindings bindings) throws Exception {
		return (String) evaluator.evaluate(bindings);
	}

	@Test
	void variablePathFallsBackFromTheRootToTheRowAndGivesItsNullValue() throws Exception {
		Bindings bindings = bindings("a", map("b", "root"), "row", map("a", map("b", "row"), "c", map("d", "row")));
		// a.b is found at the root before the row is tried.
		assertEquals("root", new VariablePathColumnEvaluator("a.b", null).evaluate(bindings));
		// c.d exists only under row.
		assertEquals("row", new VariablePathColumnEvaluator("c.d", null).evaluate(bindings));
		// A missing leaf under row and a path missing everywhere both give the given default.
		assertEquals("none", new VariablePathColumnEvaluator("c.e", "none").evaluate(bindings));
		assertEquals("none", new VariablePathColumnEvaluator("x.y", "none").evaluate(bindings));
	}

	@Test
	void arraysWriteNullElementsOrLeaveThemOut() throws Exception {
		Bindings bindings = bindings("row", map("values", Arrays.asList(1, null, 2.5), "services",
				List.of(map("name", "A"), map("name", "X"), map("name", "B"))),
				"processedServices", List.of(map("id", 12, "name", "A"), map("id", 13, "name", "B")));
		// A list becomes a {...} literal with NULL for null elements. With true as the second
		// argument, nulls are left out instead.
		assertEquals("{1,NULL,2.5}", new ArrayVariablePathColumnEvaluator("values").evaluate(bindings));
		assertEquals("{1,2.5}", new ArrayVariablePathColumnEvaluator("values", true).evaluate(bindings));
		assertNull(new ArrayVariablePathColumnEvaluator("missing").evaluate(bindings));
		// Service names are matched to processedServices ids. X has no match and is left out.
		assertEquals("{12,13}", new ApplicationServiceIdsColumnEvaluator("services").evaluate(bindings));
	}

	@Test
	void collectionDefinedIsTrueOnlyForTrueOrANonEmptyCollection() throws Exception {
		Bindings bindings = bindings("row", map("flag", true, "empty", List.of(), "full", List.of(1), "text", "x"));
		for (String path : new String[] {"flag", "full"}) {
			// Only Boolean true or a non-empty collection counts as defined. An empty list, a
			// string and a missing path give false.
			assertEquals(true, new CollectionDefinedColumnEvaluator(path, null).evaluate(bindings), path);
		}
		for (String path : new String[] {"empty", "text", "missing"}) {
			assertEquals(false, new CollectionDefinedColumnEvaluator(path, null).evaluate(bindings), path);
		}
	}

	@Test
	void hstoreWritesOneMapPlainAndSeveralMapsAsAQuotedArray() throws Exception {
		Bindings bindings = bindings("row", map("one", map("a", "1", "skip", "2", "gone", null, "q", "say \"hi\" \\ bye"),
				"two", List.of(map("a", "1"), map("b", "2"))));
		// skip is left out of the result.
		HstoreColumnEvaluator one = new HstoreColumnEvaluator("one", "skip");
		// Null values are left out by default. Quotes and backslashes inside values are escaped
		// with a backslash.
		assertEquals("\"a\"=>\"1\",\"q\"=>\"say \\\"hi\\\" \\\\ bye\"", hstore(one, bindings));
		one.setIgnoreNullValues(false);
		// With ignoreNullValues false the null is written as a bare NULL.
		assertEquals("\"a\"=>\"1\",\"gone\"=>NULL,\"q\"=>\"say \\\"hi\\\" \\\\ bye\"", hstore(one, bindings));
		// A list of maps becomes an array of hstore texts, with inner quotes backslash-escaped.
		// The whole array is then quoted for CSV, with every quote doubled.
		assertEquals("\"{\"\"\\\"\"a\\\"\"=>\\\"\"1\\\"\"\"\",\"\"\\\"\"b\\\"\"=>\\\"\"2\\\"\"\"\"}\"", hstore(new HstoreColumnEvaluator("two"), bindings));
		// The true argument makes a single map come out as a one-element array in the same form.
		assertEquals("\"{\"\"\\\"\"a\\\"\"=>\\\"\"1\\\"\"\"\"}\"", hstore(new HstoreColumnEvaluator("two.x", true), bindings("row", map("two", map("x", map("a", "1"))))));
		assertNull(hstore(new HstoreColumnEvaluator("missing"), bindings));
		// A path ending at a plain string rather than a map throws.
		assertThrows(IllegalArgumentException.class, () -> new HstoreColumnEvaluator("one.a").evaluate(bindings));
	}

	@Test
	void multiMapEvaluatorsPrefixStatsAndCopyPlainValues() throws Exception {
		Map<String, Object> latency = stat(3, 9, 1);
		latency.put("totalAllocated", 20);
		String disk = hstore(new SummaryReportDiskPartitionDetailsHstoreColumnEvaluator("row"),
				bindings("row", map("readLatency", latency, "writeLatency", stat(4, 8, 2), "label", "System")));
		for (String pair : new String[] {"\"readLatencyAverage\"=>\"3\"", "\"readLatencyPeak\"=>\"9\"", "\"readLatencyMin\"=>\"1\"",
				"\"readLatencyTrend\"=>\"[1]\"", "\"readLatencyRaw\"=>\"[2]\"", "\"readLatencyTotal\"=>\"20\"", "\"label\"=>\"System\""}) {
			// Each statistic is written as Average, Peak, Min, Trend and Raw under its key as
			// prefix, and plain values are copied as they are.
			assertEquals(true, disk.contains(pair), pair + " in " + disk);
		}
		// Total is written only when totalAllocated is present, which writeLatency lacks.
		assertEquals(false, disk.contains("writeLatencyTotal"), disk);
		// A statistic that is a number instead of a map is rejected.
		assertThrows(IllegalArgumentException.class, () -> new SummaryReportDiskPartitionDetailsHstoreColumnEvaluator("row")
				.evaluate(bindings("row", map("readLatency", 3))));

		String process = hstore(new ProcessStatsDetailsHstoreColumnEvaluator("row"),
				bindings("row", map("sessionId", 2, "sharedMemory", 512, "spawners", List.of(map("id", 1)))));
		// sessionId is written as session and sharedMemory as memShared, and a non-empty spawners
		// list sets is_zombie to true.
		for (String pair : new String[] {"\"session\"=>\"2\"", "\"memShared\"=>\"512\"", "\"is_zombie\"=>\"true\""}) {
			assertEquals(true, process.contains(pair), pair + " in " + process);
		}
		// An empty row still gives is_zombie false.
		assertEquals("\"is_zombie\"=>\"false\"", hstore(new ProcessStatsDetailsHstoreColumnEvaluator("row"), bindings("row", map())));

		String traceroute = hstore(new TracerouteStatsDetailsHstoreColumnEvaluator("row"), bindings("row", map("hops", "a,*,b,*")));
		// hops is a comma-separated list: a,*,b,* has 4 hops, 2 of them not *.
		assertEquals(true, traceroute.contains("\"numHops\"=>\"4\"") && traceroute.contains("\"numVisibleHops\"=>\"2\""), traceroute);
		traceroute = hstore(new TracerouteStatsDetailsHstoreColumnEvaluator("row"), bindings("row", map()));
		// Without hops both counts are 0.
		assertEquals(true, traceroute.contains("\"numHops\"=>\"0\"") && traceroute.contains("\"numVisibleHops\"=>\"0\""), traceroute);

		String login = hstore(new SummaryReportLoginStatsHstoreColumnEvaluator("detailsMap"), bindings("row", map("detailsMap", map("n", 1, "b", true))));
		// Numbers and booleans are written as their text.
		assertEquals(true, login.contains("\"n\"=>\"1\"") && login.contains("\"b\"=>\"true\""), login);
	}

	@Test
	void epochMillisecondsBecomeXsdDateTimes() throws Exception {
		String text = (String) new EpochTimestampColumnEvaluator("at").evaluate(bindings("row", map("at", 1796119200123L)));
		// Parsing the text back gives the same epoch value, so milliseconds are kept.
		assertEquals(1796119200123L, DateUtil.parseXsdDateTimeType(text).getTime());
		assertNull(new EpochTimestampColumnEvaluator("at").evaluate(bindings("row", map())));
	}

	@Test
	void columnScriptsRunOnTheJavascriptEngine() throws Exception {
		// Needs a JavaScript script engine on the classpath; getEngineByName returns null when
		// none is registered.
		Compilable engine = (Compilable) new ScriptEngineManager().getEngineByName("javascript");
		ScriptColumnEvaluator networkId = new ScriptColumnEvaluator(engine.compile("row.get('network') != null ? row.get('network').get('id') : null"));
		// The script's number may come back as another numeric type, so it is compared through
		// intValue.
		assertEquals(5, ((Number) networkId.evaluate(bindings("row", map("network", map("id", 5))))).intValue());
		assertNull(networkId.evaluate(bindings("row", map())));
		ScriptColumnEvaluator isNetwork = new ScriptColumnEvaluator(engine.compile("type.equals('network')"));
		assertEquals(true, isNetwork.evaluate(bindings("type", "network")));
		assertEquals(false, isNetwork.evaluate(bindings("type", "local")));
		ScriptColumnEvaluator anrCount = new ScriptColumnEvaluator(engine.compile("row.get('nonResponsive') != null && row.get('nonResponsive') == true ? 1 : 0"));
		assertEquals(1, ((Number) anrCount.evaluate(bindings("row", map("nonResponsive", true)))).intValue());
		assertEquals(0, ((Number) anrCount.evaluate(bindings("row", map("nonResponsive", false)))).intValue());
		ScriptColumnEvaluator name = new ScriptColumnEvaluator(engine.compile(
				AbstractSummaryReportCopyInConverter.createGetterScript("inputValue", "row.get('address')")));
		// createGetterScript gives inputValue when present.
		assertEquals("host", name.evaluate(bindings("row", map("inputValue", "host", "address", "10.0.0.1"))));
		// Without inputValue it evaluates the fallback expression, here the address.
		assertEquals("10.0.0.1", name.evaluate(bindings("row", map("address", "10.0.0.1"))));
	}
}
