/*
 * Connects the billing layer to HUAWEI In-App Purchases through IapClient. It checks the
 * environment, loads product details for each price type, opens the payment screen, and turns
 * purchase updates into delegate callbacks. Requests made before the connection is up wait in
 * requestQueue and are replayed on the UI thread once setup succeeds or fails. A completed
 * purchase is sent to the server as a receipt. The server's answer arrives in requestSuccess or
 * requestFail, after which consumables are consumed and other products are looked up among owned
 * purchases before success is reported. Every delegate callback is posted to the UI thread, and
 * restore progress is counted through purchasesToBeRestored.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.billing.internal.huawei.HuaweiBillingProduct;
import ru.pelraro.mrgservice.billing.internal.huawei.HuaweiBillingProxyActivity;
import ru.pelraro.mrgservice.billing.internal.huawei.HuaweiHelper;
import ru.pelraro.mrgservice.billing.internal.huawei.PurchasesUpdatedListener;
import ru.pelraro.mrgservice.billing.internal.huawei.StatusFix;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * One object acts as billing starter, purchase-update listener, lifecycle listener and
 * receipt-validation listener. Purchase results, lifecycle events and server answers therefore all
 * reach the instance that holds the current request, the current result and the product cache.
 */
final public class HuaweiBilling extends MRGSBilling
        implements BillingStarter, PurchasesUpdatedListener, OnLifecycleListener, OnPurchaseValidationListener
{
    private final static String TAG = HuaweiBilling.class.getSimpleName();
    /**
     * When empty, every call* helper drops its callback without error. The restore bookkeeping in
     * those helpers still runs.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Product cache keyed by SKU, filled only from requestProductsInfo results. Buying, result
     * handling and server answers all resolve SKUs here. A SKU that was never loaded fails with
     * "Invalid SKU", and restoreTransaction does nothing while the map is empty.
     */
    private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases found by a restore. Each purchase that reaches the success, failed or
     * pending delegate removes one entry, and the restore is reported complete when the queue runs
     * empty.
     */
    private final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    private Optional<MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * Set by every buyItemInternal call, including calls that then fail validation. Cancel, error
     * and parse-failure paths fall back to this SKU and payload when the platform result does not
     * name a product.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Holds the result of the purchase now being verified. purchaseComplete stores it before
     * sending the receipt, and the consume and owned-purchase checks report it on success. Only
     * one result is held at a time, so a later purchase replaces it.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Records non-consumable transactions per user once the server accepts them. purchaseComplete
     * checks these records to report success without sending the receipt again.
     */
    private MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    /**
     * Volatile because restore callbacks change it on background threads while the UI-thread
     * delegate helpers read it.
     */
    private volatile boolean restoreTransactionRunning;
    private boolean connected;
    /**
     * Set while an isEnvReady call is in flight, so repeated connect requests during that time do
     * not start a second check.
     */
    private boolean connecting;
    private boolean autoRestoreTransactions;
    /**
     * Runnables waiting for a connection attempt to finish. proceedRequestQueue drains it after
     * both successful and failed setup.
     */
    private ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();
    private IapClient billingClient;
    /**
     * Kept from the last setup so the receipt can carry the carrier id.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * SKUs whose receipt is currently with the server. sendRequestToServer skips a SKU already
     * listed, and server answers remove it again, or clear the whole list when the SKU is unknown.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payloads stored per SKU at purchase time and read back when results for that SKU
     * are built.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    HuaweiBilling()
    {
        MRGSLog.d(TAG + " init");
        // The client is bound to the application context so that it outlives any single activity.
        this.billingClient = Iap.getIapClient(MRGService.getAppContext());
    }

    public static HuaweiBilling newInstance()
    {
        return new HuaweiBilling();
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    /**
     * Both task listeners finish by draining requestQueue, so any request queued by
     * executeServiceRequest runs once this attempt ends, whatever its outcome.
     */
    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        // While connected or mid-attempt, a new call does nothing. Callers that queued work still
        // have it drained by the attempt already running.
        if (connected || connecting) {
            return;
        }
        // Set before the task starts so a call from a listener or lifecycle callback in the
        // meantime is ignored. Both outcome handlers clear it again.
        this.connecting = true;
        Task<IsEnvReadyResult> task = billingClient.isEnvReady(true);
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                onBillingSetupFinished(result);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onBillingSetupFailed(e);
            }
        });
    }

    private void onBillingSetupFinished(IsEnvReadyResult isEnvReadyResult) {
        this.connecting = false;
        // Only a return code of zero counts as connected. Any other code leaves billing
        // unavailable, but the queued requests are still released below.
        connected = isEnvReadyResult.getReturnCode() == 0;
        this.envReadyResult = isEnvReadyResult;

        if (!connected) {
            // The status may be missing. In that case the log shows code -1 and "unknown error";
            // these values are used only for logging.
            Status status = isEnvReadyResult.getStatus();
            int code = -1;
            String message = "unknown error";
            if (status != null) {
                code = status.getStatusCode();
                message = status.getStatusMessage();
            }
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        // Queued work runs even when the connection was refused. The queued runnables then make
        // their own calls on the client, and the availability check reports false.
        proceedRequestQueue();
    }

    /**
     * Clears both flags so that the next executeServiceRequest or onStart starts a fresh attempt.
     * The status codes checked below only choose the log text.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        this.connecting = false;
        this.connected = false;
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            Status status = apiException.getStatus();
            if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }

        proceedRequestQueue();
    }

    /**
     * Runs on the UI thread. The delegate gets the products first, and then, if auto-restore is
     * on, a restore starts. That order matters because restoreTransaction returns at once when the
     * product cache is still empty.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceiveProductsResponse(response);

                if (autoRestoreTransactions)
                    restoreTransaction();
            }
        });
    }

    /**
     * Reports a failed product load. Unlike the success path, it never starts an automatic
     * restore.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * An empty Optional, for example when currentPurchaseResult was never set, returns at once.
     * Neither the delegate nor the restore counter sees it.
     */
    private void callPurchaseSuccessfullDelegate(Optional<MRGSBankPurchaseResult> purchase)
    {
        if (!purchase.isPresent())
            return;

        final MRGSBankPurchaseResult result = purchase.get();
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceiveSuccessfulPurchase(result);

                // Each reported success counts as one finished purchase for a running restore.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceiveFailedPurchase(result);

                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Cancellation does not touch the restore counter, unlike the success, failure and pending
     * helpers.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onReceivePendingPurchase(result);

                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Each call removes one entry, whichever purchase finished. For example, with three owned
     * purchases restored, the third finished purchase empties the queue, clears the flag and sends
     * onTransactionsRestoreCompleted exactly once. It does nothing when no restore is running.
     */
    private void callTransactionRestoreCompleteIfNeed(){
        if(restoreTransactionRunning){
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    private void callTransactionRestoreComplete()
    {
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (delegate.isPresent())
                    delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Copies and then clears the queue, so runnables enqueued while posting wait for the next
     * drain instead of being lost or run twice. Each runnable is posted to the UI thread in the
     * order it was queued.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> list = new LinkedList<>(requestQueue);
        requestQueue.clear();
        while(!list.isEmpty()) {
            MRGSThreadUtil.invokeInUiThread(list.poll());
        }
    }


    /**
     *  Установка экземпляра делегата. В делегат будут приходить изменения состояния платежей
     * @param delegate экеземпляр делегата
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        // A null delegate is stored as empty, which silences all callbacks.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productIdentifier)
    {
        // Returns null for an unknown or null SKU, where the internal variant returns an empty
        // Optional.
        return getProductInfoInternal(productIdentifier).orElse(null);
    }

    private Optional<HuaweiBillingProduct> getProductInfoInternal(String productIdentifier)
    {
        MRGSLog.function();
        HuaweiBillingProduct item = null;
        // A null identifier yields empty without touching the map, because ConcurrentHashMap
        // rejects null keys.
        if (productIdentifier != null &&
                products.containsKey(productIdentifier)) {
            item = products.get(productIdentifier);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.empty();
    }

    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest productsRequest)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        this.currentProductsRequest = Optional.of(productsRequest);

        // An empty request fails at once on the UI thread, without connecting to the service.
        if (productsRequest.isEmpty())
        {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        // Product details are fetched only once a connection attempt allows it. The collector
        // queries each price type in turn and calls back once with every product found.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems) {
                        // Products are cached before the delegate hears about them, so buyItem can
                        // be called from inside the delegate callback.
                        for (HuaweiBillingProduct product : validItems)
                            addProductInfo(product);

                        // Invalid items are the requested SKUs that the service did not return.
                        // For example, requesting A, B and C with only A and C returned gives
                        // invalidItems [B]. A SKU requested twice appears twice.
                        List<String> invalidItems = new LinkedList<>();
                        final Set<String> validSkus = new HashSet<>();
                        for (HuaweiBillingProduct product : validItems) {
                            validSkus.add(product.getSku());
                        }
                        for (final MRGSPair<String, String> item : productsRequest.getItems())
                        {
                            if (!validSkus.contains(item.first))
                                invalidItems.add(item.first);
                        }
                        final MRGSBankProductsResponse productsResponse = BankProductsResponse.newInstance(validItems, invalidItems);
                        callLoadProductsFinishedDelegate(productsResponse);
                    }

                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        final MRGSBankProductsResponse response = BankProductsResponse.newInstance(error);
                        callLoadProductsFinishedFailedDelegate(response);
                    }
                }).collect();
            }
        });
    }

    private void addProductInfo(HuaweiBillingProduct item)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        this.products.put(item.getSku(), item);
        MRGSLog.d("size: " + this.products.size());
    }

    @Override
    public void buyItem(String productIdentifier)
    {
        MRGSLog.function();
        // An empty payload is passed on. buyItemInternal then stores it, and its length check
        // passes.
        buyItem(productIdentifier,"");
    }

    @Override
    public void buyItem(String productIdentifier, String developerPayload)
    {
        MRGSLog.function();

        // Fails with no product attached, so the failure result has an empty SKU.
        if (productIdentifier == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,"Sku can not be null"), null, false);
            return;
        }
        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(productIdentifier, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest)
    {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,"MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    /**
     * Checks run in a fixed order: product loaded, activity present, user logged in, payload at
     * most 255 bytes. The first check that fails reports through requestFail, and so as a failed
     * purchase, and nothing is sent to the service.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Stored before validation, so later cancel or error callbacks use this request even when
        // it failed validation.
        currentPurchaseRequest = Optional.of(purchaseRequest);

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<HuaweiBillingProduct> itemOpt = getProductInfoInternal(purchaseRequest.productIdentifier);

        if (!itemOpt.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.productIdentifier), new BillingProduct(purchaseRequest.productIdentifier), false);
            return;
        }

        final HuaweiBillingProduct item = itemOpt.get();

        if (activity == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), item, false);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent())
        {
            requestFail(MRGSBillingError.unknownUser(), item, false);
            return;
        }

        String devPayload = purchaseRequest.getDeveloperPayload().orElse(null /*default*/);
        // The limit is counted in bytes of the default charset, UTF-8 on Android, not in
        // characters. For example, 200 Cyrillic letters make 400 bytes and are rejected.
        if (devPayload != null
                && devPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item, false);
            return;
        }

        // Stored by SKU before the payment starts, so pending, complete and failure results can
        // attach it later.
        payloads.putPayload(purchaseRequest.getProductIdentifier(), devPayload);

        // Runs at once when connected. Otherwise it waits for the connection attempt to finish.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " call createPurchaseIntent");

                BillingMetrics.logPurchasingEvent();

                PurchaseIntentReq req = new PurchaseIntentReq();
                req.setProductId(item.sku);
                // The cached product's type string selects the platform price type for the intent.
                req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                if (purchaseRequest.hasDeveloperPayload())
                    req.setDeveloperPayload(purchaseRequest.getDeveloperPayload().get());

                Task<PurchaseIntentResult> task = billingClient.createPurchaseIntent(req);
                task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
                        if (result == null) {
                            MRGSLog.d(TAG + " result is null");
                            requestFail(MRGSBillingError.HuaweiError(1, "result is null"), item, false);
                            return;
                        }

                        Status status = result.getStatus();

                        if (status == null) {
                            MRGSLog.d(TAG + " status is null");
                            requestFail(MRGSBillingError.HuaweiError(1, "status is null"), item, false);
                            return;
                        }

                        // The payment screen can only be opened from a status carrying a
                        // resolution. The status is wrapped in StatusFix and handed, with the
                        // current activity, to the proxy activity.
                        if (status.hasResolution()) {
                            StatusFix statusFix = new StatusFix(status);
                            HuaweiBillingProxyActivity.launchBilling(activity, statusFix);
                        } else {
                            MRGSLog.d(TAG + " resolution intent is null");
                            requestFail(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item, false);
                        }
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception e) {
                        MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                        requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
                    }
                });
            }
        });
    }

    /**
     * When not connected, the runnable is queued before the connect call. Even if an attempt is
     * already running and connectToService returns early, that attempt's drain still runs the
     * runnable.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            this.requestQueue.add(runnable);
            this.connectToService();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore)
    {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        // Read in callLoadProductsFinishedDelegate, so it affects only product loads that finish
        // after this call.
        this.autoRestoreTransactions = autoRestore;
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Restoring needs the product cache, because every restored purchase is resolved through
        // it.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // The flag is set before the connection wait, so a second call made while the first is
        // queued is also rejected.
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Collecting and processing restored purchases runs off the UI thread.
                // proceedPurchase parses purchase data synchronously.
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first drops anything left from an earlier restore that ended
                        // with an error.
                        purchasesToBeRestored.clear();
                        new OwnedPurchasesCollector(billingClient, new OwnedPurchasesCollector.MRGSSkuDetailsListener() {
                            @Override
                            public void onSkuDetailsResponse(List<PurchaseResultInfo> validItems) {
                                purchasesToBeRestored.addAll(validItems);

                                // With nothing owned, completion is reported at once and the flag
                                // cleared.
                                if(purchasesToBeRestored.isEmpty()){
                                    MRGSLog.d("restoreTransaction list is empty");
                                    restoreTransactionRunning = false;
                                    callTransactionRestoreComplete();
                                }else{
                                    // Each owned purchase goes through the same path as a fresh
                                    // purchase. Completion comes later, as each one reaches the
                                    // success, failure or pending delegate and removes an entry.
                                    for (PurchaseResultInfo item : purchasesToBeRestored) {
                                        proceedPurchase(item);
                                    }
                                }
                            }

                            @Override
                            public void onSkuDetailsError(MRGSError error) {
                                // On a collection error the flag is cleared so a later restore can
                                // run, but onTransactionsRestoreCompleted is not sent.
                                restoreTransactionRunning = false;
                                MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                            }
                        }).collect();
                    }
                });
            }
        });
    }

    @Override
    public void onStart()
    {
        MRGSLog.function();
        // Each time the lifecycle starts, a connection is tried if none exists or is in progress.
        connectToService();
    }

    @Override
    public void onStop()
    {
        MRGSLog.function();
    }

    /**
     * Called when the server accepts a receipt. An unknown SKU clears the whole verification list
     * and reports a failure rather than a success.
     */
    @Override
    public void requestSuccess(String answer, String sku, MRGSMap extraParams) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);

        Optional<HuaweiBillingProduct> product = getProductInfoInternal(sku);
        if (!product.isPresent()) {
            MRGSError hasWrongSkuError = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            productsOnVerification.clear();
            requestFail(hasWrongSkuError,new BillingProduct(sku), false);
            return;
        }

        // Removing the SKU lets a later purchase of the same SKU send its receipt again.
        productsOnVerification.remove(sku);
        requestSuccess(product.get());
    }

    private void requestSuccess(final HuaweiBillingProduct productResult) {
        MRGSLog.function(true);

        // Consumables ("cons") are consumed. Every other type first gets a transaction record for
        // the current user, or for the empty id when none is logged in, and is then looked up
        // among owned purchases.
        if (productResult.getType().equals("cons")) {
            consumeBoughtItemAsync(productResult);
        } else {
            this.transactions.saveTransaction(productResult.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItemAsync(productResult);
        }
    }

    /**
     * Fetches owned purchases of the product's price type and takes the first entry whose product
     * id matches the SKU. That entry is parsed and consumed by its purchase token. A missing list,
     * no match or a parse error each end in requestFail.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result == null || result.getInAppPurchaseDataList() == null) {
                            MRGSError error = MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty");
                            requestFail(error, item, false);
                            return;
                        }

                        InAppPurchaseData inAppPurchaseData = null;
                        // The purchase data list and the item list are read at the same index, and
                        // the index is the only link between the two.
                        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                            String productId = result.getItemList().get(i);
                            if (item.sku.equals(productId)) {
                                try {
                                    inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                                } catch (Exception e) {
                                    MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                                }
                                // The loop stops at the first match even when parsing it failed,
                                // which then reports the null-data error.
                                break;
                            }
                        }

                        if (inAppPurchaseData != null) {
                            consumeBoughtItemAsync(item, inAppPurchaseData);
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null ");
                            requestFail(error, item, false);
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSError error = MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e);
                        requestFail(error, item, false);
                    }
                });
            }
        });
    }

    /**
     * Consumes by purchase token. Success reports currentPurchaseResult, the result last stored by
     * purchaseComplete, and not a result built from this item.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item, final InAppPurchaseData inAppPurchaseData) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
                consumeOwnedPurchaseReq.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
                Task<ConsumeOwnedPurchaseResult> task = billingClient.consumeOwnedPurchase(consumeOwnedPurchaseReq);
                task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                    @Override
                    public void onSuccess(ConsumeOwnedPurchaseResult result) {
                        Log.i(TAG, "consumeOwnedPurchase success");
                        callPurchaseSuccessfullDelegate(currentPurchaseResult);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                        // An IapApiException passes its own status code on as the error code.
                        // Other exceptions use code 1.
                        if (e instanceof IapApiException) {
                            IapApiException iapException = (IapApiException) e;
                            int returnCode = iapException.getStatusCode();
                            MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                            MRGSError error = MRGSBillingError.HuaweiError(returnCode, e.getMessage());
                            requestFail(error, item, false);
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
                            requestFail(error, item, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Calls no acknowledge API. It fetches owned purchases of the product's type, parses each
     * entry and skips those that fail to parse, then checks the first entry whose product id
     * equals the SKU.
     */
    private void acknowledgeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result == null || result.getInAppPurchaseDataList() == null) {
                            MRGSError error = MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty");
                            requestFail(error, item, false);
                            return;
                        }

                        List<InAppPurchaseData> list = new ArrayList<>();
                        for (String inAppPurchaseData : result.getInAppPurchaseDataList()) {
                            try {
                                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                                list.add(inAppPurchaseDataBean);
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                            }
                        }

                        Optional<InAppPurchaseData> responseData = MRGSCollections.find(list, item.sku, new MRGSCollections.Predicate<InAppPurchaseData, String>() {
                            @Override
                            public boolean match(InAppPurchaseData data, String sku) {
                                return data.getProductId().equals(sku);
                            }
                        });
                        // With no matching owned purchase the method returns, and no delegate or
                        // restore bookkeeping is called.
                        if (!responseData.isPresent()) {
                            return;
                        }

                        InAppPurchaseData data = responseData.get();
                        // State 0 reports the stored current result. Any other state fails, with
                        // the state itself as the error code.
                        if (data.getPurchaseState() == 0) {
                            callPurchaseSuccessfullDelegate(currentPurchaseResult);
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(data.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + data.getPurchaseState());
                            requestFail(error, item, false);
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSError error = MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e);
                        requestFail(error, item, false);
                    }
                });
            }
        });
    }

    /**
     * Called when the server rejects a receipt. A null SKU falls back to the current purchase
     * request. A known SKU is removed from verification alone, while an unknown one clears the
     * whole list.
     */
    @Override
    public void requestFail(int code, String message, String productSku, MRGSMap extraParams) {
        if (productSku == null) {
            if (currentPurchaseRequest.isPresent()) {
                productSku = this.currentPurchaseRequest.get().getProductIdentifier();
            }
        }
        Optional<HuaweiBillingProduct> item = getProductInfoInternal(productSku);
        if (item.isPresent()) {
            productsOnVerification.remove(productSku);
        } else {
            productsOnVerification.clear();
        }

        requestFail(MRGSBillingError.MRGSBillingError(code, message), item.isPresent() ? item.get() : null, false);
    }

    /**
     * Central failure path. It logs, sends the error text to the server unless hasError is true
     * (every call in this class passes false), and reports a failed purchase with the SKU, a
     * transaction built from the product and the stored payload.
     */
    private void requestFail(MRGSError billingError, MRGSBillingProduct productResult, boolean hasError) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + billingError.getErrorText(), productResult);
        if (!hasError) {
            MRGSPayLog.instance().sendToServer(billingError.getErrorText());
        }

        // A null product gives an empty SKU, and the payload lookup is made with a null key.
        String sku = productResult != null ? productResult.getSku() : "";
        MRGSBankTransaction transaction = BillingUtils.toTransaction(productResult);
        Optional<String> developerPayload = payloads.getPayload(productResult != null ? productResult.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, productResult, transaction, billingError, developerPayload.orElse("")));
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        MRGSLog.function();
        return isBillingAvailable();
    }

    private boolean isBillingAvailable()
    {
        MRGSLog.d("isBillingAvailable: "+connected);
        return connected;
    }

    /**
     * When already connected, the callback runs at once on the caller's thread. Otherwise the
     * check is queued behind a connection attempt and reports the flag as it is after that
     * attempt, so false after a failure.
     */
    @Override
    public void isBillingAvailable(Context context, final MRGSBilling.MRGSBillingAvailableCallback callback)
    {

        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onAvailable(isBillingAvailable());
                    }
                });
            }
        });
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        // 2 opens the subscription management screen
        req.setType(2);
        // Uses a client bound to the given activity instead of the shared application-context
        // client. A failure is only logged.
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(result -> {
            if (result != null) {
                result.startActivity(activity);
            }
        }).addOnFailureListener(e -> {
            MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage());
        });
    }

    @Override
    public void onPurchasesUpdated(int returnCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();

        // A success code with null info falls to the last branch and is reported as an error with
        // the message "unknown".
        if (returnCode == OrderStatusCode.ORDER_STATE_SUCCESS
                && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchaseResultInfo);
        } else if (returnCode == OrderStatusCode.ORDER_STATE_CANCEL) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            proceedPurchasesError(returnCode, "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown"));
        }
    }

    /**
     * Moves parsing and verification off the calling thread.
     */
    private void proceedPurchasesAsync(final PurchaseResultInfo purchaseResultInfo)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                proceedPurchase(purchaseResultInfo);
            }
        });
    }

    /**
     * Parses the raw purchase data and branches on its purchase state. When parsing fails, the SKU
     * comes from the current request, because the product id cannot be read.
     */
    private void proceedPurchase(PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();

        InAppPurchaseData purchaseData;
        try {
            purchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().productIdentifier : "";
            requestFail(MRGSBillingError.MRGSBillingError(3, "" + e), getProductInfo(sku), false);
            return;
        }

        switch (purchaseData.getPurchaseState()) {
            // Purchase completed successfully 成功
            case 0: {
                purchaseComplete(purchaseData, purchaseResultInfo);
                break;
            }
            // Purchase is pending 等待
            case Integer.MIN_VALUE: {
                purchasePending(purchaseData, purchaseResultInfo);
                break;
            }
            // Some sort of error 错误
            default:
                // Any other state fails, with the state in the message and code 0.
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + purchaseData.getPurchaseState()), getProductInfo(purchaseData.getProductId()), false);
                break;
        }
    }

    /**
     * A pending purchase is reported with its order id and signature, but no receipt is sent. A
     * product missing from the cache is reported with a bare product for that id.
     */
    private void purchasePending(InAppPurchaseData purchaseData, PurchaseResultInfo info) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchaseData.getOrderID());
        transaction.setSignature(info.getInAppDataSignature());

        String productId = purchaseData.getProductId();
        Optional<HuaweiBillingProduct> item = getProductInfoInternal(productId);
        MRGSBillingProduct product = item.isPresent()?item.get():new BillingProduct(productId);
        String developerPayload = payloads.getPayload(productId).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(productId, product, transaction, developerPayload));
    }

    /**
     * Writes the order id, raw data and token into the cached product object itself, so later
     * getProductInfo calls return these fields. If the transaction is already recorded for the
     * current user, success is reported without asking the server. Otherwise the result becomes
     * current and the receipt is sent.
     */
    private void purchaseComplete(InAppPurchaseData purchaseData, PurchaseResultInfo info) {
        MRGSLog.function();
        String productId = purchaseData.getProductId();
        Optional<HuaweiBillingProduct> item = getProductInfoInternal(productId);

        if (item.isPresent()) {
            HuaweiBillingProduct productResult = item.get();
            productResult.transactionId = purchaseData.getOrderID();
            productResult.rawPurchaseInfo = info.getInAppPurchaseData();
            productResult.purchaseToken = purchaseData.getPurchaseToken();
            String signature = info.getInAppDataSignature();
            String rawResult = info.getInAppPurchaseData();
            String developerPayload = payloads.getPayload(productId).orElse("");

            logPurchase(rawResult, signature, developerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchaseData.getOrderID());
            transaction.setRawPurchaseResult(rawResult);
            transaction.setSignature(signature);

            Optional<MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(productResult.getSku(), productResult, transaction, developerPayload));

            // Only requestSuccess records transactions, and only for non-consumables, so
            // consumables always go through the server.
            if (transactions.isTransactionSent(transaction.getTransactionIdentifier(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfullDelegate(result);
                return;
            }

            // Must be set before sending, because the consume and owned-purchase checks report
            // this field once the server answers.
            currentPurchaseResult = result;
            sendRequestToServer(purchaseData, info, productResult, developerPayload);
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(productId), false);
        }
    }



    private void logPurchase(String rawResult, String signature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + rawResult);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendRequestToServer(InAppPurchaseData purchaseData, PurchaseResultInfo info, HuaweiBillingProduct productResult, String developerPayload) {
        // While this SKU's receipt is on verification, a second completed purchase of it sends
        // nothing and gets no callback.
        if (!productsOnVerification.contains(purchaseData.getProductId())) {
            MRGSMap mrgsMap = new MRGSMap();
            mrgsMap.addObject("signature", info.getInAppDataSignature());
            mrgsMap.addObject("data", info.getInAppPurchaseData());
            // The receipt is a JSON map of the signature and the raw purchase data.
            String receiptJson = MRGSJson.stringWithMap(mrgsMap);

            long microsPrice = productResult.getProductInfo().getMicrosPrice();
            String currency = productResult.getProductInfo().getCurrency();
            MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);
            // The price is converted from micros to units when both micros and currency are
            // present. For example, 990000 micros gives 0.99. Otherwise the product's price field
            // is used.
            if (microsPrice > 0 && !MRGSStringUtils.isEmpty(currency))
                receipt.setPrice(microsPrice * 1.0e-6, currency);
            else
                receipt.setPrice(productResult.price);

            receipt.setProductDescription(productResult.description)
                    .setProductTitle(productResult.title)
                    .setProductSku(productResult.sku)
                    .setTransactionReceipt(receiptJson)
                    .setTransactionId(purchaseData.getPurchaseToken())
                    .setDeveloperPayload(developerPayload)
                    .setBilling("huawei");

            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId()))
                receipt.setCarrierId(envReadyResult.getCarrierId());

            // For consumables, the user id comes from the stored payload when one can be read, and
            // otherwise from the current user. Other types always use the current user, or an
            // empty id.
            if (productResult.type.equals("cons")) {
                receipt.setUserId(payloads.retrieveUserFromPayload(productResult.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                receipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            receipt.setProductType(productResult.type);
            receipt.setHuaweiPurchaseInfo(productResult.sku, purchaseData.getOrderID(), productResult.type, (int) microsPrice, productResult.getCurrency());
            MRGSLog.vp("billing params2Send = " + receipt.build());
            // The SKU is marked before the receipt is queued, so a repeated result for it is
            // ignored until requestSuccess or requestFail removes it.
            productsOnVerification.add(productResult.getSku());
            MRGSTransferManager.addToSendingBuffer(receipt);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * The platform gives no product on cancel, so the SKU and payload come from the last purchase
     * request. An empty SKU is used when there was none.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();
        BillingProduct billingProduct = null;
        if (currentPurchaseRequest.isPresent()) {
            billingProduct = new BillingProduct(currentPurchaseRequest.get().productIdentifier);
        }
        String sku = billingProduct != null ? billingProduct.getSku() : "";

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().developerPayload : Optional.of("");
        // The request's payload Optional may itself be null, and it is then treated like an empty
        // payload.
        if (developerPayload == null || !developerPayload.isPresent()) {
            developerPayload = Optional.of("");
        }
        callPurchaseCanceledDelegate(new BankPurchaseResult(sku, billingProduct, error, developerPayload.get()));
    }

    /**
     * The error is reported against the last requested SKU, with the platform return code as the
     * error code.
     */
    private void proceedPurchasesError(int huaweiErrorCode, String errorText) {
        MRGSLog.function();

        MRGSLog.error(String.format("proceedPurchasesError: %s", errorText));

        String sku = this.currentPurchaseRequest.isPresent() ? this.currentPurchaseRequest.get().getProductIdentifier() : "";
        Optional<HuaweiBillingProduct> item = getProductInfoInternal(sku);
        requestFail(MRGSBillingError.HuaweiError(huaweiErrorCode, errorText), item.isPresent() ? item.get() : null, false);
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }


    /**
     * Gathers owned purchases across all three price types, one request at a time. Each success
     * triggers the next request, and the listener gets every collected item after the third. The
     * first failure stops the chain with an error, and items collected so far are discarded.
     */
    private static class OwnedPurchasesCollector implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener
    {
        private IapClient client;
        private MRGSSkuDetailsListener listener;
        private final Queue<Integer> types = new LinkedList<>();
        private final List<PurchaseResultInfo> validItems = new ArrayList<>();

        OwnedPurchasesCollector(IapClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            // price types: consumable, non-consumable, subscription
            this.types.add(0);
            this.types.add(1);
            this.types.add(2);
        }

        void collect() {
            // Once the queue is empty, the listener receives the collected items.
            Integer type = types.poll();
            if (type != null) {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            // A null result or list counts as none owned for that type, and collection continues.
            if (result != null && result.getInAppPurchaseDataList() != null) {
                fillResult(result);
            }
            collect();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        private void fillResult(OwnedPurchasesResult result) {
            // Purchase data and signature are paired by index, so the signature list must be at
            // least as long as the data list.
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo purchaseResultInfo = new PurchaseResultInfo();
                purchaseResultInfo.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                purchaseResultInfo.setInAppDataSignature(result.getInAppSignature().get(i));
                this.validItems.add(purchaseResultInfo);
            }
        }

        public static interface MRGSSkuDetailsListener {

            void onSkuDetailsResponse(List<PurchaseResultInfo> validItems);

            void onSkuDetailsError(MRGSError error);
        }
    }


    /**
     * Groups requested SKUs by their type string into platform price types and asks for each
     * non-empty group in turn. SKUs with any other type string are logged and never requested, so
     * they end up in the caller's invalid list.
     */
    private static class SkuDetailsCollector implements OnSuccessListener<ProductInfoResult>, OnFailureListener
    {
        private IapClient client;
        private MRGSSkuDetailsListener listener;
        /**
         * Maps each SKU to its requested type so returned products can be tagged. If a SKU appears
         * twice, the later type wins.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();
        private final ArrayList<HuaweiBillingProduct> validItems;

        SkuDetailsCollector(MRGSBankProductsRequest request, IapClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            this.validItems = new ArrayList<>(request.getItems().size());
            List<String> consumables = new ArrayList<>();
            List<String> nonConsumables = new ArrayList<>();
            List<String> subscriptions = new ArrayList<>();

            for (MRGSPair<String, String> skuPair : request.getItems()) {
                skusWithTypes.put(skuPair.first, skuPair.second);

                // Type strings are matched exactly: "cons", "noncons" and "subs".
                switch (skuPair.second) {
                    case "cons":
                        consumables.add(skuPair.first);
                        break;
                    case "noncons":
                        nonConsumables.add(skuPair.first);
                        break;
                    case "subs":
                        subscriptions.add(skuPair.first);
                        break;
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + skuPair.first);
                        break;
                }
            }

            // Only non-empty groups are queued. When all are empty, the first collect() call
            // returns an empty list at once.
            if (!consumables.isEmpty()) {
                items.add(new MRGSPair<>(0, consumables));
            }
            if (!nonConsumables.isEmpty()) {
                items.add(new MRGSPair<>(1, nonConsumables));
            }
            if (!subscriptions.isEmpty()) {
                items.add(new MRGSPair<>(2, subscriptions));
            }
        }

        void collect() {
            // Each success polls the next group, and an empty queue ends with a single response to
            // the listener.
            MRGSPair<Integer, List<String>> item = items.poll();
            if (item != null) {
                ProductInfoReq productInfoReq = new ProductInfoReq();
                productInfoReq.setPriceType(item.first);
                productInfoReq.setProductIds(item.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(productInfoReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing and collection continues. A null product list inside a
            // non-null result is passed to fillResult as is.
            if (result != null) {
                fillResult(result.getProductInfoList());
            }
            collect();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        private void fillResult(List<ProductInfo> productInfoList) {
            for (ProductInfo productInfo : productInfoList) {
                HuaweiBillingProduct itemResult = HuaweiBillingProduct.fromProductInfo(productInfo);
                // The type comes from the request, not from the service. A product id that was not
                // requested would be tagged with null.
                itemResult.type = skusWithTypes.get(productInfo.getProductId());
                this.validItems.add(itemResult);
            }
        }

        public static interface MRGSSkuDetailsListener {

            void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems);

            void onSkuDetailsError(MRGSError error);
        }
    }
}
