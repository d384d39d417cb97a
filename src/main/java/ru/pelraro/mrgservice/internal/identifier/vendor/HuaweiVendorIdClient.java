/*
 * Retrieves the Huawei ODID once and caches it. On its first call getInfo runs fetchOdidBlocking,
 * which turns the HMS Task into a blocking call: a TaskRunner polls it on this client's
 * single-thread executor, and the caller waits up to 15 seconds. The id is wrapped in a HuaweiInfo
 * whose limit-ad-tracking flag is always false, while getId and hasId only read that cache.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * Responsible for Huawei ODID retrieval.
 */

public final class HuaweiVendorIdClient implements IdClient {

    /**
     * Volatile so the instance published by double-checked locking in getClient is seen whole.
     */
    private static volatile IdClient instance;
    /**
     * One worker thread per client; fetches submitted to it queue and run one at a time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Null until a fetch succeeds; timeouts and failures leave it null, so a later getInfo
     * retries.
     */
    private volatile Info info = null;

    HuaweiVendorIdClient() {}

    /**
     * Use this method for lazy init only.
     */
    public static IdClient getClient() {
        IdClient in = instance;
        if (in == null) {
            synchronized (HuaweiVendorIdClient.class) {
                in = instance;
                if (in == null) {
                    instance = in = new HuaweiVendorIdClient();
                }
            }
        }
        return in;
    }

    @Override
    public String getId() {
        return info != null
            ? info.getId()
            : null;
    }

    @WorkerThread
    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @WorkerThread
    @NonNull
    @Override
    public Info getInfo(Context context)
        throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        Info in = info;
        if (in == null) {
            // Locking plus the second read ensure only one of several concurrent first callers
            // runs the fetch.
            synchronized (this) {
                in = info;
                if (in == null) {
                    info = in = new HuaweiInfo(
                        fetchOdidBlocking(context)
                    );
                }
            }
        }
        return in;
    }

    @WorkerThread
    String fetchOdidBlocking(Context context)
        throws Exception {
        // Requesting the task starts the lookup; only the waiting is moved onto the executor.
        Task<OdidResult> odidTask = OpenDevice.getOpenDeviceClient(context).getOdid();
        final FutureTask<OdidResult> taskRunner = new FutureTask<>(new TaskRunner(odidTask));
        executorService.submit(taskRunner);
        try {
            // Times out with TimeoutException after 15 seconds; a failure thrown by call arrives
            // wrapped in ExecutionException. A task done at 0.7 s is noticed by the poller's third
            // check at about 1.0 s.
            return taskRunner.get(15, TimeUnit.SECONDS).getId();
        } finally {
            // Interrupts the poller if it is still sleeping after a timeout, so it does not keep
            // the single executor thread busy; a finished runner is unaffected.
            taskRunner.cancel(true);
        }
    }


    // Polls the task until it completes, then returns its result or rethrows its failure
    private static class TaskRunner implements Callable<OdidResult> {
        final Task<OdidResult> task;

        private TaskRunner(Task<OdidResult> task) {
            this.task = task;
        }

        @WorkerThread
        @Override
        public OdidResult call() throws Exception {
            // Checks every 500 ms, so a result can be delivered up to half a second late.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception exception = task.getException();
                if (exception != null) {
                    throw exception;
                }
            }
            // Reached when the task ended unsuccessfully but carries no exception to rethrow.
            throw new IllegalStateException();
        }
    }


    /**
     * Immutable holder for the fetched ODID.
     */
    private static final class HuaweiInfo implements Info {
        private final String vendorId;
        /**
         * Always false; the fetch supplies only the id.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private HuaweiInfo(String vendorId) {
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiVendor.Info{" +
                "vendorId='" + vendorId + '\'' +
                ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                '}';
        }
    }
}
