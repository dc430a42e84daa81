package com.selvirio.stratusphere.data.inspection.processor.copy;

import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.copy.CopyInConverter;
import com.selvirio.common.db.copy.CopyInInputStreamFactory;
import com.selvirio.common.db.copy.FileCopyInInputStreamFactoryImpl;
import com.selvirio.common.db.copy.SqlBulkCopier;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.data.inspection.processor.copy.converters.AbstractSummaryReportCopyInConverter;
import com.trustednetworktech.common.util.Averager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Batch of inspection data for a single date, collected for later bulk upload into the database.
 *
 */
public class InspectionDataBatch extends AbstractLoggingObject {
	private static final Averager BATCH_SIZE_AVG = new Averager();
	private static final Averager BATCH_TIME_AVG = new Averager();
	private static final AtomicInteger TOTAL_REPORTS = new AtomicInteger();

	private final Date date;
	private final UUID batchId;
	private final int commitSize;
	private final Monitor dataMonitor = new Monitor();
	private final SqlBulkCopier sqlBulkCopier;
	private final Future<?> timeCommitter;

	private List<CopyInConverter> copyInConverters;
	private List<CopyInInputStreamFactory<Map<String, ?>>> inputStreamFactories;
	private int batchSize;
	private final TransactionFactory transactionFactory;

	/**
	 * Initializes the batch with a reference to the sqlBulkCopier which will do the copyIn and the size of the batch
	 * which will determine when a commit is necessary.
	 *
	 * @param scheduledExecutorServiceFactory Supplies the executor that runs the time-based commits
	 * @param sqlBulkCopier The DB-copier for actually executing the upload
	 * @param date          The date of the batch
	 * @param commitSize    The size at which to commit
	 * @param commitTime    The interval in seconds after which to commit
	 * @throws IOException Thrown if we can't init the streams
	 */
	public InspectionDataBatch(
			ScheduledExecutorServiceFactory scheduledExecutorServiceFactory, SqlBulkCopier sqlBulkCopier,
			final Date date, int commitSize, final int commitTime, List<CopyInConverter> copyInConverters,
			TransactionFactory transactionFactory
	) throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Initializing batch for date: {}, will commit at max (size/time): {}/{}",
					date, commitSize, commitTime
			);
		}
		try {
			this.date = date;
			this.batchSize = 0;
			this.commitSize = commitSize;
			this.sqlBulkCopier = sqlBulkCopier;
			this.batchId = UUID.randomUUID();
			this.transactionFactory = transactionFactory;

			// Runs validate() before any factory is created, so partitions for this date are
			// checked before data can be appended.
			initConverters(copyInConverters);

			// Scheduled last in the constructor, after the converters and factories exist; the
			// first run comes commitTime seconds after construction.
			this.timeCommitter = scheduledExecutorServiceFactory.getScheduledExecutorService().scheduleAtFixedRate(() -> {
				// batchSize is read here without the monitor; commit() checks it again under the
				// lock, so an unlocked read only costs a skipped or empty tick.
				if (batchSize > 0) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Committing after " + commitTime + " seconds");
					}
					try {
						commit();
					} catch (SQLException | IOException e1) {
						getLog().error("Failed to commit batch", e1);
					}
				} else {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Batch expiration time reached but batch is empty, doing nothing");
					}
				}
			}, commitTime, commitTime, TimeUnit.SECONDS);
		} catch (RuntimeException e) {
			getLog().error("Error on init", e);
			throw e;
		}
	}

	/**
	 * Makes every summary-report converter ensure that a partition exists for this batch's date
	 */
	public void validate() {
		if (copyInConverters != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Telling {} converters to check partitions for date {}", copyInConverters.size(), date);
			}
			// Each partition check runs in its own new transaction, so one converter's failure
			// cannot roll back another converter's partition.
			final TransactionDefinition td = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			copyInConverters.stream().filter(converter -> converter instanceof AbstractSummaryReportCopyInConverter)
					.forEach(converter -> transactionFactory.getTransaction(td).execute(
							new TransactionCallbackWithoutResult() {
								@Override
								protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
									try {
										((AbstractSummaryReportCopyInConverter) converter).ensurePartitionForDate(date);
										if (getLog().isDebugEnabled()) {
											getLog().debug("Converter {} verified partition for {}", converter, date);
										}
									} catch (Exception e) {
										if (getLog().isDebugEnabled()) {
											getLog().debug("Converter {} failed to verify partition for {}",
													new Object[]{converter, date}, e);
										}
										// No rows may be taken for a date whose partition is missing.
										throw new IllegalStateException("Partition check failed for " + converter + ", " + date, e);
									}
								}
							}
					));
		}
	}

	/**
	 * Stores the converters, validates their partitions and creates the input-stream factories
	 *
	 * @param copyInConverters The converters to use for this batch
	 */
	private void initConverters(List<CopyInConverter> copyInConverters) throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing converters");
		}
		this.copyInConverters = copyInConverters;
		validate();
		initFactories();
	}

	private CopyInInputStreamFactory<Map<String, ?>> createFactory(AbstractSummaryReportCopyInConverter converter)
			throws IOException {
		FileCopyInInputStreamFactoryImpl factory = new FileCopyInInputStreamFactoryImpl();
		factory.setConverter(converter);
		return factory;
	}

	/**
	 * The date this batch represents
	 *
	 * @return The date this batch represents
	 */
	public Date getDate() {
		return date;
	}

	public int getBatchSize() {
		return batchSize;
	}

	@Override
	public int hashCode() {
		// Identity is the date alone, so two batches for the same date are equal even though their
		// batchId values differ.
		return date.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final InspectionDataBatch other = (InspectionDataBatch) obj;
		return Objects.equals(this.date, other.date);
	}

	/**
	 * Adds data to the batch in a threadsafe manner
	 *
	 * @param nodeInfo   The node meta-data used as base-level data
	 * @param reportData The report data to append to every input-stream factory
	 * @throws IOException  Thrown if there's an issue with the stream
	 * @throws SQLException Thrown if there's an issue with the SQL
	 */
	public void add(Map<String, ?> nodeInfo, final Map<String, ?> reportData) throws IOException, SQLException {
		try {
			dataMonitor.enter();
			if (getLog().isTraceEnabled()) {
				getLog().trace("Adding report data for machine: " + nodeInfo.get("name"));
			}
			for (CopyInInputStreamFactory factory : inputStreamFactories) {
				factory.append(sqlBulkCopier, reportData);
			}
			batchSize++;
			if (getLog().isTraceEnabled()) {
				getLog().trace("Size is now: {}", batchSize);
			}
		} catch (Exception e) {
			// After an append error, some factories may already hold this report while others do
			// not, so the whole batch is dropped to keep the tables consistent, and the caller is told.
			getLog().error("Failed to add data, resetting batch as state is unknown", e);
			reset();
			throw e;
		} finally {
			try {
				// Runs in the finally block, so a batch that reaches commitSize is committed even
				// after a failed append has reset it; after such a reset batchSize is 0, so no
				// commit happens.
				if (batchSize >= commitSize) {
					// Monitor is reentrant, so commit() can enter it again while add() still holds
					// it.
					commit();
				}
			} catch (SQLException | IOException e) {
				throw e;
			} finally {
				dataMonitor.leave();
			}
		}
	}

	/**
	 * Commits the batch, or does nothing if it's already committed. Resets buffer afterwards.
	 */
	public final void commit() throws IOException, SQLException {
		try {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Attempting commit");
			}
			// Entered inside the try, so if enter() itself fails the finally still calls leave()
			// on a monitor this thread does not hold.
			dataMonitor.enter();

			if (batchSize > 0) {
				final long now = System.currentTimeMillis();
				if (getLog().isTraceEnabled()) {
					getLog().trace("Beginning commit, batch size: {}", batchSize);
				}
				for (CopyInInputStreamFactory factory : inputStreamFactories) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Committing table " + factory.getConverter().getTableName() + ", factory: " + factory);
					}
					// Only summary-report converters get factories in initFactories(), so this
					// cast always holds. Data is copied into the partition for the batch date, not
					// into the base table.
					sqlBulkCopier.copyIn(((AbstractSummaryReportCopyInConverter) factory.getConverter()).getPartitionName(date),
							factory.getConverter().getCopyInFields(), factory.getInputStream()
					);
				}
				final long duration = System.currentTimeMillis() - now;
				// These statistics are static, so they are shared across every batch instance in
				// the JVM.
				TOTAL_REPORTS.addAndGet(batchSize);
				BATCH_SIZE_AVG.add(batchSize);
				BATCH_TIME_AVG.add(duration);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Ending commit, size (this/avg/total) {}/{}/{}, time (this/avg) {}/{} ms",
							batchSize, BATCH_SIZE_AVG.getAverage(), TOTAL_REPORTS.get(),
							duration, BATCH_TIME_AVG.getAverage()
					);
				}
			} else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Batch size is 0, nothing to commit");
				}
			}
		} finally {
			// Reset runs even when a copyIn throws, so rows buffered in a failed commit are
			// discarded rather than retried by the next commit.
			reset();
			// Leave comes after reset so that no add() can append to factories that are being
			// destroyed and recreated.
			dataMonitor.leave();
		}
	}

	public void initFactories() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Reinitializing {} input-stream factories", copyInConverters.size());
		}
		// Capacity is the full converter count, but only summary-report converters are added to
		// the list.
		inputStreamFactories = new ArrayList<>(copyInConverters.size());
		copyInConverters.stream().filter(copyInConverter -> copyInConverter instanceof AbstractSummaryReportCopyInConverter)
				.forEachOrdered(copyInConverter -> {
					try {
						inputStreamFactories.add(createFactory((AbstractSummaryReportCopyInConverter) copyInConverter));
					} catch (IOException ex) {
						// Wrapped because the forEachOrdered lambda cannot throw checked
						// exceptions; the IOException reaches callers as a RuntimeException.
						throw new RuntimeException(ex);
					}
				});
	}

	/**
	 * Discards the buffered data, recreates the input-stream factories and sets the batch size back to 0.
	 */
	public void reset() throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Resetting");
		}
		cleanupFactories();
		initFactories();
		batchSize = 0;
	}

	private void cleanupFactories() {
		if (inputStreamFactories != null) {
			for (CopyInInputStreamFactory factory : inputStreamFactories) {
				factory.destroy();
			}
			// Set to null so that a second cleanup, for example destroy() followed by finalize(),
			// does not destroy the same factories twice.
			inputStreamFactories = null;
		}
	}

	public void destroy() {
		// Under the monitor, so a commit or add running on another thread finishes first.
		dataMonitor.enter();
		try {
			cleanupFactories();
		} finally {
			dataMonitor.leave();
		}
		if (timeCommitter != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Cancelling further time-based commits on destroy");
			}
			// Passing true interrupts a commit that is running at that moment.
			timeCommitter.cancel(true);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Cancels the scheduled task if destroy() was never called. The executor's reference to
		// the task keeps this object reachable, so this may never run until the task is cancelled.
		destroy();
	}
}
