/*
 * Sends queued HTTP requests from one low-priority background thread and keeps them on disk while
 * the app is paused. Callers put requests into _sendingBuffer, either at the end or at the front,
 * and sendNow also wakes the thread. The thread started by run() first reloads stored requests. It
 * then loops: flush metrics and tracker, send, and wait up to SEND_INTERVAL_S seconds or until
 * signalled. A send pass moves the whole buffer into runningRequests and executes each request
 * synchronously through the shared RestClient. Results go to the delegate, persistent failures go
 * back into the buffer, and onPause/onResume switch the pause state that limits background sending
 * and triggers saving to RequestStorage.
 */
package ru.pelraro.mrgservice.internal;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSCrashReports;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MRGServiceApi;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.internal.utils.TransferUtils;
import ru.pelraro.mrgservice.metrics.MetricsCenter;
import ru.pelraro.mrgservice.tracker.Tracker;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class TransferManager {

    // events occurs each 5 seconds
    private static final int SEND_INTERVAL_S = 5;
    // After backgrounding the app, events keep being sent for BACKGROUND_SENDING_TIME_S seconds
    private static final int BACKGROUND_SENDING_TIME_S = 15;

    /**
     * Time of the last onPause as read from MRGS.timeUnix(), compared against
     * BACKGROUND_SENDING_TIME_S; onResume resets it to 0.
     */
    private static long _pauseStartTimestamp;
    private static volatile boolean _isPause;
    /**
     * Requests waiting for the next send pass; every access is synchronized on this list, and
     * saveSendingBuffer holds the same monitor while it snapshots both collections.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<>();
    /**
     * Requests taken by the current send pass; each one stays here until its callback removes it,
     * so a save made mid-pass still persists requests that are in flight.
     */
    private static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<>();

    private static final RequestStorage storage = new RequestStorage();

    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;
    private static Thread thread;
    private static ReentrantLock lock;
    /**
     * Created once by run(); sendNow signals it to cut the worker's wait short, and stays a no-op
     * while it is still null.
     */
    private static Condition sendNowCondition;

    private static volatile RestClient client;
    private static MRGServiceApi serviceApi;
    private static MetricsCenter metrics;
    private static Tracker tracker;

    private static final int DEFAULT_READ_TIMEOUT = 30; // [s]
    private static final int DEFAULT_CONNECT_TIMEOUT = 30; // [s]

    public static RestClient getClient() {
        // Double-checked locking: the volatile read avoids taking the class monitor after the
        // first call, and the second read inside the block stops two threads from each building a
        // client.
        RestClient localClient = client;
        if (localClient == null) {
            synchronized (TransferManager.class) {
                localClient = client;
                if (localClient == null) {
                    final MRGSApplication applicationInfo = MRGSApplication.getInstance();
                    final String appId = applicationInfo.getAppId();
                    final String appSecret = applicationInfo.getAppSecret();
                    final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                    final AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
                    // Both interceptors are registered in this order, and CallImpl later appends
                    // the interceptor that does the network I/O after them.
                    client = localClient = new RestClient.Builder()
                            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                            .addInterceptor(new RetryRequestInterceptor())
                            .addInterceptor(new AuthHeaderProvider(authCenter))
                            .build();
                }
            }
        }
        return localClient;
    }

    private static void init() {
        final String appId = MRGSApplication.getInstance().getAppId();
        final MRGSHost host = ((MRGServiceImpl)MRGService.getInstance()).getHost();
        // init() depends on getClient(), so run() must be called before sendData, onPause or
        // anything else that uses client, metrics or tracker.
        client = getClient();
        serviceApi = new MRGServiceApiImpl(appId, host);
        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    /**
     * Synchronized so concurrent calls start at most one worker; a repeat call still replaces the
     * delegate and re-runs init, but does not start a second thread.
     */
    synchronized static void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        init();

        if (thread == null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Stored requests are loaded on the worker itself, before its first send, so
                    // disk I/O stays off the caller's thread.
                    openSendingBuffer();
                    do {
                        lock.lock();
                        try {
                            metrics.flushIfNeed();
                            tracker.flushIfNeed();
                            tryToSendData();
                            // await releases the lock while waiting, then returns after
                            // SEND_INTERVAL_S seconds or earlier when sendNow signals.
                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupt sends at once without the background time check, and
                            // the loop then carries on; the worker never exits.
                            sendData();
                        } finally {
                            lock.unlock();
                        }
                    } while (true);
                }
            };

            thread = new Thread(runnable, "MRGSTransferManagerThreadV2");
            // The lock and condition are assigned before start(), so the runnable's first lock()
            // sees them, since start() makes earlier writes visible to the new thread.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();


            if (MRGService.getInstance().isCrashReportEnabled())
                MRGSCrashReports.subscribe(thread);
        }
    }

    private static void tryToSendData() {
        // Example: if the pause started at 100 and timeUnix() returns 114, then 14 < 15 and data
        // is still sent; from 115 on, sending stops until onResume.
        boolean backgroundSendingOver = _isPause && MRGS.timeUnix() - _pauseStartTimestamp >= BACKGROUND_SENDING_TIME_S;
        // Sends when in the foreground, or when paused for less than BACKGROUND_SENDING_TIME_S.
        if (!_isPause || !backgroundSendingOver)
            sendData();
    }

    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }


    public static void addRequestToBuffer(HttpRequest request) {
        if (null != request) {
            synchronized (_sendingBuffer) {
                _sendingBuffer.add(request);
                MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
            }
        }
    }

    public static void addRequestFirst(HttpRequest request) {
        if (request != null) {
            synchronized (_sendingBuffer) {
                // Index 0 puts this request ahead of everything already waiting, so it is executed
                // first in the next pass.
                _sendingBuffer.add(0, request);
                MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
            }

        }
    }

    public static void sendNow(HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }


        // The signal is sent from another thread because signalling needs the lock, and the worker
        // holds it for a whole send pass. If the worker is busy rather than waiting, the signal
        // has no effect and the request waits for the next cycle.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    // Condition.signal on a ReentrantLock condition requires the lock to be held,
                    // hence the lock/unlock around it.
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
    }

    interface SendCallback {
        void succeeded(HttpRequest request, final String body);
        void failed(HttpRequest request, int responseCode, final Exception e);
    }

    private static void sendData() {
        ((MRGSApplicationImpl)MRGSApplication.getInstance()).dateChange();
        boolean canSend = false;
        // Only checks for emptiness here; the buffer is emptied later, under the same monitor,
        // just before sending.
        synchronized (_sendingBuffer) {
            if (!_sendingBuffer.isEmpty())
                canSend = true;
        }

        if (canSend) {
            // With no reachability the buffer is left untouched, so the requests are retried on a
            // later cycle.
            if (MRGSDevice.getInstance().getReachability() > 0) {
                final SendCallback callback = new SendCallback() {
                    @Override
                    public void succeeded(HttpRequest request, String body) {
                        // Removing the request is what moves the peek loop below on to the next
                        // entry; a callback that skipped this would resend the same request
                        // forever.
                        runningRequests.remove(request);
                        handleLoadData(body, TransferUtils.toMRGSMap(request).get("params"));
                    }

                    @Override
                    public void failed(HttpRequest request, int responseCode, Exception e) {
                        MRGSLog.vp("exception = " + e.getLocalizedMessage());
                        runningRequests.remove(request);

                        // Persistent requests are re-appended for the next cycle unless the server
                        // answered 400 or 404, so those two codes drop the request for good;
                        // non-persistent requests are always dropped on failure.
                        if (request.persistent() && responseCode != ApiUtils.HTTP_BAD_INPUT_PARAMS && responseCode != ApiUtils.HTTP_ACTION_NO_FOUND) {
                            //Нужно добавить в очередь на загрузку
                            synchronized (_sendingBuffer) {
                                _sendingBuffer.add(request);
                            }
                        }

                        MRGSMap jsonRequest = TransferUtils.toMRGSMap(request);
                        MRGSMap jsonParams = jsonRequest.get("params");
                        // The delegate is told about every failure, including ones that were
                        // queued again for retry.
                        _delegate.uploadFailed(jsonRequest, e.getMessage(), jsonParams);
                    }
                };

                synchronized (_sendingBuffer) {
                    // Everything waiting is moved in one step; requests added while this pass runs
                    // stay in _sendingBuffer until the next cycle.
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                // Requests run one after another on the worker thread, each blocking until its
                // response or timeout.
                for (HttpRequest request = runningRequests.peek(); null != request; request = runningRequests.peek()) {
                    requestRestClient(request, callback);
                }

            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        // While paused, the queue is written to storage after each pass, so results of the pass
        // are reflected on disk.
        if (_isPause)
            saveSendingBuffer();
    }

    private static void requestRestClient(final HttpRequest request, final SendCallback callback) {
        final HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException ioe) {
            // Network-level failures are reported with code -1, which is neither 400 nor 404, so
            // persistent requests are retried.
            callback.failed(
                    request,
                    -1,
                    new MRGSTransferManager.MRGSTransferException(
                            "IOException url = "
                            + request.url()
                            + " message = "
                            + ioe.getMessage()
                    )
            );
            return;
        }
        final int responseCode = response.code();
        final String body = response.body();

        // Only exactly 200 counts as success; any other code, such as 201 or 204, goes through
        // failed().
        if (responseCode == ApiUtils.HTTP_OK) { // all good
            callback.succeeded(request, body);
        } else {
            MRGSLog.vp("request url = " + request.url());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + body);
            callback.failed(
                    request,
                    responseCode,
                    new MRGSTransferManager.MRGSTransferException(
                            "ResponseCode = "
                            + responseCode
                            + " url = "
                            + request.url()
                            + " response = "
                            + response.message()
                    )
            );
        }
    }

    private static void handleLoadData(String data, MRGSMap params) {
        // A 200 response with a null or empty body is reported to the delegate as a failure.
        if (null != data && data.length() != 0) {
            _delegate.uploadFinished(data, params);
        } else {
            _delegate.uploadFailed(null, "Load Data is null", params);
        }
    }

    static void openSendingBuffer() {
        synchronized (_sendingBuffer) {
            List<HttpRequest> rBuffer = storage.read();
            // Stored requests go in front of anything queued before the worker started, so older
            // requests are sent first.
            _sendingBuffer.addAll(0, rBuffer);
        }
    }

    private static void saveSendingBuffer() {
        // Nothing is written before the service reports itself initialized.
        if (MRGService.getInstance().isInitialized()) {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (_sendingBuffer) {
                            // The snapshot lists in-flight requests first, then waiting ones,
                            // matching the order in which they would have been sent.
                            final List<HttpRequest> toWriteBuffer = new ArrayList<>(_sendingBuffer.size() + runningRequests.size());
                            toWriteBuffer.addAll(runningRequests);
                            toWriteBuffer.addAll(_sendingBuffer);
                            storage.write(toWriteBuffer);
                        }
                    } catch (Throwable e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            });
        }
    }

    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        // Flushing metrics and tracker here, before saveSendingBuffer, lets whatever that hands to
        // the buffer be included in the saved snapshot.
        metrics.flush();
        tracker.flush();
        saveSendingBuffer();
    }

}
