/*
 * Pulls gzip-compressed JSON inspection reports from a durable NATS JetStream push subscription,
 * decodes each into a map and adds it to a per-day InspectionDataBatch built with the SQL bulk
 * copier, inside a transaction. Reports can also arrive directly as event-bus events, and both
 * paths meet in processInspectionReportReadEvent. A watchdog running every 10 seconds checks the
 * connection, the subscription, the polling workers and how long ago a message was last
 * acknowledged, and it tears down or rebuilds NATS as needed. All NATS fields are read and
 * replaced under natsInitMonitor. init() must run before events are handled: handlers block on
 * isInit until it finishes, and destroy() commits the remaining batches.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.copy.CopyInConverter;
import com.selvirio.common.db.copy.SqlBulkCopier;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.data.inspection.reader.InspectionReportReadEvent;
import com.trustednetworktech.common.util.DateUtil;

import io.nats.client.Connection;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.ConsumerInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public final class SqlBulkCopierInspectionDataProcessor extends AbstractEventBusUser {

  /**
   * One more than the CPU count, so 8 cores give 9; it sets the number of polling tasks, the
   * consumer's maxAckPending and the bound in eventGuard.
   */
  private static final int WORKER_COUNT = Runtime.getRuntime().availableProcessors() + 1;
  /**
   * Set to true at the end of init(), then notified so that event handlers waiting on it can
   * continue.
   */
  private final AtomicBoolean isInit = new AtomicBoolean();
  /**
   * Serialises watchdog checks, initNats and destroyNats; Guava's Monitor is reentrant, so a
   * watchdog check can call initNats, which in turn calls destroyNats, while already holding it.
   */
  private final Monitor natsInitMonitor = new Monitor();
  /**
   * Number of events currently inside processInspectionReportReadEvent; incremented after entering
   * eventMonitor and decremented in its finally block.
   */
  private final AtomicInteger activeCount = new AtomicInteger();

  // limits concurrently processed events to WORKER_COUNT
  private final Monitor eventMonitor = new Monitor();
  /**
   * Lets a caller enter only while fewer than WORKER_COUNT events are counted as active.
   */
  private final Monitor.Guard eventGuard = new Monitor.Guard(eventMonitor) {
    @Override
    public boolean isSatisfied() {
      return activeCount.get() < WORKER_COUNT;
    }
  };

  @Setter
  @Getter
  private List<CopyInConverter> copyInConverters;

  @Getter
  @Setter
  private PropertiesUtil propertiesUtil;

  @Getter
  @Setter
  private SqlBulkCopier sqlBulkCopier;

  @Setter
  @Getter
  private String propertiesFile;

  /**
   * Read from the properties as maxBatchSize (default 100) and handed to each newly created batch,
   * so a reload only affects batches created after it.
   */
  private volatile int maxBatchSize;

  /**
   * Read from the properties as maxBatchTimeSec (default 120) and, like maxBatchSize, captured by
   * a batch when it is created.
   */
  private volatile int maxBatchTimeSec;

  @Getter
  @Setter
  private NodeDao nodeDao;

  @Getter
  @Setter
  private TransactionFactory transactionFactory;

  @Getter
  @Setter
  private String processedReportsTopicName;

  @Setter
  @Getter
  private MapJsonProvider mapJsonProvider;

  @Setter
  @Getter
  private String natsServer = "nats://localhost:4223";

  @Setter
  @Getter
  private String natsReportStreamName = "cid-reports";

  @Setter
  @Getter
  private Long natsReconnectTimeoutSec;

  private Connection natsConnection;
  private JetStream natsJetStream;
  private JetStreamSubscription sub;
  /**
   * Time of the last acknowledged message, starting at construction; the watchdog compares it with
   * the five-minute threshold.
   */
  private final AtomicLong lastReportMessage = new AtomicLong(System.currentTimeMillis());

  // open batches keyed by report day
  private Cache<Date, InspectionDataBatch> inspectionDataBatches;

  @Getter
  @Setter
  private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;

  /**
   * Futures of the WORKER_COUNT polling tasks; destroyNats cancels them and sets the field to
   * null.
   */
  private Collection<Future<?>> natsMessageProcessors;

  /**
   * Single-threaded scheduler for the health check; created in init() and shut down in destroy().
   */
  private ScheduledExecutorService natsWatchdog;

  /**
   * 300,000 ms, which is five minutes without an acknowledgement.
   */
  private final long lastReportMessageFailureThresholdMs = 5 * 60 * 1000L;

  /**
   * Parses the message synchronously on the polling thread, so the message's ack in the worker
   * loop happens only after the report has been added to its batch or has failed.
   */
  private void messageReceived(byte[] data, boolean compressed) {
    InputStream is = null;
    try {
      if (getMapJsonProvider() == null) {
        throw new IllegalStateException("No Map JSON provider available");
      }
      if (getLog().isTraceEnabled()) {
        getLog().trace("Received topic message");
      }
      is = new BufferedInputStream(compressed ? new CompressorStreamFactory().createCompressorInputStream("gz", new ByteArrayInputStream(data)) :
          new ByteArrayInputStream(data));
      Map<String, ?> jsonMap = getMapJsonProvider().toMap(is);
      if (getLog().isTraceEnabled()) {
        getLog().trace("Map of size {} created", jsonMap.size());
      }
      this.processInspectionReportReadEvent(new InspectionReportReadEvent(this, jsonMap));
    } catch(IOException | InterruptedException | CompressorException e) {
      // A gzip failure is retried once as plain JSON; recursion stops there because the second
      // call passes false.
      if(e instanceof CompressorException && compressed) {
        getLog().warn("Failed to decompress message, trying uncompressed", e);
        messageReceived(data, false);
        return;
      }
      // Any other failure is rethrown unchecked; the worker loop logs it and still acks the
      // message.
      throw new RuntimeException("Failed to process message", e);
    } finally {
      // closeQuietly also copes with is still being null when the decompressor failed before
      // assignment.
      IOUtils.closeQuietly(is);
    }
  }

  private void initNatsWatchdog() {
    natsWatchdog = Executors.newSingleThreadScheduledExecutor();
    natsWatchdog
        .scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            natsInitMonitor.enter();
          try {
            // A periodic future completes only when it is cancelled or a run throws, so this is
            // false once every worker has stopped or none exist yet.
            boolean oneWorkerAlive = natsMessageProcessors != null && natsMessageProcessors.stream()
                .filter(worker -> !worker.isDone())
                .findFirst().isPresent();
            if (getLog().isTraceEnabled()) {
              getLog().trace("NATS watchdog check, connection defined " + (natsJetStream != null) +
                  ", raw reports subscription active " + (sub != null && sub.isActive()) +
                  ", raw message processor(s) alive " + oneWorkerAlive +
                  ", last report processed at: " + new Date(lastReportMessage.get()));
            }
            // getConsumerInfo asks the server; if it throws, the catch below re-runs initNats.
            ConsumerInfo ci = sub != null ? sub.getConsumerInfo() : null;
            long pendingReports = ci != null ? ci.getNumPending() : 0;
            // When a connection still exists, initNats only destroys it and returns, so recovery
            // takes two ticks: tear down now, reconnect about 10 seconds later.
            if (natsJetStream == null ||
                sub == null ||
                sub != null && !sub.isActive() ||
                !oneWorkerAlive) {
                getLog().warn("NATS connection is currently unavailable/inactive/dead, reinitializing");
                initNats();
            } else {
              // Reconnects only when no ack has happened for five minutes and messages are waiting
              // or the count is unknown. For example, a last ack 6 minutes ago with 3 pending
              // causes a reinit, while 6 idle minutes with 0 pending cause nothing.
              if ((ci == null || pendingReports > 0) &&
                  System.currentTimeMillis() - lastReportMessage.get() > lastReportMessageFailureThresholdMs) {
                getLog().warn("Last report message at " + new Date(lastReportMessage.get()) +
                    ", queue count is " + pendingReports +
                    ", re-initializing");
                initNats();
              }
            }
          } catch(Exception e) {
            getLog().error("NATS watchdog failed check", e);
            try {
              initNats();
            } catch(Exception ie) {
              getLog().error("NATS re-init on watchdog failure failed", ie);
            }
          } finally {
            natsInitMonitor.leave();
          }

          }
        }, 0, 10, TimeUnit.SECONDS);
  }

  /**
   * Works in two phases: with a live JetStream handle it destroys and returns, otherwise it
   * connects, subscribes and starts the workers; any failure destroys the partial state, leaving
   * the retry to the watchdog.
   */
  private void initNats() {
    getLog().warn("Initializing NATS connection");
    natsInitMonitor.enter();
    try {
      if (natsJetStream != null) {
        getLog().warn("NATS connection defined on init(), forcing destroy()");
        destroyNats();
        return;
      }
      try {
        this.natsConnection = Nats.connectReconnectOnConnect(getNatsServer());
        if(getLog().isTraceEnabled()) {
          getLog().trace("NATS connection established");
        }
        natsConnection.jetStreamManagement();
        this.natsJetStream = natsConnection.jetStream();
      } catch(InterruptedException | IOException e) {
        getLog().error("Failed to connect to NATS, will retry");
        destroyNats();
      }
      if (natsJetStream != null) {
        try {
          // A durable consumer named after the class keeps its delivery position on the server
          // across reconnects; explicit acks with maxAckPending of WORKER_COUNT cap unacknowledged
          // deliveries at the worker count.
          this.sub = natsJetStream.subscribe(getProcessedReportsTopicName(), ConsumerConfiguration.builder().ackPolicy(AckPolicy.Explicit).durable(getClass().getSimpleName()).maxAckPending(WORKER_COUNT).buildPushSubscribeOptions());
          natsMessageProcessors = new ArrayList<>(WORKER_COUNT);
          // Each worker repeats every 30 seconds and drains messages until a 5-second poll comes
          // back empty, so a message that arrives just after that can wait until the next run.
          for (int i = 0; i < WORKER_COUNT; ++i) {
            natsMessageProcessors.add(getScheduledExecutorServiceFactory()
                .getScheduledExecutorService()
                  .scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        // Copied to a local once, so that destroyNats nulling the field mid-loop
                        // does not change the subscription this run polls.
                        final JetStreamSubscription localSub = sub;
                        if (localSub == null) {
                          throw new IllegalStateException("No active subscription, process message");
                        }
                        if (!localSub.isActive()) {
                          throw new IllegalStateException("Subscription isn't active");
                        }
                        for (Message msg = localSub.nextMessage(Duration.ofSeconds(5)); msg != null; msg = localSub.nextMessage(Duration.ofSeconds(5))) {
                          // Messages that are not JetStream messages are neither processed nor
                          // acked.
                          if (msg.isJetStream()) {
                            if(getLog().isTraceEnabled()) {
                              getLog().trace("Received processed-report message");
                            }
                            try {
                              messageReceived(msg.getData(), true);
                            } catch(Exception e) {
                              getLog().error("Error processing message", e);
                            } finally {
                              // Acked in finally, so a report that failed to parse or store is not
                              // redelivered; the timestamp update is what keeps the watchdog's
                              // staleness check quiet.
                              msg.ack();
                              lastReportMessage.set(System.currentTimeMillis());
                            }
                          }
                        }
                      } catch(Exception e) {
                        // Covers inactive subscriptions and polls interrupted by cancellation;
                        // destroyNats leaves natsJetStream null, so the watchdog's next tick
                        // reconnects.
                        getLog().error("Error processing NATS raw reports messages, will reinitialize", e);
                        destroyNats();
                      }
                    }
                  }, 0, 30, TimeUnit.SECONDS)
            );
          }
        } catch(JetStreamApiException | IOException e) {
          getLog().error("Failed to connect/subscribe to NATS stream, will retry", e);
          destroyNats();
        }
      }
    } finally {
      natsInitMonitor.leave();
    }
  }

  /**
   * Cancels the workers, drains and unsubscribes the subscription, flushes and closes the
   * connection, then clears every field, whether or not those steps succeeded.
   */
  private void destroyNats() {
    natsInitMonitor.enter();
    getLog().warn("Destroying NATS connection");
    try {
      if (this.natsConnection != null) {
        try {
          if (this.natsMessageProcessors != null) {
            for(Future<?> natsMessageProcessor : natsMessageProcessors) {
              // cancel(true) interrupts a worker blocked in nextMessage, so its loop ends through
              // the catch block.
              natsMessageProcessor.cancel(true);
            }
          }
          if (this.sub != null) {
            try {
              // Waits up to 10 seconds for the drain to finish; a failure is only logged, so
              // unsubscribe is still tried.
              this.sub.drain(Duration.ofSeconds(10)).get();
            } catch(Exception e) {
              getLog().warn("Failed to drain to reports subscription on destroy", e);
            }
            try {
              this.sub.unsubscribe();
            } catch(Exception e) {
              getLog().warn("Error on subscription unsubscribe", e);
            }
          }
          // jnats waits forever on a zero flush timeout, which hangs here while the server is away
          // and keeps the init monitor from every later reconnect.
          try {
            this.natsConnection.flush(Duration.ofSeconds(10));
          } catch (TimeoutException e) {
            getLog().warn("Error on NATS flush", e);
          }
          this.natsConnection.close();
        } catch (InterruptedException e) {
          getLog().warn("Failed to close NATS connection on close", e);
        }
      }
      // Cleared even when closing failed, so that the watchdog's null check leads to a fresh
      // connect.
      this.natsConnection = null;
      this.natsJetStream = null;
      this.sub = null;
      natsMessageProcessors = null;
    } finally {
      // Resetting to now gives the next connection the whole threshold window for its first ack.
      lastReportMessage.set(System.currentTimeMillis());
      natsInitMonitor.leave();
    }
  }

  /**
   * Order matters: properties first so the first batches get their limits, the cache before the
   * watchdog because the first tick may already deliver messages, and isInit last to release
   * waiting handlers.
   */
  public void init() {

    if(getLog().isTraceEnabled()) {
      getLog().trace("Initializing");
    }
    loadProperties();
    // Batches idle for an hour are evicted, and eviction commits them; a commit failure is logged
    // here, as the cache passes on nothing a listener throws, and destroy() always runs afterwards.
    inspectionDataBatches = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .removalListener(
        (RemovalNotification<Date, InspectionDataBatch> rn) -> {
          if(getLog().isTraceEnabled()) {
            getLog().trace("Batch for date " + rn.getKey() + " is being expired");
          }
          InspectionDataBatch batch = rn.getValue();
          if (batch != null) {
            try {
              batch.commit();
            } catch(IOException | SQLException e) {
              getLog().error("Failed to commit batch for date " + rn.getKey(), e);
            } finally {
              batch.destroy();
            }
          }
        }).build();

    initNatsWatchdog();
    // Set before notifyAll under the same lock that waiters check, so a waiter sees true once it
    // wakes.
    isInit.set(true);
    synchronized(isInit) {
      isInit.notifyAll();
    }
  }

  @Override
  public void destroy() {
    if(getLog().isTraceEnabled()) {
      getLog().trace("Committing open batches on destroy");
    }
    // Each removed batch goes through the removal listener, which commits and destroys it.
    inspectionDataBatches.invalidateAll();
    // The watchdog is stopped, and its running check finished, before NATS is torn down, so that
    // it cannot reconnect the destroyed processor.
    natsWatchdog.shutdown();
    try {
      natsWatchdog.awaitTermination(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    destroyNats();
    super.destroy();
    // Batches opened by reports taken since the first invalidation are committed too.
    inspectionDataBatches.invalidateAll();
  }

  /**
   * Entered both from the event bus and from messageReceived on the NATS workers. It waits for
   * init(), pulls node, remoteAddress, processedApplicationServices and report out of the map, and
   * hands them on.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void processInspectionReportReadEvent(InspectionReportReadEvent evt) throws InterruptedException {
    eventMonitor.enterWhen(eventGuard);
    try {
      activeCount.incrementAndGet();
      if (!isInit.get()) {
        synchronized (isInit) {
          if (getLog().isTraceEnabled()) {
            getLog().trace("Event received but not initialized yet, waiting");
          }
          try {
            // Checked again under the lock, so a notifyAll sent since the check above is not missed.
            while (!isInit.get()) {
              isInit.wait();
            }
          } catch (InterruptedException e) {
            // Interruption while waiting for init becomes unchecked; the finally block still
            // decrements the counter and leaves the monitor.
            throw new RuntimeException("Interrupted waiting on init()", e);
          }
        }
      }

      if (getLog().isTraceEnabled()) {
        getLog().trace("Processing event: " + evt);
      }
      Map<String, ?> inspectionDataMap = evt.getInspectionDataMap();
      if (getLog().isTraceEnabled()) {
        getLog().trace("Processing inspection data map, size {}", inspectionDataMap.size());
      }
      // Unchecked casts: a value of another JSON type throws ClassCastException.
      Map<String, Object> nodeInfo = (Map<String, Object>) inspectionDataMap.get("node");
      String remoteAddress = (String) inspectionDataMap.get("remoteAddress");
      List<Map<String, Object>> processedServices = (List<Map<String, Object>>) inspectionDataMap.get("processedApplicationServices");
      Map<String, Object> reportData = (Map<String, Object>) inspectionDataMap.get("report");

      // Only the node map and its id are checked here.
      if (nodeInfo == null || nodeInfo.get("id") == null) {
        throw new IllegalArgumentException("Invalid report, nodeId not found");
      }

      try {
        processInspectionData(nodeInfo, remoteAddress, processedServices, reportData);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } finally {
      activeCount.decrementAndGet();
      eventMonitor.leave();
    }
  }

  /**
   * Picks the batch for the report's end day and adds the report to it inside a transaction. For
   * example, an endDate of 14:37:05.120 clears to 00:00:00.000 that day, so a report spanning
   * midnight joins the later day's batch.
   */
  private void processInspectionData(Map<String, ?> nodeInfo, String remoteAddress, List<Map<String, Object>> processedServices, Map<String, Object> data) throws IOException {
    if(getLog().isTraceEnabled()) {
      getLog().trace("Processing data from node ID {}/{}, data map size: {}, service map size: {}", nodeInfo.get("name"), remoteAddress, data.size(), processedServices != null ? processedServices.size() : 0);
    }
    // Both dates must be epoch-millisecond numbers; startDate is used only for logging.
    Date startDate = new Date(((Number)data.get("startDate")).longValue());
    Date endDate = new Date(((Number)data.get("endDate")).longValue());
    if(getLog().isTraceEnabled()) {
      getLog().trace("Report period is {} to {}", startDate, endDate);
    }
    // A one-element array so the anonymous callback below can reach the batch chosen inside the
    // synchronized block.
    final InspectionDataBatch[] dateBatch = new InspectionDataBatch[1];
    final Date batchDate = DateUtil.clearDateFields(endDate, Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY);
    // Synchronized so that two reports for a new day share one batch; otherwise the second put
    // would replace the first, and the removal listener would commit it early.
    synchronized(inspectionDataBatches) {
      dateBatch[0] = inspectionDataBatches.getIfPresent(batchDate);
      if(dateBatch[0] != null) {
        if(getLog().isTraceEnabled()) {
          getLog().trace("Found existing batch of size {} for date {}", dateBatch[0].getBatchSize(), batchDate);
        }
        dateBatch[0].validate();
      } else {
        if(getLog().isTraceEnabled()) {
          getLog().trace("Initializing new batch for date: {}", batchDate);
        }
        // Captures the current maxBatchSize and maxBatchTimeSec for this batch's lifetime.
        dateBatch[0] = new InspectionDataBatch(getScheduledExecutorServiceFactory(), getSqlBulkCopier(), batchDate, maxBatchSize, maxBatchTimeSec, getCopyInConverters(), getTransactionFactory());
        inspectionDataBatches.put(batchDate, dateBatch[0]);
      }
    }

    // Modifies the decoded report map, which therefore has to be mutable, so the batch receives
    // the node info and services alongside the report fields.
    data.put("nodeInfo", nodeInfo);
    data.put("processedServices", processedServices);
    getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus ts) {
        try {
          dateBatch[0].add(nodeInfo, data);
        } catch(IOException | SQLException e) {
          // Checked failures from add are wrapped as RuntimeException, the only kind the callback
          // can throw.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Does nothing unless a file name and a PropertiesUtil are set, in which case both limits stay
   * 0; a non-integer value throws NumberFormatException.
   */
  private void loadProperties() {
    if(StringUtils.isNoneEmpty(getPropertiesFile()) && getPropertiesUtil() != null) {
      if(getLog().isTraceEnabled()) {
        getLog().trace("Loading properties from file {}", getPropertiesFile());
      }
      maxBatchSize = Integer.parseInt(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "maxBatchSize", "100"));
      maxBatchTimeSec = Integer.parseInt(getPropertiesUtil().getPropertiesValue(getPropertiesFile(), "maxBatchTimeSec", "120"));
      if(getLog().isTraceEnabled()) {
        getLog().trace("Max batch size initialized to {}, time (sec) to {}", maxBatchSize, maxBatchTimeSec);
      }
      if(inspectionDataBatches != null) {
        // Commits every open batch, so that reports arriving after a reload go to new batches with
        // the new limits.
        inspectionDataBatches.invalidateAll();
      }
    }
  }

  @Subscribe
  public void inPropertiesChange(PropertiesChangeEvent evt) {
    // Reloads only when the changed file's absolute path equals propertiesFile exactly, so a
    // relative configured path never matches.
    if(StringUtils.isNoneEmpty(getPropertiesFile()) && evt.getPropertiesFile().getAbsolutePath().equals(getPropertiesFile())) {
      if(getLog().isTraceEnabled()) {
        getLog().trace("Reloading properties");
      }
      loadProperties();
    }
  }

}
