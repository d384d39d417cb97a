/*
 * Collects outgoing API requests in a shared buffer and sends them from one low-priority
 * background thread. Metric requests are held back and merged into a single "addMetric" request.
 * Every other request gets device, app and session fields added once an open UDID is available,
 * and then joins the buffer. The thread started by run first restores any persisted buffer. It
 * then loops about every five seconds, or sooner when sendNow signals it, merging metrics,
 * flushing logs and sending the buffer. Each request is signed with an MD5 hash, and failures are
 * re-queued with a fresh request id. onPause persists the buffer, encoded, to "sendBuf.buf", and
 * sending continues for fifteen seconds after a pause.
 */
package ru.pelraro.mrgservice.internal;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSCrashReports;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSTransferManager {
    /**
     * When the buffer is empty and more than this many seconds have passed since the last send
     * pass, sendData queues an "online" action as a keep-alive.
     */
    private static final int ONLINE_PERIOD_S = 180;
    /**
     * Value of Message.arg1 that makes the handler callback run the referrer check.
     */
    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;
    /**
     * Seconds after onPause during which tryToSendData still sends; e.g. paused at t=100, it sends
     * at t=114 but not at t=115.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    private static final int SEND_INTERVAL_S = 5;
    /**
     * Number of held metrics at which addToSendingBuffer merges them at once instead of waiting
     * for the timer.
     */
    private static final int METRICS_SIZE = 5;
    /**
     * Interval at which the sender loop merges held metrics whatever their count.
     */
    private static final int METRICS_MERGE_SECONDS = 5 * 60;

    private static final String J_REQUEST_UNIQUE_ID = "requestUniqueId";
    private static final String J_PREVIOUS_REQUEST_IDENTIFIER = "previousRequestIdentifier";
    private static final String J_PREVIOUS_REQUEST_FAIL_REASON = "previousRequestFailReason";
    private static final int ERROR_COOL_DOWN_TIME = 2;

    /**
     * Starts at 0, so the first loop pass always merges, since timeUnix() - 0 is far above 300.
     */
    private static int _metricsLastMergeTime;
    private HashMap<String,AbstractMap.SimpleEntry<Integer,Integer>> _actionsMonitor;
    /**
     * Once true, checkReferer stops posting messages to the handler; volatile because the handler
     * thread sets it and the sender thread reads it.
     */
    private static volatile boolean _isReferChecked;
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;
    /**
     * Items waiting to be sent. Its own monitor guards every access, and priority (SEND_NOW) items
     * go to index 0.
     */
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<MRGSMap>();
    /**
     * Items taken from the buffer for the current send pass. Each stays here until its callback
     * removes it, so saveSendingBufferSync can persist requests that are in flight.
     */
    private static final LinkedBlockingQueue<MRGSMap> runningRequests = new LinkedBlockingQueue<>();
    /**
     * Held metric requests, guarded by the class lock through the static synchronized methods;
     * mergeMetrics swaps in a fresh list instead of clearing it.
     */
    private static List<MRGSMap> _metrics = new ArrayList<MRGSMap>();

    /**
     * Created in run; stays null until then, which sendNow checks before signalling.
     */
    private static ReentrantLock lock;
    private static Condition sendNowCondition;

    private static Handler _handler = null;
    private static MRGSTransferManagerDelegate _delegate;
    private static Thread thread;
    /**
     * Stays 0 until the first send pass, so no "online" ping is queued before anything has been
     * sent.
     */
    private static long _lastSendTime = 0;

    private static MRGSLogSender logSender = new MRGSLogSender();

    /**
     * The Handler is built without an explicit Looper, so it binds to the Looper of the thread
     * calling run; the referrer check therefore runs on that thread, not on the sender thread.
     */
    private static void initHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean res = false;
                switch (msg.arg1) {
                    case HANDLER_TYPE_WILL_SEND_DATA: {
                        // If checkReferrer returns false the flag stays unset, and the next loop
                        // pass posts another message.
                        if (((MRGServiceImpl) MRGService.getInstance()).checkReferrer()) {
                            _isReferChecked = true;
                        }
                        // Only the referrer message counts as handled; any other arg1 returns
                        // false.
                        res = true;
                        break;
                    }
                }
                return res;
            }
        };

        _handler = new Handler(callback);
    }

    /**
     * Synchronized and guarded by thread == null, so the handler and thread are created once;
     * later calls only replace the delegate and reload the referrer flag.
     */
    static synchronized void run(MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        // The persisted flag skips the referrer check on later launches, but test devices always
        // check again.
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
        if (MRGService.getInstance().isTestDevice()) {
            _isReferChecked = false;
        }

        if (MRGSTransferManager.thread == null) {
            initHandler();
            Runnable sendManager = new Runnable() {

                @Override
                public void run() {
                    // Restores persisted items before the first send, ahead of anything queued
                    // meanwhile.
                    openSendingBuffer();

                    // Waits at most five one-second sleeps for the advertising id, so early
                    // requests can carry idfa; an interrupt just ends that sleep.
                    for (int i = 0; i < 5; i++)
                        if (!MRGSDevice.getInstance().isAdvertisingIdSet()) try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                        else {
                            break;
                        }

                    // Each pass holds the lock while it works. await releases the lock and returns
                    // after SEND_INTERVAL_S or when sendNow signals, so a priority item goes out
                    // at once instead of waiting up to five seconds.
                    for (; ; ) {
                        lock.lock();
                        try {
                            tryToMergeMetrics();
                            tryToSendLogs(false);
                            tryToSendData();
                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupt causes one extra send, and the loop then continues.
                            sendData();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            };
                // The lock and condition are assigned before start(), so the new thread never sees
                // them as null.
                MRGSTransferManager.thread = new Thread(sendManager, "MRGSTransferManagerThread");
                sendNowCondition = (lock = new ReentrantLock()).newCondition();
                MRGSTransferManager.thread.setPriority(Thread.MIN_PRIORITY);
                MRGSTransferManager.thread.start();

            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }

        }
    }

    /**
     * Sends when in the foreground, or while paused for less than BACKGROUND_SENDING_TIME_S; after
     * that, items stay buffered until onResume.
     */
    private static void tryToSendData() {
        if (!_isPause || (_isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S)) {
            checkReferer();
            sendData();
        }
    }

    private static void tryToMergeMetrics() {
        // Time-based merge: even fewer than METRICS_SIZE metrics are sent once 300 seconds have
        // passed since the last merge.
        if (MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();
            MRGSMap metrics = mergeMetrics();
            // mergeMetrics returns an empty map when nothing was held, and this check keeps that
            // empty map from being queued.
            if(metrics!=null && metrics.size()>0) {
                internalAddToSendingBuffer(metrics);
            }
        }
    }

    private static void tryToSendLogs(boolean ignoreConditions) {
        logSender.sendIfReady(ignoreConditions);
    }

    private static void checkReferer() {
        // Posts the check to the handler thread; a new message goes out each pass until a check
        // succeeds.
        if (!_isReferChecked) {
            Message msg = new Message();
            msg.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(msg);
        }
    }

    /**
     * Signals from a background thread because lock() blocks while the sender thread is mid-pass;
     * the signal then lands as soon as the sender reaches await. It does nothing before run has
     * created the lock.
     */
    private static void sendNow() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
    }

    private static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

        boolean isEmpty;
        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();
            // E.g. last send at t=1000 and now t=1181 with an empty buffer: 181 > 180, so an
            // "online" GET is queued through addToSendingBuffer and gets the same decoration as
            // other requests.
            if (isEmpty && _lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > ONLINE_PERIOD_S) {
                MRGSMap item = new MRGSMap();
                item.put("GET", new MRGSMap("action", "online"));
                addToSendingBuffer(item);
                isEmpty = false;
            }
        }

        if (!isEmpty) {
            // Without reachability nothing is moved, so the items stay buffered for a later pass.
            if (MRGSDevice.getInstance().getReachability() > 0) {

                // Shared by every request in this pass. Success forwards the response to the
                // delegate; failure tells the delegate and, unless DONT_RESEND is set, puts the
                // item back in the buffer.
                SendCallback callback = new SendCallback() {
                    @Override
                    public void succeeded(final MRGSMap sendItem, String response) {
                        runningRequests.remove(sendItem);
                        handleLoadData(response, sendItem.get("params"));
                    }

                    @Override
                    public void failed(final MRGSMap sendItem, Exception ex) {
                        runningRequests.remove(sendItem);
                        _delegate.uploadFailed(sendItem, ex.getMessage(), sendItem.get("params"));
                        MRGSLog.d("exception = " + ex.getLocalizedMessage());
                        synchronized (_sendingBuffer) {
                            MRGSMap params = sendItem.get("params");
                            MRGSMap sendingParams;

                            boolean saveAsPriority = false;
                            boolean dontSave = false;
                            if (params != null && (sendingParams = params.get("SENDING_PARAMS")) != null) {
                                Object saveAsPriorityObject = sendingParams.get("SEND_NOW");
                                Object dontResendObject = sendingParams.get("DONT_RESEND");
                                // Both flags come only from SENDING_PARAMS and default to false
                                // when it or the keys are absent.
                                saveAsPriority = saveAsPriorityObject != null && (Boolean) saveAsPriorityObject;
                                dontSave = dontResendObject != null && (Boolean) dontResendObject;
                            }

                            if (!dontSave) { //Save Object or no
                                if (params != null) { //retry resend
                                    MRGSMap postParams = params.get("POST");

                                    if (postParams != null) {
                                        // A retry gets a new requestUniqueId, and the failed
                                        // attempt's id and message become the previous-request
                                        // fields; e.g. a failed id "X" is resent with
                                        // previousRequestIdentifier "X" and a fresh id.
                                        postParams.addObject(J_PREVIOUS_REQUEST_IDENTIFIER, (String) postParams.get(J_REQUEST_UNIQUE_ID, ""));
                                        postParams.addObject(J_PREVIOUS_REQUEST_FAIL_REASON, ex.getMessage());
                                        postParams.addObject(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
                                    }
                                }

                                if (saveAsPriority) {
                                    // SEND_NOW items go back to the head so they are retried
                                    // first.
                                    _sendingBuffer.add(0, sendItem);
                                } else {
                                    _sendingBuffer.add(sendItem);
                                }
                            }
                        }
                    }
                };

                synchronized (_sendingBuffer) {
                    // Moves the whole buffer out under its lock, so items added during the pass
                    // wait for the next one.
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                // peek, not poll, keeps each item in runningRequests while it is sent. The loop
                // can only move on once requestRestClient has made its callback remove that item.
                while (true) {
                    MRGSMap sendItem = runningRequests.peek();
                    if (sendItem == null) {
                        break;
                    }
                    requestRestClient(sendItem, callback);
                }
                // Recorded even if every request failed, which resets the online-ping timer.
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        // While paused, every pass writes the remaining buffer to disk.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Takes an item that is already decorated and skips the metric and UDID steps; a priority item
     * goes to the head.
     */
    static void addToSendingBufferReadyObject(MRGSMap item, boolean saveAsPriority) {
        synchronized (_sendingBuffer) {
            if (saveAsPriority) {
                _sendingBuffer.add(0, item);
            } else {
                _sendingBuffer.add(item);
            }
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Returns a snapshot copy, so later buffer changes do not show up in it.
     */
    static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        synchronized (_sendingBuffer) {
            return new ArrayList<MRGSMap>(_sendingBuffer);
        }
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * Swaps out the held list under the class lock, so metrics added meanwhile land in the new
     * list. Each metric's GET map, with "action" removed, goes into a POST "metrics" list under
     * one GET of action addMetric and multimetrics 1. Five held metrics thus become one request
     * with five entries. With none held it returns an empty map, never null.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List<MRGSMap> metrics = _metrics;
        _metrics = new ArrayList<MRGSMap>();
        MRGSMap metric = new MRGSMap();
        if (metrics.size() > 0) {
            MRGSMap POST = new MRGSMap();
            MRGSList metricsParams = new MRGSList();
            for (MRGSMap m : metrics) {
                if (m != null) {
                    MRGSMap getParams = m.get("GET");
                    if (getParams != null) {
                        getParams.remove("action");
                        metricsParams.add(getParams);
                    }
                }
            }
            POST.addObject("metrics", metricsParams);
            MRGSMap GET = new MRGSMap();
            GET.put("action", "addMetric");
            GET.put("multimetrics", 1);
            metric.put("GET", GET);
            metric.put("POST", POST);
        }
        return metric;
    }

    /**
     * True only when the GET map's "action" is exactly "addMetric".
     */
    private static boolean isMetric(MRGSMap data) {
        boolean result = false;
        MRGSMap getParams = data.get("GET");
        if (getParams != null) {
            String action = getParams.get("action");
            if (!MRGSStringUtils.isEmpty(action)) {
                if (action.equals("addMetric")) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static synchronized void saveMetric(MRGSMap data) {
        _metrics.add(data);
    }

    private static synchronized boolean enoughMetricsToSend() {
        return (_metrics != null && _metrics.size() >= METRICS_SIZE);
    }

    /**
     * Metrics are held until the fifth arrives, then merged and queued. The merged request goes
     * straight to internalAddToSendingBuffer, so it is not caught again as a metric.
     */
    public static void addToSendingBuffer(MRGSMap data) {
        if (MRGSTransferManager.isMetric(data)) {
            MRGSTransferManager.saveMetric(data);
            if (MRGSTransferManager.enoughMetricsToSend()) {
                MRGSMap metrics = MRGSTransferManager.mergeMetrics();
                if (metrics.size() > 0) {
                    internalAddToSendingBuffer(metrics);
                }
            }
        } else {
            internalAddToSendingBuffer(data);
        }
    }

    /**
     * Decoration happens inside the open UDID callback, so the item enters the buffer only once
     * that id is delivered. The params map is changed in place and must contain a GET map, since
     * fields are put into it without a null check.
     */
    private static void internalAddToSendingBuffer(final MRGSMap params) {
        MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {

            @Override
            public void result(String openUDID) {
                MRGSMap item = new MRGSMap();
                // New items start at status 1; requestRestClient only logs when the status is
                // above 1.
                item.put("status", 1);

                MRGSMap getParams = params.get("GET");
                // Requests without a POST map get an empty one, so device fields always have a
                // place.
                final MRGSMap postParams = params.get("POST", new MRGSMap());

                boolean saveAsPriority = false;
                Object saveAsPriorityObject = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
                if (saveAsPriorityObject != null) {
                    saveAsPriority = (Boolean) saveAsPriorityObject;
                }

                Optional<String> gdprHash = MRGSIDCache.getGDPRHash();
                if (gdprHash.isPresent()) {
                    getParams.put("gdprHash", gdprHash.get());
                }

                getParams.put("sessionId", ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());

                postParams.put("openUDID", openUDID);
				postParams.put("udid", MRGSDevice.getInstance().getAndroidId());
                getParams.put("deviceName", MRGSDevice.getInstance().getName());
                postParams.put("localizedModel", MRGSDevice.getInstance().getModel());
                getParams.put("platform", MRGSDevice.getInstance().getPlatform());
                getParams.put("currentTime", MRGS.timeUnix());
                getParams.put("libVersion", "5.1.1:11352");
                getParams.put("protocol", "5.0");
                getParams.put("appId", MRGSApplication.getInstance().getAppId());
                if (DeviceUtils.hasAdvertisingId()) {
                    postParams.put("idfa", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId()) {
                    postParams.put("idfv", DeviceUtils.getVendorId());
                }
                getParams.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
                getParams.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                getParams.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                getParams.put("country", MRGSDevice.getInstance().getCountry());
                getParams.put("language", MRGSDevice.getInstance().getLanguage());
                // A userId already set by the caller is kept; otherwise the current user's id is
                // added if there is one.
                if (postParams.objectForKey("userId") == null) {
                    Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
                    currentUserId.ifPresent(new Consumer<String>() {
                        @Override
                        public void accept(String userId) {
                            postParams.put("userId", userId);
                        }
                    });
                }
                postParams.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
                postParams.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
                if (DeviceUtils.isTestDevice()) {
                    postParams.put("testDevice", 1);
                }
                postParams.put("reachability", MRGSDevice.getInstance().getReachability());
                // Each new request gets a fresh id and empty previous-request fields; the failure
                // path fills those in on a retry.
                postParams.put("requestUniqueId", generateUniqueRequestIdentifier());
                postParams.put("previousRequestIdentifier", "");
                postParams.put("previousRequestFailReason", "");

                String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
                // The tracking entry is added only when a non-empty UTM source has been stored.
                if (utmSource.length() > 0) {
                    postParams.put("tracking", new MRGSMap("utm_source", utmSource));
                }

                params.put("POST", postParams);
                params.put("GET", getParams);
                item.put("params", params);
                addToSendingBufferReadyObject(item, saveAsPriority);
                // Priority items wake the sender thread so they do not wait for the next interval.
                if (saveAsPriority) {
                    sendNow();
                }
            }
        };

        MRGSDevice.getInstance().getOpenUDID(callback);
    }

    /**
     * Status and param checks use a clone, but every failure or success is reported with the
     * original sendItem, so runningRequests.remove matches the queued object.
     */
    private static void requestRestClient(final MRGSMap sendItem, final SendCallback callback) {
        MRGSMap sendObject = (MRGSMap) sendItem.clone();
        int status = Integer.parseInt(sendObject.get("status").toString());

        if (status > 1) {
            MRGSLog.d("status > 1");
        }

        final MRGSMap params = sendObject.get("params");
        // An item missing params or a GET map fails through the callback at once, with no network
        // call.
        if (params == null) {
            sendObject.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't params"));
            return;
        }
        MRGSMap getParams = params.get("GET");
        if (getParams == null) {
            sendObject.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        // Builds and posts the HTTP request once the UDID step completes; any failure is reported
        // through callback.failed instead of being thrown.
        final SendUIDCallback uidCallback = new SendUIDCallback(params, sendItem, callback) {
            @Override
            public void result(String openUDID) {
                MRGSMap getParams = params.get("GET");
                // idfa, idfv and openUDID are removed from GET, so those identifiers travel only
                // in the POST body.
                if (getParams.containsKey("idfa"))
                    getParams.remove("idfa");
                if (getParams.containsKey("idfv"))
                    getParams.remove("idfv");
                if (getParams.containsKey("openUDID"))
                    getParams.remove("openUDID");

                MRGSMap sendingParams = params.get("SENDING_PARAMS");
                boolean secure = false;
                if (sendingParams != null) {
                    Object o = sendingParams.get("SECURE");
                    if (o != null) {
                        // The SECURE flag selects the SSL API address; without it the plain
                        // address is used.
                        secure = (boolean) o;
                    }
                }

                String uniqueId = MRGS.generateUniqueId();
                MRGSMap postParams = params.get("POST");
                if (postParams != null) {
                    if (openUDID != null) {
                        postParams.put("openUDID", openUDID);
                    }
                    // Identifiers are added only when absent, so values stored with a persisted
                    // item are kept.
                    if (!postParams.containsKey("idfa") && DeviceUtils.hasAdvertisingId()) {
                        postParams.put("idfa", DeviceUtils.getAdvertisingId());
                    }
                    if (!postParams.containsKey("idfv") && DeviceUtils.hasVendorId()) {
                        postParams.put("idfv", DeviceUtils.getVendorId());
                    }
                }

                String GETString = MRGS.formatForHTTP(getParams, null);
                String POSTString = MRGS.formatForHTTP(postParams, null);
                String action = getParams.get("action").toString();
                MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                String baseUrl = secure ? host.getSSLAPI() : host.getAPI();
                // The hash covers both encoded strings plus the app secret; e.g. GET "a=1" and
                // POST "b=2" are hashed as MD5 of "a=1&b=2&" followed by the secret.
                String url = baseUrl + "?" + GETString + "&hash=" + getHash(action, GETString, POSTString);

                MRGSRestClient client = new MRGSRestClient(url);
                client.AddHeader("User-Agent", "MRGSHTTPRequest");
                // A new random value is sent for every attempt, including retries of the same
                // item.
                client.AddHeader("ref", uniqueId);
                client.AddHeader("action", action);
                client.AddParam("POST", POSTString);

                try {
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                } catch (IOException e) {
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + url + " message = " + e.getMessage()));
                    return;
                }
                String respondString = client.getResponse();

                int responseCode = client.getResponseCode();
                // Only HTTP 200 counts as success; any other code fails with the code, url and
                // body, and the item is then re-queued unless DONT_RESEND is set.
                if (responseCode != 200) {
                    MRGSLog.d("request url = " + url);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + respondString);
                    callback.failed(sendItem, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + respondString));
                    return;
                }
                callback.succeeded(sendItem, respondString);
            }
        };

        // Fetches a UDID only when GET lacks one; otherwise result(null) runs right away and
        // leaves POST's openUDID as it is.
        if (getParams.valueForKey("openUDID") == null) {
            MRGSDevice.getInstance().getOpenUDID(uidCallback);
        } else {
            uidCallback.result(null);
        }
    }

    /**
     * Logs both strings for every action except LogToServer, then returns the MD5 of
     * "GET&POST&secret".
     */
    private static String getHash(String action, String GETString, String POSTString) {
        if(!action.equals("LogToServer")) {
            MRGSLog.d("GETString = " + GETString); MRGSLog.d("--------------------------");  MRGSLog.d("POSTString = " + POSTString);
        }
        return MRGS.md5(String.format("%s&%s&%s", GETString, POSTString, MRGSApplication.getInstance().getAppSecret()));
    }

    private static void handleLoadData(String responseString, MRGSMap params) {
        // A 200 response with an empty body still counts as a failure for the delegate, but the
        // item is not re-queued.
        if (responseString == null || responseString.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", params);
        } else {
            _delegate.uploadFinished(responseString, params);
        }
    }

    /**
     * Reads, decodes and deserializes the persisted list. Any failure along the way is logged and
     * restores nothing, and restored items are inserted ahead of the current buffer.
     */
    static void openSendingBuffer() {
        String filePath = MRGSFileManager.getWritableAppPath() + "sendBuf.buf";
        byte[] info = MRGSFileManager.readFile(filePath);
        if (info != null) {
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
            info = MRGS.decode(info, key);
            if (info != null) {
                List<MRGSMap> buffer = null;
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(info);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    @SuppressWarnings("unchecked") List<MRGSMap> readObject = (List<MRGSMap>) ois.readObject();
                    buffer = readObject;
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
                if (buffer != null) {
                    synchronized (_sendingBuffer) {
                        _sendingBuffer.addAll(0, buffer);
                    }
                }
            }
        }
    }

    /**
     * Writes on a background thread so pause handling and the send loop do not block on file I/O;
     * errors are only logged.
     */
    private static void saveSendingBuffer() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    saveSendingBufferSync();
                } catch (Throwable e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Clears only the waiting buffer, not runningRequests or the file on disk.
     */
    static void clearSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.clear();
        }
    }

    /**
     * Serializes under the buffer lock so the snapshot is consistent, then encodes and overwrites
     * the file outside the lock.
     */
    static void saveSendingBufferSync() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        synchronized (_sendingBuffer) {
            int size = _sendingBuffer.size() + runningRequests.size();
            List<MRGSMap> sendItemList = new ArrayList<>(size);
            // In-flight requests come first, so after a restart they are retried before items
            // queued later.
            sendItemList.addAll(runningRequests); //put queue first;
            sendItemList.addAll(_sendingBuffer); // than buffer;

            List<MRGSMap> resultList = new ArrayList<>(size);
            for (MRGSMap sendItem : sendItemList) {
                boolean save = true;
                MRGSMap params = sendItem.get("params");
                if (params != null) {
                    MRGSMap paramsOperations = params.get("SENDING_PARAMS");
                    // Only the presence of NOT_STORE matters, whatever its value; such items are
                    // sent but never persisted.
                    if (paramsOperations != null && paramsOperations.containsKey("NOT_STORE")) {
                        save = false;
                    }
                }

                if (save) {
                    resultList.add(sendItem);
                }
            }

            oos.writeObject(resultList);
        }
        byte[] info = baos.toByteArray();
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
        info = MRGS.encode(info, key);
        String filePath = MRGSFileManager.getWritableAppPath() + "sendBuf.buf";
        MRGSFileManager.writeFile(info, filePath);
    }

    /**
     * Receives every outcome: uploadFinished with a non-empty response, or uploadFailed with a
     * message and the request's params.
     */
    public static interface MRGSTransferManagerDelegate {
        public void uploadFinished(String responseString, MRGSMap params);

        public void uploadFailed(MRGSMap sendObject, String message, MRGSMap params);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }

    /**
     * Called once per attempt; each implementation must remove the item from runningRequests so
     * the send loop can move on.
     */
    interface SendCallback {
        void succeeded(MRGSMap sendItem, String response);

        void failed(MRGSMap sendItem, Exception ex);
    }

    /**
     * Carries the request's params, original item and outcome callback into the asynchronous UDID
     * step.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {
        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback) {
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

    /**
     * Clears the pause window so tryToSendData sends again without the fifteen-second limit.
     */
    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Merges held metrics whatever their count or time, forces a log send past its conditions, and
     * starts persisting the buffer; the sender thread keeps sending for BACKGROUND_SENDING_TIME_S.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        MRGSMap metrics = mergeMetrics();
        if(metrics!=null && metrics.size()>0) {
            internalAddToSendingBuffer(metrics);
        }
        tryToSendLogs(true);
        saveSendingBuffer();
    }

    /**
     * A generated id followed by the current time in milliseconds.
     */
    private static String generateUniqueRequestIdentifier() {
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }
}
