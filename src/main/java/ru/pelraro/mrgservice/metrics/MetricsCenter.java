/*
 * Central queue for metric events. addEvent enriches each event on a single background thread and
 * persists the result. After each store, flushIfNeed sends the batch when at least 5 events are
 * pending or 300 seconds have passed since the last send. flush only sends once the service
 * reports it is initialized; until then events stay in storage.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class MetricsCenter {
  private static final int MAX_SIZE_TO_SENDING = 5;
  /**
   * Five minutes in seconds: 300.
   */
  private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

  private static volatile MetricsCenter instance;

  private final Executor executor;
  private final MetricEventStorage storage;
  /**
   * Starts at 0, so the first flushIfNeed always flushes, since any current Unix time exceeds 0 +
   * 300.
   */
  private volatile long lastSentTime = 0;

  MetricsCenter(Context context) {
    this.executor = Executors.newSingleThreadExecutor();
    this.storage = new MetricEventStorage(context);
  }

  /**
   * Double-checked locking relies on the volatile field so other threads see a fully built
   * instance.
   */
  public static MetricsCenter getInstance() {
    if (instance == null) {
      synchronized (MetricsCenter.class) {
        if (instance == null) {
          instance = new MetricsCenter(MRGService.getAppContext());
        }
      }
    }

    return instance;
  }

  /**
   * The executor runs enrichment start-ups in submission order. Storing happens inside the
   * enrichment callback.
   */
  public void addEvent(final MetricEvent event) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {
          @Override
          public void accept(MetricEvent value) {
            storage.addEvent(value);
            flushIfNeed();
          }
        });
      }
    });
  }

  /**
   * For example, with lastSentTime 1000 and 3 stored events, a call at time 1200 does nothing,
   * while a call at 1300 flushes.
   */
  public synchronized void flushIfNeed() {
    if (storage.getCount() >= MAX_SIZE_TO_SENDING || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
      flush();
    }
  }

  public void flush() {
    // Returning before lastSentTime is updated and before storage is read keeps the events, and
    // the next check tries again.
    if (!MRGService.getInstance().isInitialized()) {
      return;
    }

    lastSentTime = MRGS.timeUnix();

    // Storage is emptied before the events are handed to the service API.
    List<MetricEvent> events = storage.readAndClear();
    if (events.size() > 0) {
      TransferManager.serviceApi().metrics(events);
    }
  }
}
