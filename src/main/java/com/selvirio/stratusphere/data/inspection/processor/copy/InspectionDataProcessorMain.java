/*
 * Wires the inspection-data processor by hand from one settings file. A PostgreSQL data source is
 * built from the file's dbUrl, dbUser and dbPassword values. Partition and lookup helpers over
 * that source, the list of COPY converters, a bulk copier, a transaction factory and a shared
 * scheduled pool are then set on the processor, which is initialised last. The same asynchronous
 * event bus goes to PropertiesUtil, which posts settings changes on it, and to the processor. main
 * runs start and then adds a shutdown hook that calls the processor's destroy.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import com.google.common.eventbus.AsyncEventBus;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.copy.CopyInConverter;
import com.selvirio.common.db.copy.SqlBulkCopier;
import com.selvirio.common.db.partition.PartitionUtil;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;
import com.selvirio.stratusphere.dao.urldetails.UrlDetailsDao;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportBrowserExtensionStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportBrowserProcessStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportBrowserStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportBrowserTabStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportDexStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportDiskStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportDisplayProtocolStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportFanStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportGpuStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportLoginEventStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportLoginSessionStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportLoginStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportMachineHealthDiskStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportMachineHealthSoftwareStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportMachineHealthStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportMachineLocationInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportNicStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportNpuStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportOsEventsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportPartitionStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportPingStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessMonitorLogSummarysCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessMonitorLogsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsFileWriteDetailsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsGpuDetailsDetailsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsNetworkDetailsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsNpuDetailsDetailsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProcessStatsZombieCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportProfileDiskStatisticsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportSpeedTestStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportSwapStatsPageFileStatisticsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportTracerouteStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportUserFolderExtensionStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportUserFolderStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportUserFolderSubfolderStatsCopyInConverter;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.SummaryReportWifiStatsCopyInConverter;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.script.ScriptException;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Starts the processor: builds it and everything it uses from one settings file, hands it the
 * event bus, and commits its open batches when the JVM shuts down.
 */
public final class InspectionDataProcessorMain {

	/**
	 * No instances are made; only the static methods are used.
	 */
	private InspectionDataProcessorMain() {
	}

	public static void main(String[] args) throws Exception {
		// Exactly one argument, the settings file path, is accepted, and exit status 2 marks the
		// usage error.
		if (args.length != 1) {
			System.err.println("Usage: InspectionDataProcessorMain <settings file>");
			System.exit(2);
		}
		// If building or initialising the processor throws, main ends with that exception before
		// any hook is added.
		SqlBulkCopierInspectionDataProcessor processor = start(new File(args[0]));
		// A shutdown hook runs on a normal exit or on an interrupt or terminate signal, but not on
		// a forced kill or Runtime.halt, so batches still open then are not committed through this
		// path.
		Runtime.getRuntime().addShutdownHook(new Thread(processor::destroy));
	}

	/**
	 * Unlike main, this registers no shutdown hook, so any other caller owns the returned
	 * processor and must call destroy itself.
	 */
	public static SqlBulkCopierInspectionDataProcessor start(File settingsFile) throws ScriptException, NoSuchMethodException {
		// PropertiesUtil keys its cache by File, and File equality compares path strings, so
		// passing this one absolute string everywhere keeps every lookup on one cached, watched
		// entry, whatever the working directory is.
		String settings = settingsFile.getAbsolutePath();
		// AsyncEventBus hands each event to the cached pool, so a PropertiesChangeEvent posted
		// from the watcher thread reaches subscribers on pool threads rather than on the watcher
		// itself.
		AsyncEventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool());
		// Created first because every setting below is read through it; the first lookup loads the
		// settings file, and from then on the watcher checks it.
		PropertiesUtil propertiesUtil = new PropertiesUtil(eventBus);

		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		// Each connection setting is null when its key is missing, and the values are read only
		// once here, so a later edit to them in the file never reaches this data source.
		dataSource.setUrl(propertiesUtil.getPropertiesValue(settings, "dbUrl", null));
		dataSource.setUser(propertiesUtil.getPropertiesValue(settings, "dbUser", null));
		dataSource.setPassword(propertiesUtil.getPropertiesValue(settings, "dbPassword", null));
		// One instance of each helper is shared by every converter given it, so the caches held in
		// PartitionUtil and UrlDetailsDao are shared as well; all three use this same data source.
		PartitionUtil partitionUtil = new PartitionUtil(dataSource);
		DatastoreDao datastoreDao = new DatastoreDao(dataSource);
		UrlDetailsDao urlDetailsDao = new UrlDetailsDao(dataSource);

		// The list is raw, so each converter's object type is not checked here.
		// SummaryReportLoginEventStatsCopyInConverter and
		// SummaryReportMachineHealthSoftwareStatsCopyInConverter each appear twice with different
		// arguments, and each instance is a converter of its own. Only the browser tab converter
		// gets UrlDetailsDao, and only the disk and partition converters get DatastoreDao.
		List<CopyInConverter> copyInConverters = Arrays.asList(
				new SummaryReportCopyInConverter(partitionUtil),
				new SummaryReportBrowserExtensionStatsCopyInConverter(partitionUtil),
				new SummaryReportBrowserProcessStatsCopyInConverter(partitionUtil),
				new SummaryReportBrowserStatsCopyInConverter(partitionUtil),
				new SummaryReportBrowserTabStatsCopyInConverter(partitionUtil, urlDetailsDao),
				new SummaryReportDexStatsCopyInConverter(partitionUtil),
				new SummaryReportDiskStatsCopyInConverter(partitionUtil, datastoreDao),
				new SummaryReportDisplayProtocolStatsCopyInConverter(partitionUtil),
				new SummaryReportFanStatsCopyInConverter(partitionUtil),
				new SummaryReportGpuStatsCopyInConverter(partitionUtil),
				new SummaryReportLoginEventStatsCopyInConverter(partitionUtil, false),
				new SummaryReportLoginEventStatsCopyInConverter(partitionUtil, true),
				new SummaryReportLoginSessionStatsCopyInConverter(partitionUtil),
				new SummaryReportLoginStatsCopyInConverter(partitionUtil),
				new SummaryReportMachineHealthDiskStatsCopyInConverter(partitionUtil),
				new SummaryReportMachineHealthSoftwareStatsCopyInConverter("antivirusStatus", "antivirus", partitionUtil),
				new SummaryReportMachineHealthSoftwareStatsCopyInConverter("antispywareStatus", "antispyware", partitionUtil),
				new SummaryReportMachineHealthStatsCopyInConverter(partitionUtil),
				new SummaryReportMachineLocationInConverter(partitionUtil),
				new SummaryReportNicStatsCopyInConverter(partitionUtil),
				new SummaryReportNpuStatsCopyInConverter(partitionUtil),
				new SummaryReportOsEventsCopyInConverter(partitionUtil),
				new SummaryReportPartitionStatsCopyInConverter(partitionUtil, datastoreDao),
				new SummaryReportPingStatsCopyInConverter(partitionUtil),
				new SummaryReportProcessMonitorLogSummarysCopyInConverter(partitionUtil),
				new SummaryReportProcessMonitorLogsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsFileWriteDetailsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsGpuDetailsDetailsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsNetworkDetailsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsNpuDetailsDetailsCopyInConverter(partitionUtil),
				new SummaryReportProcessStatsZombieCopyInConverter(partitionUtil),
				new SummaryReportProfileDiskStatisticsCopyInConverter(partitionUtil),
				new SummaryReportSpeedTestStatsCopyInConverter(partitionUtil),
				new SummaryReportSwapStatsPageFileStatisticsCopyInConverter(partitionUtil),
				new SummaryReportTracerouteStatsCopyInConverter(partitionUtil),
				new SummaryReportUserFolderExtensionStatsCopyInConverter(partitionUtil),
				new SummaryReportUserFolderStatsCopyInConverter(partitionUtil),
				new SummaryReportUserFolderSubfolderStatsCopyInConverter(partitionUtil),
				new SummaryReportWifiStatsCopyInConverter(partitionUtil));

		// init comes only after every setter below, so it sees the whole configuration.
		SqlBulkCopierInspectionDataProcessor processor = new SqlBulkCopierInspectionDataProcessor();
		processor.setCopyInConverters(copyInConverters);
		processor.setPropertiesUtil(propertiesUtil);
		// The processor gets the same absolute path, so any lookup it makes through propertiesUtil
		// hits the same cached entry that the watcher reloads.
		processor.setPropertiesFile(settings);
		processor.setSqlBulkCopier(new SqlBulkCopier(dataSource));
		// DataSourceTransactionManager binds a connection to the thread for each transaction, and
		// SqlBulkCopier takes its connection with DataSourceUtils from the same data source, so a
		// COPY run inside a template from this factory joins that transaction.
		processor.setTransactionFactory(new TransactionFactory(new DataSourceTransactionManager(dataSource)));
		processor.setMapJsonProvider(new MapJsonProvider());
		// The shared pool is created along with this factory, sized from the core count at that
		// moment.
		processor.setScheduledExecutorServiceFactory(new ScheduledExecutorServiceFactory());
		// natsServer falls back to the processor's current value, so the default lives in the
		// processor; processedReportsTopicName falls back to null instead.
		processor.setNatsServer(propertiesUtil.getPropertiesValue(settings, "natsServer", processor.getNatsServer()));
		processor.setProcessedReportsTopicName(propertiesUtil.getPropertiesValue(settings, "processedReportsTopicName", null));
		// This is the bus that PropertiesUtil posts on, so settings-change events can reach the
		// processor through it.
		processor.setEventBus(eventBus);
		processor.init();
		return processor;
	}
}
