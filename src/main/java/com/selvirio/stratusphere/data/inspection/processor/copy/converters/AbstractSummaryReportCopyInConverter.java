/*
 * Turns nested report maps into rows of string values for a bulk copy into a table in the
 * tnt_audit schema, with one value per registered column. Subclasses register columns through the
 * addColumn variants, and the column map is sorted by name, so getCopyInFields and every row use
 * the same alphabetical order. getCopyInValuesImpl builds Bindings for each level of the report,
 * adding node and date values at depth 0, and descends through getObjectMapList until
 * getDataRootDepth is reached. There it evaluates every column against the leaf bindings. A
 * per-call copy state can hold a set of hash codes for skipping duplicates, and the JavaScript
 * engine and compiled scripts are static, shared by all instances.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy.converters;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selvirio.common.db.copy.AbstractCopyInConverterImpl;
import com.selvirio.common.db.copy.SqlBulkCopier;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ArrayVariablePathColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.EpochTimestampColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.MethodColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.ScriptColumnEvaluator;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.evaluators.VariablePathColumnEvaluator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each input object is a string-keyed map, and nested levels are further maps or lists of maps
 * reached through the row and report bindings.
 */
public abstract class AbstractSummaryReportCopyInConverter extends AbstractCopyInConverterImpl<Map<String, ?>> {

    /**
     * Key read from the depth-0 report map, also used as the binding name for the same map.
     */
    public static final String NODE_INFO_TOKEN = "nodeInfo";

    /**
     * Copied unchanged from the depth-0 report into the bindings under the same name.
     */
    public static final String PROCESSED_SERVICES = "processedServices";


    private static final Logger LOG = LoggerFactory.getLogger(AbstractSummaryReportCopyInConverter.class);
    /**
     * Key under which isValidValue keeps its Set of already seen hash codes inside the per-call
     * copy state.
     */
    private static final String UNIQUE_VALUES_KEY = "uniqueFolderValues";
    /**
     * JavaScript null literal, used as the fallback expression in generated getter scripts.
     */
    private static final String SCRIPT_NULL = "null";
    // Cache of compiled scripts, keyed by script text, so each script is compiled only once
    private static final Cache<String, CompiledScript> SCRIPT_CACHE = CacheBuilder.newBuilder().build();
    /**
     * Created lazily by getScriptEngine under the class lock and then shared by every subclass
     * instance.
     */
    private static ScriptEngine scriptEngine;


    /**
     * Maps column name to evaluator; TreeMap keeps keys sorted, so node_id, start_date and
     * end_date come out as end_date, node_id, start_date.
     */
    private final SortedMap<String, ColumnEvaluator> columnMap = new TreeMap<>();

    private final PartitionUtil partitionUtil;

    /**
     * Registers the columns common to every summary table; subclass constructors add theirs
     * afterwards, and a same-named column replaces one of these.
     */
    public AbstractSummaryReportCopyInConverter(PartitionUtil partitionUtil) throws ScriptException {
        super();

        this.partitionUtil = partitionUtil;

        // The third argument goes to the path evaluator as its nullValue, here Boolean true.
        addColumn("node_id", "nodeId", true);
        addColumn("start_date", EpochTimestampColumnEvaluator.REPORT_START_DATE);
        addColumn("end_date", EpochTimestampColumnEvaluator.REPORT_END_DATE);

    }

    @Deprecated
    protected static final String createGetterScript(final String field) {
        // Falls back to the JavaScript null literal and treats the value as a scalar.
        return createGetterScript(field, SCRIPT_NULL, false);
    }

    @Deprecated
    protected static final String createGetterScript(final String field, final String nullValue) {
        return createGetterScript(field, nullValue, false);
    }

    @Deprecated
    protected static final String createArrayGetterScript(final String field) {
        return createGetterScript(field, SCRIPT_NULL, true);
    }

    @Deprecated
    protected static final String createNumberGetterScript(final String field, final boolean zeroOnNull) {
        // zeroOnNull swaps the fallback for a script expression that builds Integer 0, so missing
        // numbers become 0 instead of null.
        return createGetterScript(field, zeroOnNull ? "new java.lang.Integer(0)" : SCRIPT_NULL, false);
    }

    private static String generateFieldGetter(String[] fields) {
        // Uses the whole path, from the first segment to the last.
        return generateFieldGetter(fields, fields.length - 1);
    }

    /**
     * Chains a get call for each segment up to endIndex; for {"a","b"} and endIndex 1 the result
     * is row.get('a').get('b').
     */
    private static String generateFieldGetter(String[] fields, int endIndex) {
        StringBuilder sb = new StringBuilder("row.");
        for (int i = 0; i <= endIndex; ++i) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append("get('").append(fields[i]).append("')");
        }
        return sb.toString();
    }

    private static String generateNullCheck(String[] fields) {
        // Null-checks every prefix of the whole path.
        return generateNullCheck(fields, fields.length - 1);
    }

    /**
     * Joins a null test for each path prefix with &&, so a get only runs once its parent is known
     * to be non-null; {"a","b"} gives row.get('a') != null && row.get('a').get('b') != null.
     */
    private static String generateNullCheck(String[] fields, int endIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= endIndex; ++i) {
            if (i > 0) {
                sb.append(" && ");
            }
            sb.append(generateFieldGetter(fields, i)).append(" != null");
        }
        return sb.toString();
    }

    @Deprecated
    protected static final String createGetterScript(final String field, final boolean isArray) {
        // The Java null passed here is appended by StringBuilder as the text null, so the script
        // still falls back to the JavaScript null literal.
        return createGetterScript(field, null, isArray);
    }

    @Deprecated
    protected static final String createGetterScript(final String field, final String nullValue, final boolean isArray) {
        // The dot is escaped because split takes a regex; "a.b" becomes {"a","b"}.
        String[] fields = field.split("\\.");
        StringBuilder sb = new StringBuilder(generateNullCheck(fields));
        sb.append(" ? ");
        if (isArray) {
            sb.append("'{' + ");
        }
        sb.append(generateFieldGetter(fields));
        if (isArray) {
            // .replace is a string replace not regex!
            sb.append(".toString().replace('[', '').replace(']','')  + '}'");
        }
        sb.append(" : ").append(nullValue);
        return sb.toString();
    }


    /**
     * Averages the numbers stored under valueKey in the maps of the row's listKey list, keeping
     * entries whose conditionKey value equals conditionValue (when a key is given) and whose
     * number is at least threshold. Returns {average, count}; for values 2, 4 and 9 with threshold
     * 3 only 4 and 9 count, giving {"6.5", "2"}.
     */
    protected static final String[] getAverageValue(
            final Bindings bindings,
            final String listKey,
            final String valueKey,
            final Double threshold,
            final String conditionKey,
            final Object conditionValue) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                    "Getting average value, list key {}, value key {}, threshold {}, condition key {}, condition value {}",
                    listKey,
                    valueKey,
                    threshold,
                    conditionKey,
                    conditionValue);
        }
        double total = 0.0;
        int count = 0;
        @SuppressWarnings("unchecked")
        final List<Map<String, ?>> valueList =
                (List<Map<String, ?>>) ((Map) bindings.get("row")).get(listKey);
        // A missing list, or one with no qualifying entries, leaves count at 0 and yields {null,
        // "0"}.
        if (valueList != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Found {} list values", valueList.size());
            }
            for (Map<String, ?> processInfo : valueList) {
                // Check condition if set
                if (conditionKey == null || conditionValue.equals(processInfo.get(conditionKey))) {
                    // Values must be Number instances, or the cast throws ClassCastException.
                    Number value = (Number) processInfo.get(valueKey);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Found number: {}", value);
                    }
                    if (value != null && (threshold == null || value.doubleValue() >= threshold)) {
                        total += value.doubleValue();
                        ++count;
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Total is {}, count {}", total, count);
                        }
                    }
                } else if (LOG.isTraceEnabled()) {
                    LOG.trace("Condition {} = {} not met for row", conditionKey, conditionValue);
                }
            }
        }
        // The average is null rather than NaN when nothing matched, which avoids dividing by zero.
        return new String[]{(count > 0) ? Double.toString(total / count) : null,
                Integer.toString(count)};
    }

    // Return a brace-wrapped, comma separated string of the unique integer values of fieldName within the collection
    protected static final String getUniqueIntegerArrayString(final Bindings bindings, final String collectionName, final String fieldName) {
        String result = null;
        // Returns null when there is no row or the collection is absent.
        Map<String, ?> data = (Map<String, ?>) bindings.get("row");
        if ((data != null) && (data.get(collectionName) != null)) {
            @SuppressWarnings("unchecked") List<Map<String, ?>> stats = (List<Map<String, ?>>) data.get(collectionName);

            // A HashSet drops repeated ids, so the order of the output is not defined.
            Set<Integer> uniqueIds = new HashSet<>(stats.size());
            stats.stream()
                    .filter(stat -> stat.get(fieldName) != null)
                    .forEach(stat -> uniqueIds.add(((Number) stat.get(fieldName)).intValue()));

            // A collection with no non-null values yields null rather than "{}".
            if (uniqueIds.size() > 0) {
                result = collectionToString(uniqueIds);
            }
        }
        return result;
    }

    /**
     * Joins items inside braces, writing NULL for null items; [3, null, 5] gives {3,NULL,5}, and a
     * null or empty collection gives {}.
     */
    protected static final String collectionToString(Collection collection){
        final StringBuilder sb = new StringBuilder("{");
        if(collection != null) {
            collection.stream().forEach(item -> {
                // Any length past the opening brace means an item is already written, so a comma
                // is needed first.
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(item != null ? item.toString() : "NULL");
            });
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Hook for extra per-partition SQL; it is only appended when partitions are explicitly
     * created.
     */
    protected String getCreatePartitionAdditionalSqlImpl() {
        return "";
    }

    /**
     * Zero scale factors with thresholds of 5000 make autovacuum and autoanalyze run after a fixed
     * 5000 changed rows, whatever the partition's size.
     */
    protected String getAutovacuumParametersSql() {
        return "ALTER TABLE %%PARTNAME%% SET (autovacuum_vacuum_scale_factor = 0.0); " +
                "ALTER TABLE %%PARTNAME%% SET (autovacuum_vacuum_threshold = 5000); " +
                "ALTER TABLE %%PARTNAME%% SET (autovacuum_analyze_scale_factor = 0.0); " +
                "ALTER TABLE %%PARTNAME%% SET (autovacuum_analyze_threshold = 5000);";
    }

    /**
     * Default false: ensurePartitionForDate does nothing, and getPartitionName returns the plain
     * table name.
     */
    protected boolean doExplicitlyCreatePartitions() {
        return false;
    }

    /**
     * Ownership and grants are always included, the four indexes and subclass SQL only under
     * explicit partitioning, and the autovacuum settings last; the %%PARTNAME%% and %%TBLNAME%%
     * placeholders are passed unreplaced to createPartition.
     */
    protected String getCreatePartitionAdditionalSql() {
        final StringBuilder sb = new StringBuilder("alter table %%PARTNAME%% owner to impadmin; grant select on %%PARTNAME%% to reports; grant select on %%PARTNAME%% to vcops;");
        if (doExplicitlyCreatePartitions()) {
            sb.append("create index %%TBLNAME%%_start_time on %%PARTNAME%% (start_date); " +
                    "create index %%TBLNAME%%_node_time on %%PARTNAME%% (node_id, start_date, end_date); " +
                    "create index %%TBLNAME%%_end_time on %%PARTNAME%% (end_date); " +
                    "create index %%TBLNAME%%_node on %%PARTNAME%% (node_id);");
            sb.append(getCreatePartitionAdditionalSqlImpl());
        }
        sb.append(getAutovacuumParametersSql());
        return sb.toString();
    }

    /**
     * Partitions cover one day each unless a subclass overrides this.
     */
    protected PartitionUtil.PartitionType getPartitionType() {
        return PartitionUtil.PartitionType.DAILY;
    }

    /**
     * Only acts when explicit partitioning is on; it checks for the partition holding the date and
     * creates it, keyed on the end_date column, only if it is absent.
     */
    public void ensurePartitionForDate(final Date date) {
        if (doExplicitlyCreatePartitions()) {
            final String tableName = getTableName();
            if (getLog().isTraceEnabled()) getLog().trace("Checking partition " + tableName + " for date " + date);
            if (!partitionUtil.doesPartitionExist(
                    tableName,
                    getPartitionType(),
                    date,
                    null,
                    true)) {
                partitionUtil.createPartition(
                        "tnt_audit." + getBaseTableName(),
                        getPartitionType(),
                        date,
                        "end_date",
                        getCreatePartitionAdditionalSql());
            }
        }
    }

    /**
     * The class-wide lock makes concurrent first calls share one engine; a JVM with no engine
     * named javascript gets an IllegalStateException.
     */
    protected ScriptEngine getScriptEngine() {
        synchronized (AbstractSummaryReportCopyInConverter.class) {
            if (scriptEngine == null) {
                if (getLog().isTraceEnabled()) getLog().trace("Initializing javascript script engine");
                final ScriptEngineManager manager = new ScriptEngineManager();
                scriptEngine = manager.getEngineByName("javascript");
                if (scriptEngine == null) {
                    throw new IllegalStateException("Could not get javascript script engine");
                }
                if (getLog().isTraceEnabled()) getLog().trace("Initialized javascript engine: {}", scriptEngine);
            }
        }
        return scriptEngine;
    }

    /**
     * The lookup, compile and put happen under one lock, so concurrent callers never compile the
     * same text twice; the engine must implement Compilable or the cast fails.
     */
    protected final CompiledScript getCompiledScript(final String script) throws ScriptException {
        CompiledScript compiledScript = null;
        if (getLog().isTraceEnabled())
            getLog().trace("Getting common compiled script for script: " + script);
        synchronized (SCRIPT_CACHE) {
            compiledScript = SCRIPT_CACHE.getIfPresent(script);
            if (compiledScript == null) {
                if (getLog().isTraceEnabled()) getLog().trace("Compiling new script");
                compiledScript = ((Compilable) getScriptEngine()).compile(script);
                SCRIPT_CACHE.put(script, compiledScript);
            } else if (getLog().isTraceEnabled()) getLog().trace("Returning cached script");

        }
        return compiledScript;
    }

    /**
     * Putting a name that is already registered replaces its evaluator, because the map holds one
     * evaluator per column.
     */
    protected final void addColumn(final String columnName, final ColumnEvaluator evaluator) {
        columnMap.put(columnName, evaluator);
    }

    protected final void addNumberColumn(final String columnName, final String valuePath, final boolean zeroOnNull) {
        // NumberUtils.INTEGER_ZERO becomes the fallback when zeroOnNull is set, otherwise null.
        addColumn(columnName, valuePath, zeroOnNull ? NumberUtils.INTEGER_ZERO : null);
    }


    protected final void addColumn(final String columnName, final String valuePath) {
        addColumn(columnName, valuePath, null);
    }

    protected final void addColumn(final String columnName, final String valuePath, final Object nullValue) {
        // nullValue is handed to the path evaluator as the value to use when the path yields
        // nothing.
        addColumn(columnName, new VariablePathColumnEvaluator(valuePath, nullValue));
    }

    protected final void addArrayColumn(final String columnName, final String valuePath) {
        addColumn(columnName, new ArrayVariablePathColumnEvaluator(valuePath));
    }

    @Deprecated
    protected final void addColumnScript(final String columnName, final String script) throws ScriptException {
        if (getLog().isTraceEnabled())
            getLog().trace("Getting compiled script.  Column name: {}, script: {}", columnName, script);
        addColumn(columnName, new ScriptColumnEvaluator(getCompiledScript(script)));
    }

    @Deprecated
    protected final void addColumnMethod(final String columnName, final Object source, final Method method) {
        if (getLog().isTraceEnabled())
            getLog().trace("Adding method evaluator.  Column name: {}, method: {}", columnName, method);
        addColumn(columnName, new MethodColumnEvaluator(source, method));
    }

    /**
     * Unqualified table name; getTableName prefixes it with the tnt_audit schema.
     */
    protected abstract String getBaseTableName();

    public String getPartitionName(final Date date) {
        // Without explicit partitioning every date maps to the single base table.
        return doExplicitlyCreatePartitions() ? partitionUtil.getPartitionName(getTableName(),
                getPartitionType(), date) : getTableName();
    }

    @Override
    public String getTableName() {
        return "tnt_audit." + getBaseTableName();
    }

    @Override
    public String[] getCopyInFields() {
        // Key order of the sorted map, the same order getSingleCopyInValuesImpl uses for row
        // values.
        return columnMap.keySet().toArray(new String[0]);
    }

    // Returns the child objects to descend into at the given depth; by default just the object itself
    protected List<Map<String, ?>> getObjectMapList(final Map<String, ?> obj, final int currentDepth) {
        final List<Map<String, ?>> objMapList = new ArrayList<>(1);
        objMapList.add(obj);
        return objMapList;
    }

    /**
     * Evaluates every column against the bindings; a null evaluator or result stays null, and
     * other results become strings, escaped by bulkCopier when the evaluator asks. The HashMap
     * loses the order, so the caller reorders.
     */
    private Map<String, String> evaluateColumns(final Bindings bindings, final SqlBulkCopier bulkCopier) throws Exception {
        Map<String, String> columnResults = new HashMap<>(columnMap.size());
        for (String columnKey : columnMap.keySet()) {
            final ColumnEvaluator evaluator = columnMap.get(columnKey);
            if (getLog().isTraceEnabled()) getLog().trace("Processing column: {}", columnKey);
            Object evalResult = evaluator != null
                    ? evaluator.evaluate(bindings)
                    : null;
            if (getLog().isTraceEnabled())
                getLog().trace("Column {} evaluated to: {}, type {}", columnKey, evalResult, evalResult != null ? evalResult.getClass() : null);
            columnResults.put(columnKey, evalResult != null
                    ? evaluator.doEscape() ? bulkCopier.escapeString(evalResult.toString()) : evalResult.toString()
                    : null);

        }
        return columnResults;
    }

    /**
     * Subclasses that return true from isTrackUniqueValues must override this, since isValidValue
     * calls it for every row.
     */
    protected int getUniqueHashCode(final Bindings bindings, final Map<String, ?> obj) {
        throw new UnsupportedOperationException("not implemented");
    }

    protected boolean isTrackUniqueValues() {
        return false;
    }

    /**
     * With tracking on, the first call stores a new set in copyState, and Set.add returns false
     * for a hash already present, so later objects with an equal hash code are rejected and
     * logged.
     */
    protected boolean isValidValue(final Bindings bindings, final Map<String, ?> obj, final Map<String, Object> copyState) {
        boolean valid = true;
        if (isTrackUniqueValues()) {
            Set<Integer> seenHashCodes = null;
            // The instance lock guards creating the set in the shared copy state; adding to the
            // set then locks the set itself.
            synchronized (this) {
                seenHashCodes = (Set<Integer>) copyState.get(UNIQUE_VALUES_KEY);
                if (seenHashCodes == null) {
                    if (getLog().isTraceEnabled()) getLog().trace("Initializing seen-values tracking set");
                    seenHashCodes = new HashSet<>();
                    copyState.put(UNIQUE_VALUES_KEY, seenHashCodes);
                }
            }
            int hashCode = getUniqueHashCode(bindings, obj);
            if (getLog().isTraceEnabled())
                getLog().trace("Checking to see if already processed hash-code name: {}", hashCode);
            synchronized (seenHashCodes) {
                valid = seenHashCodes.add(hashCode);
            }
            if (!valid) {
                getLog().warn("Ignoring duplicate value statistic: {}", obj);
            }
        }
        return valid;
    }

    // Evaluates a single row of data, one value per configured column.
    protected List<String> getSingleCopyInValuesImpl(final Map<String, ?> obj, final Bindings bindings, final Map<String, Object> copyState, final SqlBulkCopier bulkCopier) throws Exception {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing single-row object: " + obj);
        }
        List<String> rowValues = null;
        // A rejected object returns null, which the caller still adds to its row list.
        if (isValidValue(bindings, obj, copyState)) {

            rowValues = new ArrayList<>(columnMap.size());
            final Map<String, String> columnValues = evaluateColumns(bindings, bulkCopier);

            for (String columnKey : columnMap.keySet()) {
                // Go through returned columns values so order will be same as that specified in column map
                rowValues.add(columnValues.get(columnKey));
            }
            if (getLog().isTraceEnabled()) getLog().trace("Returning list values: {}", rowValues);

        } else if (getLog().isWarnEnabled()) {
            getLog().warn("Ignoring invalid insert values: {}, machine ID: {}", obj, bindings.get("nodeId"));
        }
        return rowValues;
    }

    // Depth within the object hierarchy at which objects are flattened into single rows.
    //  Objects at shallower depths are aggregates whose bindings are applied to every row beneath them.
    //   e.g  (Object A, depth 0 - Aggregate)
    //           Object B   (depth 1  - where child objects in next hierarchical level represent child-rows rather than aggregate objects added to each row)
    //               Object C  (depth 2 - 'leaf' level evaluated as a flattened single-level row)
    public int getDataRootDepth() {
        // Default 0 means the depth-0 report itself is evaluated as the single row.
        return 0;
    }

    /**
     * Starts from a copy of the parent bindings, so additions at this level never leak to siblings
     * or parents, then rebinds row to the current object.
     */
    public Bindings getBindings(final Map<String, ?> obj, final Bindings currentBindings, final int depth) {
        if (getLog().isTraceEnabled())
            getLog().trace("Getting bindings at depth {}, current bindings {}, obj {}", depth, currentBindings, obj);
        Bindings bindings = currentBindings != null
                ? cloneBindings(currentBindings)
                : new SimpleBindings();

        bindings.put("row", obj);

        // First introduction of report data sent to this converter for the given format.
        if (depth == 0) {
            Long startDateEpochMs = ((Number) obj.get("startDate")).longValue();
            Long endDateEpochMs = ((Number) obj.get("endDate")).longValue();
            @SuppressWarnings("unchecked")
            Map<String, ?> nodeInfo = (Map<String, ?>) obj.get(NODE_INFO_TOKEN);

            bindings.put("report", obj);
            bindings.put(NODE_INFO_TOKEN, nodeInfo);

            bindings.put(PROCESSED_SERVICES, obj.get(PROCESSED_SERVICES));

            // nodeId comes from the id entry of nodeInfo and is logged when a row is rejected.
            bindings.put("nodeId", nodeInfo.get("id"));

            bindings.put("reportStartDate", startDateEpochMs);
            bindings.put("reportEndDate", endDateEpochMs);
        }

        if (getLog().isTraceEnabled()) getLog().trace("Bindings are: {}", bindings);
        return bindings;
    }

    // Evaluates an obj that may hold aggregated child data; the bindings of each level are applied to every flattened row beneath it.
    protected List<List<String>> getCopyInValuesImpl(final Map<String, ?> obj, final Bindings previousBindings, final int currentDepth, final Map<String, Object> copyState, final SqlBulkCopier bulkCopier) {
        // Recursive step: each level gets fresh bindings layered over its parent's.
        Bindings bindings = getBindings(obj, previousBindings, currentDepth);
        if (getLog().isTraceEnabled())
            getLog().trace("Processing data {} at depth {} for node {}, period {} to {}", obj, currentDepth, bindings.get("nodeId"), bindings.get("startDate"), bindings.get("endDate"));

        // Continue with child object evaluation if this object is not yet at depth to route to single object data evaluation
        List<List<String>> rowList = null;
        // Above the data root, children are expanded; at or below it, the object becomes one row.
        if (currentDepth < getDataRootDepth()) {
            // Go to next level
            List<Map<String, ?>> objMapList = getObjectMapList(obj, currentDepth);
            if (objMapList != null) {
                if (getLog().isTraceEnabled())
                    getLog().trace("Processing {} entries at depth {}", objMapList.size(), currentDepth);
                rowList = new ArrayList<>(objMapList.size());
                for (Map<String, ?> singleObj : objMapList) {
                    if (getLog().isTraceEnabled()) getLog().trace("Processing entry {} at depth {}", singleObj, currentDepth);
                    // Each child gets its own clone, so a child's bindings cannot affect the next
                    // child.
                    rowList.addAll(getCopyInValuesImpl(singleObj, cloneBindings(bindings), currentDepth + 1, copyState, bulkCopier));
                }
            } else {
                if (getLog().isTraceEnabled())
                    getLog().trace("Cannot proceed deeper into object, no next object at depth {}", currentDepth);
                // A null child list produces no rows instead of failing.
                rowList = new ArrayList<>(0);
            }
        } else {
            // At row level
            try {
                rowList = new ArrayList<>(1);
                rowList.add(getSingleCopyInValuesImpl(obj, bindings, copyState, bulkCopier));
            } catch (Exception e) {
                // Wraps any evaluation error in an unchecked exception that carries the converter,
                // depth, object and both sets of bindings for diagnosis.
                throw new RuntimeException("failed to evaluate columns, me " + getClass().getSimpleName() + ", depth " + currentDepth + ", obj " + obj + ", prevbindings " + previousBindings + ", bindings " + bindings, e);
            }
        }
        return rowList;
    }

    /**
     * Shallow copy: keys are new entries, but values such as the report map are the same objects.
     */
    private Bindings cloneBindings(final Bindings bindings) {
        Bindings newBindings = new SimpleBindings();
        for (String key : bindings.keySet()) {
            newBindings.put(key, bindings.get(key));
        }

        return newBindings;
    }

    // Start evaluation at the root depth with no prior bindings and a fresh copy state.
    @Override
    protected List<List<String>> getCopyInValuesImpl(final Map<String, ?> obj, final SqlBulkCopier bulkCopier) {
        // A new copy state per top-level call means duplicate tracking spans only the rows of one
        // report.
        return getCopyInValuesImpl(obj, null, 0, new HashMap<String, Object>(), bulkCopier);
    }
}
