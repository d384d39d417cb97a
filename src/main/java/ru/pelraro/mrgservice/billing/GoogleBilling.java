/*
 * Adapts the Play Billing Library client to the MRGSBilling API. It loads product details,
 * launches purchase and subscription-change flows, restores earlier purchases, and reports
 * outcomes to an optional MRGSBillingDelegate through MRGSThreadUtil.invokeInUiThread. Calls that
 * need the service go through executeServiceRequest, which runs them at once when connected, or
 * otherwise queues them and starts a connection; onBillingSetupFinished then drains that queue. A
 * finished purchase is reported directly when TransactionStorage already holds its transaction for
 * the current user. Otherwise it is sent to the server, whose answer arrives in requestSuccess or
 * requestFail, leading to a consume or acknowledge call and then to the shared
 * currentPurchaseResult being reported. Product details must be loaded first, since buying,
 * changing and restoring all look the sku up in the products cache.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.billing.internal.google.GoogleTransaction;
import ru.pelraro.mrgservice.billing.internal.google.TransactionStorage;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

import static ru.pelraro.mrgservice.utils.MRGSStringUtils.isEmpty;
import static ru.pelraro.mrgservice.utils.MRGSStringUtils.isNotEmpty;

/**
 * Single implementation that is both the billing client's listener (purchase updates and
 * connection state) and the validation listener for server answers, so every asynchronous result
 * funnels back into this one object and its shared fields.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
final class GoogleBilling extends MRGSBilling implements BillingStarter, PurchasesUpdatedListener, BillingClientStateListener, OnLifecycleListener, OnPurchaseValidationListener {
    /**
     * Format string whose only placeholder is filled with the calling activity's package name by
     * openSubscriptionManager.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Built once in the constructor and reused for every query, launch, consume and acknowledge
     * call; connection state for it is tracked separately in connected and connecting.
     */
    private BillingClient billingClient;

    //User delegate
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Records transactions that finished acknowledgement, keyed by order id and user id;
     * purchaseComplete checks it to skip a second server verification for the same transaction.
     */
    private final TransactionStorage transactions = new TransactionStorage();
    /**
     * Product cache keyed by sku, filled by requestProductsInfo and read by every purchase,
     * cancel, failure and restore path; an sku missing here makes a purchase fail with an
     * invalid-sku error.
     */
    private final Map<String, MRGSGoogleBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Requests waiting for the service connection; proceedRequestQueue empties it once setup
     * finishes, whether or not the setup succeeded.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Purchases found by restoreTransaction; each reported success, failure or pending result
     * removes one entry, and the restore is complete when it becomes empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Remembers the latest products request; it is written here but not read anywhere in the
     * methods below.
     */
    private Optional<MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * Latest buy or change request, set before validation so later cancel and error callbacks that
     * receive no purchase list can still name the product and payload.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Single slot holding the result built by purchaseComplete; consume and acknowledge callbacks
     * report whatever it holds when they finish, so a newer purchase overwrites an older one still
     * waiting.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * One worker thread, so billingClient.startConnection calls run one after another and off the
     * caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by sku, so while one purchase of an sku awaits the server, sendRequestToServer skips
     * other purchases of that sku; requestSuccess and requestFail remove the entry, or clear the
     * list when the sku is unknown.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());     // Список покупок, информация о которых уже отправлена на сервер
    /**
     * Developer payload per sku, stored when a flow is launched and read back when a purchase for
     * that sku is reported.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    /**
     * When true, a successful product load triggers restoreTransaction once the delegate has been
     * notified.
     */
    private boolean autoRestoreTransactions;
    /**
     * connected is true only after a setup result with response code OK and is reset on
     * disconnect; connecting prevents a second startConnection while one is in flight.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * Volatile because it is set on the calling thread and cleared from background and UI-thread
     * runnables; it both blocks a second restore and enables the countdown in
     * callTransactionRestoreCompleteIfNeed.
     */
    private volatile boolean restoreTransactionRunning;

    @NonNull
    public static GoogleBilling newInstance() {
        return new GoogleBilling();
    }

    GoogleBilling() {
        MRGSLog.d("MRGSGoogleBilling init");

        // Pending purchases are enabled so the library can report the PENDING state handled by
        // purchasePending; setListener(this) routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient
            .newBuilder(MRGService.getAppContext())
            .enablePendingPurchases()
            .setListener(this)
            .build();
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);

        // Both flags are checked so that repeated calls during a slow setup start only one
        // connection attempt; the attempt ends in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        if (!connected && !connecting) {
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The result is delivered asynchronously to this object's
                    // BillingClientStateListener methods, not returned here.
                    billingClient.startConnection(GoogleBilling.this);
                }
            });
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The queue is drained even when setup fails, so queued requests are not held forever:
        // each one runs and makes its own library call, and a failed call goes through that call's
        // error path.
        connecting = false;
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        proceedRequestQueue();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Both flags are cleared so that the next executeServiceRequest queues its work and
        // reconnects.
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;

        // Reconnects at once only while the app is in the foreground; otherwise onStart reconnects
        // when the app returns.
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    /**
     * The delegate hears about the products first, and only then does the optional automatic
     * restore start, so restore results follow the products response.
     */
    private void callLoadProductsFinishedDelegate(@NonNull final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsResponse(response);
                }
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * Failure counterpart for product loading; it never starts an automatic restore.
     */
    private void callLoadProductsFinishedFailedDelegate(@NonNull final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsError(response);
                }
            }
        });
    }

    /**
     * An empty result, such as before any purchaseComplete has filled currentPurchaseResult,
     * produces no callback and does not advance the restore countdown.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult transaction = result.get();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(transaction);
                }
                // A successful purchase counts as one resolved restore entry while a restore is
                // running.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Failures also count down the restore, so a restore whose purchases all fail still ends with
     * onTransactionsRestoreCompleted.
     */
    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveFailedPurchase(result);
                }
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Unlike the success, failure and pending paths, this one does not call
     * callTransactionRestoreCompleteIfNeed.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    /**
     * A pending purchase is also a resolved restore entry, so restored purchases still awaiting
     * payment do not keep the restore open.
     */
    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceivePendingPurchase(result);
                }
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Uses the restore queue as a counter: one poll per reported outcome. Example:
     * restoreTransaction finds 3 purchases; the first two outcomes leave 2 and then 1 entry, the
     * third empties the queue, the flag clears, and the completion callback fires once.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    /**
     * Takes a snapshot and clears the shared queue first, so runnables queued while these are
     * posted go into the live queue for the next drain rather than being lost or run twice.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> runnableList = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();
        while (!runnableList.isEmpty()) {
            // Each queued request is posted separately through invokeInUiThread, in the order it
            // was queued.
            MRGSThreadUtil.invokeInUiThread(runnableList.poll());
        }
    }

    /**********************************************************************************************************
     *  <p/>
     *  MRGSBilling delegate controller
     *  <p/>
     ***********************************************************************************************************/

    @Override
    public void setDelegate(@NonNull MRGSBillingDelegate delegate) {
        // Only the latest delegate is kept; outcomes reported before any delegate is set are
        // dropped by the isPresent checks.
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return getProductInfoInternal(productId).orElse(null);
    }

    /**
     * A null sku or one that is not cached gives an empty result instead of throwing, so callers
     * can fall back to a bare BillingProduct.
     */
    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        MRGSGoogleBillingProduct item = null;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);
        
        return Optional.empty();
    }

    /**
     * Putting the same sku again replaces the older entry, so reloading products refreshes the
     * cache without creating duplicates.
     */
    private void addProductInfo(@NonNull MRGSGoogleBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    //--------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------
    //
    // User api interactions
    //
    //--------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------

    /**
     * Метод отправляет запрос на сервер Google Billing для получения информации о предметах, которые нужно отобразить в игре.
     *
     * @param productsRequest an instance of {@link MRGSBankProductsRequest}
     */
    @Override
    public void requestProductsInfo(@NonNull final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // The integration check is told about the call even when the request turns out to be
        // empty.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        currentProductsRequest = Optional.of(productsRequest);

        // An empty request fails immediately, without connecting, so no empty sku query reaches
        // the library.
        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        // The collector runs only once the service is available; its callbacks come back on the
        // library's listener thread.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsCollector collector = new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items) {
                        // Loaded products are cached before the delegate is told, so a purchase
                        // started from the delegate callback can already find them.
                        for (MRGSGoogleBillingProduct item : items) {
                            addProductInfo(item);
                        }

                        LinkedList<String> missingSkus = new LinkedList<String>();
                        HashSet<String> loadedSkus = new HashSet<>();

                        for (MRGSGoogleBillingProduct item : items) {
                            loadedSkus.add(item.getSku());
                        }

                        // Example: a request for a, b and c where details return only a and c
                        // gives missingSkus = [b], and the response still counts as a success.
                        for (MRGSPair<String, String> item : productsRequest.getItems()) {
                            if (!loadedSkus.contains(item.first)) {
                                missingSkus.add(item.first);
                            }
                        }

                        final MRGSBankProductsResponse response = BankProductsResponse.newInstance(items, missingSkus);
                        callLoadProductsFinishedDelegate(response);
                    }

                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        // A failed query of either sku type ends the whole load; details already
                        // received from the other type are not cached or reported.
                        final MRGSBankProductsResponse response = BankProductsResponse.newInstance(error);
                        callLoadProductsFinishedFailedDelegate(response);
                    }
                });
                collector.collect();
            }
        });
    }

    /**
     * Метод вызова покупки предмета
     *
     * @param productIdentifier MSID предмета
     */
    @Override
    public void buyItem(@NonNull String productIdentifier) {
        MRGSLog.function();
        // An empty payload rather than null, so a payload is still stored for the sku and later
        // lookups return an empty string.
        buyItem(productIdentifier, "");
    }

    /**
     * Метод вызова покупки предмета
     *
     * @param productIdentifier MSID предмета
     * @param developerPayload  Строка, которая идет параметром в отчет о покупке. Нужна разработчику для своих целей
     */
    @Override
    public void buyItem(@NonNull String productIdentifier, @NonNull String developerPayload) {
        MRGSLog.function();

        // Guards callers that ignore the NonNull annotation; the failure carries no product, so
        // the result has an empty product identifier.
        if (productIdentifier == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        MRGSBankPurchaseRequest bankRequest = new MRGSBankPurchaseRequest(productIdentifier, developerPayload);
        buyItemInternal(bankRequest);
    }

    /**
     * Метод покупки предмета по запросу, корректирующему поведение MyGames Bank External SDK
     *
     * @param bankRequest - запрос покупки
     */
    @Override
    public void buyItem(@NonNull MRGSBankPurchaseRequest bankRequest) {
        // A null request is reported through the failure delegate instead of throwing.
        if (bankRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        // An old subscription identifier turns the purchase into a subscription change; its
        // payload defaults to an empty string.
        if (bankRequest.oldSubscriptionIdentifier.isPresent()) {
            changeItem(bankRequest.productIdentifier, bankRequest.oldSubscriptionIdentifier.get(), bankRequest.developerPayload.orElse(""));
        } else {
            buyItemInternal(bankRequest);
        }
    }

    /**
     * Метод вызова покупки предмета по запросу, корректирующему поведение MyGames Bank External SDK
     *
     * @param request - запрос покупки
     */
    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Stored before any validation, so cancel and error callbacks that receive no purchase
        // list can still name this product and payload.
        currentPurchaseRequest = Optional.of(request);
        final Activity activity = MRGService.getInstance().getCurrentActivity();

        // The product must already be cached by requestProductsInfo, because the launch needs its
        // SkuDetails; an unknown sku fails with a bare product built from the identifier.
        Optional<MRGSGoogleBillingProduct> itemOptional = getProductInfoInternal(request.getProductIdentifier());
        if (!itemOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductIdentifier()), new BillingProduct(request.getProductIdentifier()));
            return;
        }
        final MRGSGoogleBillingProduct item = itemOptional.get();

        // Checks run in a fixed order: sku, then activity, then signed-in user, then payload size;
        // only the first failing check is reported.
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), item);
            return;
        }

        final Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);

        // The limit counts bytes in the platform default charset (UTF-8 on Android), not
        // characters. Example: 128 Cyrillic letters take 256 bytes and are rejected, while 255
        // ASCII letters pass.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }

        // Stored before launching, because the purchase update arrives later and carries only the
        // sku, which is used to find this payload again.
        payloads.putPayload(request.getProductIdentifier(), developerPayload);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread through executeServiceRequest; the purchasing metric is
                // logged before the launch even if the launch then fails.
                BillingMetrics.logPurchasingEvent();
                BillingFlowParams.Builder b = BillingFlowParams.newBuilder().setSkuDetails(item.getSkuDetails());
                String obfuscatedAccountId = request.getObfuscatedAccountId();

                // When the request gives no account id, one is derived from the current user id
                // through MRGS.md5; an empty user id leaves it unset.
                if (isEmpty(obfuscatedAccountId)) {
                    obfuscatedAccountId = isNotEmpty(userId.get()) ? MRGS.md5(userId.get()) : null;
                }
                if (isNotEmpty(obfuscatedAccountId)) {
                    MRGSLog.vp("setObfuscatedAccountId: " + obfuscatedAccountId);
                    b.setObfuscatedAccountId(obfuscatedAccountId);
                }
                // A profile id is passed only together with an account id; a profile id given
                // without one is ignored.
                if (isNotEmpty(obfuscatedAccountId) && isNotEmpty(request.getObfuscatedProfileId())) {
                    MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                    b.setObfuscatedProfileId(request.getObfuscatedProfileId());
                }

                final BillingResult result = billingClient.launchBillingFlow(activity, b.build());

                // OK only means the flow screen opened; the purchase result itself arrives later
                // in onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    final String extraMessage = result.getDebugMessage();
                    final String errorString = isNotEmpty(extraMessage) ? "launchBillingFlow with debugMessage: " + extraMessage : "launchBillingFlow with responseCode: " + result.getResponseCode();
                    final MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), errorString);
                    requestFail(error, item);
                }
            }
        });
    }

    /**
     * Both skus must already be cached; otherwise the change fails without a product and is
     * reported with an empty identifier.
     */
    private void changeItem(String fromSku, String toSKU, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGoogleBillingProduct> fromOptional = getProductInfoInternal(fromSku);
        Optional<MRGSGoogleBillingProduct> toOptional = getProductInfoInternal(toSKU);
        if (fromOptional.isPresent() && toOptional.isPresent()) {
            MRGSGoogleBillingProduct fromProduct = fromOptional.get();
            MRGSGoogleBillingProduct toProduct = toOptional.get();
            // The payload is stored on the cached product object, so it stays on that shared cache
            // entry after this call.
            fromProduct.developerPayload = developerPayload;
            changeItemInternal(fromProduct, toProduct);
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        }
    }

    private void changeItemInternal(@NonNull final MRGSGoogleBillingProduct newPurchase, final @NonNull MRGSGoogleBillingProduct oldPurchase) {
        // The activity is captured now and used later in the nested runnables for the launch.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), newPurchase);
            return;
        }

        // Replaces the current request with one built from the first product argument, so cancel
        // and error callbacks refer to it.
        currentPurchaseRequest = Optional.of(new MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.developerPayload));

        Optional<String> user = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!user.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), newPurchase);
            return;
        }

        // Same limit in bytes of the default charset as in buyItemInternal.
        if ((newPurchase.developerPayload != null) && (newPurchase.developerPayload.getBytes().length > 255)) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // queryPurchases returns its result directly instead of through a callback, so it
                // is handed to invokeInBackground instead of running on the UI thread.
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String extraMessage = result.getBillingResult().getDebugMessage();
                            String errorString = isNotEmpty(extraMessage) ? "queryPurchases with debugMessage: " + extraMessage : "queryPurchases with responseCode: " + result.getBillingResult().getResponseCode();
                            MRGSError error = MRGSBillingError.GoogleBillingError(result.getBillingResult().getResponseCode(), errorString);
                            requestFail(error, oldPurchase);
                            return;
                        }
                        List<Purchase> purchases = result.getPurchasesList();
                        // Finds the owned subscription purchase whose sku list contains the second
                        // product's sku; its purchase token is required to build the replacement.
                        final Optional<Purchase> purchaseOptional = purchases != null
                                ? MRGSCollections.find(purchases, oldPurchase.sku, new MRGSCollections.Predicate<Purchase, String>() {
                                    @Override
                                    public boolean match(Purchase purchase, String skuEtalon) {
                                        return purchase.getSkus().contains(skuEtalon);
                                    }
                                }) : Optional.<Purchase>empty();
                        if (!purchaseOptional.isPresent()) {
                            MRGSError error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription");
                            requestFail(error, oldPurchase);
                            return;
                        }
                        final Purchase purchase = purchaseOptional.get();
                        // The payload is stored under the sku passed in newPurchase, the same key
                        // used when the later purchase update looks it up.
                        payloads.putPayload(newPurchase.getSku(), newPurchase.developerPayload);
                        // Goes through executeServiceRequest a second time so the flow is launched
                        // on the UI thread, or queued again if the connection dropped during the
                        // query.
                        executeServiceRequest(new Runnable() {
                            @Override
                            public void run() {

                                // The old purchase token ties the new flow to the existing
                                // subscription; the replacement mode is passed as the constant 4
                                // from the library's proration modes.
                                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                                        .setReplaceSkusProrationMode(4)
                                        .build();
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(newPurchase.getSkuDetails())
                                        .setSubscriptionUpdateParams(subscriptionUpdateParams)
                                        .build();
                                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    // Clearing connected makes the next executeServiceRequest
                                    // queue its work and reconnect instead of running against a
                                    // dead connection.
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                        connected = false;
                                    }
                                    final String extraMessage = result.getDebugMessage();
                                    final String errorString = isNotEmpty(extraMessage) ? "launchBillingFlow with debugMessage: " + extraMessage : "launchBillingFlow with responseCode: " + result.getResponseCode();
                                    final MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), errorString);
                                    requestFail(error, newPurchase);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     *  Метод вызова экрана ввода промо-кода в маркет на устройстве
     */
    @Override
    public void redeemPromoCode(String promoCode) {
        // Opens the redeem page with the code appended to the URL; with no current activity
        // nothing happens and no callback is made.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + promoCode));
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Either posts the work to the UI thread now or queues it and starts a connection; queued work
     * runs when onBillingSetupFinished drains the queue.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Possible call this method to manage what to do with previous purchases
     * after init MRGSBilling controller. Should call before {@link #requestProductsInfo(MRGSBankProductsRequest)}
     *
     * @param autoRestore - true, if you need to perform
     *                    {@link #restoreTransaction()} call after products are loaded by {@link #requestProductsInfo(MRGSBankProductsRequest)}
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        // Only the stored flag changes here; it takes effect when the next products response is
        // reported.
        MRGSLog.d("autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestoreTransactions = autoRestore;
    }

    /**
     * Метод отправляет запрос на получение списка покупок, совершенных ранее.
     * <p>
     * Если они отсутствуют в БД локального клиента, то будет произведена верификация
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // Returns without a completion callback when no products are cached, because
        // purchaseComplete needs cached details to handle a restored purchase.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        // A second call while a restore is running is ignored; the flag is set before queuing, so
        // calls made before the connection is ready are ignored too.
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Clears leftovers from an earlier restore before filling the queue that
                        // doubles as the completion counter.
                        purchasesToBeRestored.clear();
                        // Both consumable-style in-app purchases and subscriptions are collected;
                        // a failed query for one type is logged and skipped, and the other type is
                        // still used.
                        String[] types = new String[] { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS };
                        for (int i = 0, typesLength = types.length; i < typesLength; i++) {
                            String type = types[i];
                            Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(type);
                            if (queryPurchases.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchasesToBeRestored.addAll(queryPurchases.getPurchasesList());
                            } else {
                                MRGSLog.d("restoreTransaction: " + queryPurchases.getBillingResult().getDebugMessage());
                            }
                        }

                        // With nothing to restore, the completion callback fires at once and the
                        // running flag is cleared so a later restore can start.
                        if (purchasesToBeRestored.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty");
                            restoreTransactionRunning = false;
                            callTransactionRestoreComplete();
                        } else {
                            // Each purchase goes through the same path as a new purchase; their
                            // reported outcomes count the queue down to the completion callback.
                            for (Purchase purchase : purchasesToBeRestored) {
                                proceedPurchase(purchase);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        // Метод вызывается при переходе из фона на передний план
        connectToService();
    }

    @Override
    public void onStop() {
        // Nothing is released on stop; the connection and cached state stay as they are.
        MRGSLog.function();
    }

    //--------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------
    //
    // OnPurchaseValidationListener implementations
    //
    //--------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------

    /**
     * Вызывается при успешной верификации покупки на сервере. Запускает потребление или подтверждение покупки
     */
    @Override
    public void requestSuccess(String answer, String productId, MRGSMap options) {
        // Expects the sent parameters under SENDING_PARAMS in options; the sku comes from
        // productId, or from the product info saved in those parameters when productId is empty.
        MRGSLog.function(true);
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + answer);

        MRGSMap params = (MRGSMap) options.get("SENDING_PARAMS");
        String sku = productId;

        // Если productId не задан, берет sku из информации о покупке в отправленных параметрах
        if (MRGSStringUtils.isEmpty(productId) && params != null) {
            final String purchaseItemInfo = (String) params.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseItemInfo)) {
                // Rebuilds a product from the stored product-info string only to read its sku; the
                // cached product for that sku is then used.
                MRGSBillingProduct localProduct = BillingProduct.createWithPurchaseInfo(purchaseItemInfo);
                sku = localProduct.getSku();
            }
        }

        Optional<MRGSGoogleBillingProduct> googleBillingProduct = getProductInfoInternal(sku);
        if (googleBillingProduct.isPresent()) {
            // Removing the sku lets later purchases of the same sku be sent for verification
            // again.
            productsOnVerification.remove(sku);
            requestSuccess(answer, googleBillingProduct.get());
        } else {
            // An answer for an unknown sku clears the whole verification list, because it cannot
            // tell which entry to remove.
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), new BillingProduct(sku));
        }
    }

    /**
     * Decides the next step from the product type loaded in requestProductsInfo: "cons" products
     * are consumed so they can be bought again, and every other type is acknowledged.
     */
    private void requestSuccess(String answer, MRGSGoogleBillingProduct product) {
        MRGSLog.function(true);

        if (product == null) {
            return;
        }

        boolean isConsumable = product.getType().equals("cons");
        if (isConsumable) {
            consumeBuyedItemAsync(answer, product);
        } else {
            acknowledgeBoughtItemAsync(answer, product);
        }
    }

    /**
     * Вызывается при ошибке верификации покупки
     */
    @Override
    public void requestFail(int errorCode, String errorMessage, String productId, MRGSMap options) {
        // Without a productId, the sku falls back to the current buy request, so the failure can
        // still be attached to a cached product.
        MRGSBillingProduct localProduct = null;
        String sku = productId;
        if (productId == null) {
            if (currentPurchaseRequest.isPresent()) {
                sku = currentPurchaseRequest.get().getProductIdentifier();
            }
        }

        Optional<MRGSGoogleBillingProduct> googleBillingProduct = getProductInfoInternal(sku);
        if (googleBillingProduct.isPresent()) {
            // Same list handling as requestSuccess: the known sku is removed, and an unknown sku
            // clears the whole list.
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }

        requestFail(MRGSBillingError.MRGSBillingError(errorCode, errorMessage), googleBillingProduct.isPresent() ? googleBillingProduct.get() : localProduct);
    }

    /**
     * Common failure sink: logs the error, sends its text to the server log, and builds a result
     * with the product's transaction and its stored payload (empty when none) before notifying the
     * delegate.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // A null product gives an empty identifier and a payload lookup with a null key.
        String productIdentifier = product != null ? product.getSku() : "";
        MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        Optional<String> developerPayload = payloads.getPayload(product != null ? product.getSku() : null);
        MRGSBankPurchaseResult result = new BankPurchaseResult(productIdentifier, product, transaction, error, developerPayload.orElse(""));
        callPurchaseFailedDelegate(result);
    }

    // Определяет доступность сервиса Google billing на устройстве

    @Override
    public boolean isBillingAvailable(Context context) {
        // The context argument is not used; availability is the cached connection state.
        MRGSLog.function();
        return isBillingAvailable();
    }

    private boolean isBillingAvailable() {
        // Needs both the flag set by onBillingSetupFinished and the client's own ready state, so a
        // stale flag after an unnoticed disconnect still reports false.
        boolean ready = connected && billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + ready);
        return ready;
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // The second invokeInUiThread posts the answer as a separate UI-thread task
                    // after the queued runnable has run.
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onAvailable(isBillingAvailable());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // Example: package com.example.app gives the subscriptions page URL ending in
        // package=com.example.app.
        String url = String.format(PLAY_STORE_SUBSCRIPTION_URL, activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MRGSLog.function();

        // Пользователь выполнил покупку в открытом экране
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            BillingMetrics.logFailedEvent();

            String extraMessage = billingResult.getDebugMessage();
            String errorString = isNotEmpty(extraMessage) ? "onPurchasesUpdated with debugMessage: " + extraMessage : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
            proceedPurchasesError(Optional.ofNullable(purchases), billingResult.getResponseCode(), errorString);
        }
    }

    /**
     * With a purchase list, each purchase is reported as cancelled with its own sku and payload;
     * without one, the current buy request supplies the sku and payload.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> purchaseList) {
        MRGSLog.function();
        if (purchaseList.isPresent()) {
            for (Purchase purchase : purchaseList.get()) {
                String sku = getSkuFromPurchase(purchase);
                BankTransaction transaction = BankTransaction.fromPurchase(purchase);
                MRGSBillingProduct billingProduct;
                Optional<MRGSGoogleBillingProduct> internalProductOptional = getProductInfoInternal(sku);
                if (internalProductOptional.isPresent()) {
                    billingProduct = internalProductOptional.get();
                } else {
                    // Skus that are not cached still get a bare product, so the delegate always
                    // receives an identifier.
                    billingProduct = new BillingProduct(sku);
                }
                String developerPayload = payloads.getPayload(sku).orElse("");
                MRGSBankPurchaseResult result = new BankPurchaseResult(billingProduct.getSku(), billingProduct, transaction, developerPayload);
                callPurchaseCanceledDelegate(result);
            }
        } else {
            // Список покупок не передан, берутся данные текущего запроса покупки
            MRGSBillingProduct localProduct = currentPurchaseRequest.isPresent() ? new BillingProduct(currentPurchaseRequest.get().getProductIdentifier()) : null;
            String productIdentifier = localProduct != null ? localProduct.getSku() : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
            // Covers a request whose payload getter returned null or empty, so the result always
            // carries a non-null payload string.
            if (developerPayload == null || !developerPayload.isPresent()) {
                developerPayload = Optional.of("");
            }
            MRGSBankPurchaseResult result = new BankPurchaseResult(productIdentifier, localProduct, error, developerPayload.get());
            callPurchaseCanceledDelegate(result);
        }
    }

    /**
     * Each purchase in the list gets its own failure result; without a list, one failure is
     * reported for the current request's product, or with no product when none is cached.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> purchaseList, int errorCode, String errorString) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorString);
        if (purchaseList.isPresent()) {
            for (Purchase purchase : purchaseList.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(errorCode, errorString);
                Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(getSkuFromPurchase(purchase));
                requestFail(error, product.isPresent() ? product.get() : new BillingProduct(getSkuFromPurchase(purchase)));
            }
        } else {
            Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "");
            requestFail(MRGSBillingError.GoogleBillingError(errorCode, errorString), product.isPresent() ? product.get() : null);
        }
    }

    // При уведомлении Google Billing Library о том что пользователь выполнил покупку в открытом экране
    private void proceedPurchasesAsync(final List<Purchase> purchaseList) {
        MRGSLog.function();

        final LinkedList<Purchase> copy = new LinkedList<Purchase>(purchaseList);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : copy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /**
     * Purchased items go to verification, pending ones to the pending callback, and the
     * unspecified state to a failure; any other state value is ignored.
     */
    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(getSkuFromPurchase(purchase)));
                break;
        }
    }

    /**
     * A purchased item is reported directly if its transaction was already recorded for the
     * current user; otherwise it is sent for server verification, and the answer continues in
     * requestSuccess or requestFail.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();

        // The sku comes from the first sku of the purchase; products that were not cached fail
        // here even though the store reports them as bought.
        Optional<MRGSGoogleBillingProduct> itemOpt = getProductInfoInternal(getSkuFromPurchase(purchase));

        if (itemOpt.isPresent()) {
            MRGSGoogleBillingProduct purchaseProduct = itemOpt.get();
            final String purchaseInfo = purchaseProduct.getSkuDetailsOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String dataSignature = purchase.getSignature();
            String developerPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

            // The raw data is logged and sent to the tracker before the duplicate check, so these
            // two steps run on every delivery of the purchase.
            logPurchase(purchaseInfo, purchaseData, dataSignature, developerPayload);
            sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);

            BankTransaction transaction = BankTransaction.fromPurchase(purchase);
            // These fields are written on the shared cached product; sendRequestToServer reads
            // transactionId from it, so they must be set before that call.
            purchaseProduct.transactionId = transaction.getTransactionIdentifier();
            purchaseProduct.rawPurchaseInfo = transaction.getRawPurchaseResult();
            purchaseProduct.purchaseToken = purchase.getPurchaseToken();
            Optional<MRGSBankPurchaseResult> purchaseResult = Optional.of((MRGSBankPurchaseResult) new BankPurchaseResult(purchaseProduct.getSku(), purchaseProduct, transaction, developerPayload));

            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // Lookup uses the same transaction identifier and user id that
            // acknowledgeBoughtItemAsync records, so a purchase seen again after acknowledgement
            // skips the server.
            if (transactions.isExist(transaction.getTransactionIdentifier(), userId)) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else {
                // Stored only for purchases going to the server, because the consume or
                // acknowledge callback reports this slot after the answer arrives.
                currentPurchaseResult = purchaseResult;
                sendRequestToServer(purchase, purchaseProduct, developerPayload);
            }
        } else {
            // The product is looked up again for the failure and is null here, so the failure
            // carries an empty identifier.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(getSkuFromPurchase(purchase)));
        }
    }

    private void logPurchase(String purchaseInfo, String purchaseData, String dataSignature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String dataSignature) {
        MRGSMyTracker.getInstance().trackPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
    }

    /**
     * Does nothing while the same sku is already awaiting verification, so the list entry works as
     * an in-flight lock per sku.
     */
    private void sendRequestToServer(Purchase purchase, MRGSGoogleBillingProduct purchaseProduct, String developerPayload) {
        if (!productsOnVerification.contains(getSkuFromPurchase(purchase))) {
            // The receipt is a JSON object with the purchase signature and the raw purchase JSON.
            MRGSMap vars = new MRGSMap()
                .addObject("signature", purchase.getSignature())
                .addObject("data", purchase.getOriginalJson())
                ;

            String transactionReceipt = MRGSJson.stringWithMap(vars);

            final String purchaseInfo = purchaseProduct.getSkuDetailsOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String dataSignature = purchase.getSignature();
            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
            request.setGooglePurchaseInfo(purchaseInfo, purchaseData, dataSignature);

            // Переменные Google Billing
            if (purchaseProduct.getSkuDetails().getPriceAmountMicros() > 0 && !isEmpty(purchaseProduct.getSkuDetails().getPriceCurrencyCode())) {
                request.setPrice(purchaseProduct.getSkuDetails().getPriceAmountMicros() * 1e-06, purchaseProduct.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.setPrice(purchaseProduct.price);
            }

            request.setProductDescription(purchaseProduct.description)
                .setProductTitle(purchaseProduct.title)
                .setProductSku(purchaseProduct.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(purchaseProduct.transactionId)
                .setDeveloperPayload(developerPayload)
                .setQuantity(purchase.getQuantity())
                .setBilling("google")
                ;

            // For consumables, a user stored with the payload takes priority over the currently
            // signed-in user; other types always use the current user, or an empty string.
            if (purchaseProduct.type.equals("cons")) {
                //Если в payloads нет userId, то возьмем его из MRGSUsers.getInstance().getCurrentUserIdOptional()
                String userId = payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase)).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                request.setUserId(userId);
            } else {
                String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                request.setUserId(userId);
            }
            // A purchase without an order id is sent with the promo flag set.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                request.setPromoFlag(true);
            }
            // The introductory price follows the same rule as the regular price: micro-units with
            // the regular currency code when both are present, else the product's introductory
            // price as given.
            if (purchaseProduct.hasIntroductoryPrice()) {
                if (purchaseProduct.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !isEmpty(purchaseProduct.getSkuDetails().getPriceCurrencyCode())) {
                    request.addOfferPrice(purchaseProduct.getSkuDetails().getIntroductoryPriceAmountMicros() * 1e-06, purchaseProduct.getSkuDetails().getPriceCurrencyCode());
                } else {
                    request.addOfferPrice(purchaseProduct.getSkuDetails().getIntroductoryPrice());
                }
            }
            request.setProductType(purchaseProduct.type);
            final MRGSMap billingParams = request.build();
            MRGSLog.vp("billing params2Send = " + billingParams);
            // Marked before queuing, so a second update for the same sku that arrives while this
            // request is buffered is skipped.
            productsOnVerification.add(getSkuFromPurchase(purchase));
            // Отправить на сервер вызовом без callback'a
            MRGSTransferManager.addToSendingBuffer(request);
            MRGSLog.d("информация о товаре отправлена");

        }
    }

    /**
     * Pending purchases are not verified or recorded; the delegate is told, and the purchase is
     * handled again when a later update or restore reports it as purchased.
     */
    private void purchasePending(Purchase purchase) {
        BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        Optional<MRGSGoogleBillingProduct> opt = getProductInfoInternal(getSkuFromPurchase(purchase));

        MRGSBillingProduct billingProduct = opt.isPresent() ? opt.get() : new BillingProduct(getSkuFromPurchase(purchase));
        Optional<String> developerPayload = payloads.getPayload(getSkuFromPurchase(purchase));

        MRGSBankPurchaseResult result = new BankPurchaseResult(getSkuFromPurchase(purchase), billingProduct, transaction, developerPayload.orElse(""));

        callPurchasePendingDelegate(result);
    }

    /**
     * Вызов метода потребления (клиентская верификация покупки) асинхронно
     *
     * @param answer ответ от сервера верификации
     * @param item   the item
     */
    private void consumeBuyedItemAsync(@NonNull final String answer, @NonNull final MRGSGoogleBillingProduct item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String extraMessage = purchasesResult.getBillingResult().getDebugMessage();
                    String errorString = isNotEmpty(extraMessage) ? "queryPurchases with debugMessage: " + extraMessage : "queryPurchases with responseCode: " + purchasesResult.getBillingResult().getResponseCode();
                    MRGSError error = MRGSBillingError.GoogleBillingError(purchasesResult.getBillingResult().getResponseCode(), errorString);
                    requestFail(error, item);
                    return;
                }
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                Optional<Purchase> purchaseOptional = purchases != null
                        ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String sku) {
                                // Matches on the first sku of each purchase, the same key used by
                                // getSkuFromPurchase everywhere else.
                                return getSkuFromPurchase(purchase).equals(sku);
                            }
                        })
                        : Optional.<Purchase>empty();
                if (!purchaseOptional.isPresent()) {
                    return;
                }
                ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseOptional.get().getPurchaseToken())
                        .build();

                // The consume result arrives on the library's callback; OK reports the shared
                // currentPurchaseResult, and any other code is reported as a failure for this
                // item.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callPurchaseSuccessfulDelegate(currentPurchaseResult);
                        } else {
                            String extraMessage = billingResult.getDebugMessage();
                            String errorString = isNotEmpty(extraMessage) ? "consumeAsync with debugMessage: " + extraMessage : "consumeAsync with responseCode: " + billingResult.getResponseCode();
                            MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), errorString);
                            requestFail(error, item);
                        }
                    }
                });
            }
        });
    }

    /**
     * Вызов метода подтверждения покупки асинхронно
     *
     * @param answer ответ от сервера верификации
     * @param item   the item
     */
    private void acknowledgeBoughtItemAsync(@NonNull final String answer, @NonNull final MRGSGoogleBillingProduct item) {
        // Subscriptions are queried as SUBS and all other types as INAPP, so the purchase token
        // can be found to acknowledge it.
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(item.type.equals("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String extraMessage = purchasesResult.getBillingResult().getDebugMessage();
                    String errorString = isNotEmpty(extraMessage) ? "queryPurchases with debugMessage: " + extraMessage : "queryPurchases with responseCode: " + purchasesResult.getBillingResult().getResponseCode();
                    MRGSError error = MRGSBillingError.GoogleBillingError(purchasesResult.getBillingResult().getResponseCode(), errorString);
                    requestFail(error, item);
                    return;
                }
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                Optional<Purchase> purchaseOptional = purchases != null
                        ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String sku) {
                                return getSkuFromPurchase(purchase).equals(sku);
                            }
                        })
                        : Optional.<Purchase>empty();
                if (!purchaseOptional.isPresent()) {
                    return;
                }
                Purchase purchase = purchaseOptional.get();
                String orderId = purchase.getOrderId();
                String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                // Records the transaction by order id and current user, the pair purchaseComplete
                // checks before verifying again.
                final GoogleTransaction transaction = new GoogleTransaction(orderId, userId);
                // An already acknowledged purchase is recorded and reported without another
                // acknowledge call; otherwise recording waits for a successful acknowledge
                // response.
                if (purchase.isAcknowledged()) {
                    transactions.write(transaction);
                    callPurchaseSuccessfulDelegate(currentPurchaseResult);
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                transactions.write(transaction);
                                callPurchaseSuccessfulDelegate(currentPurchaseResult);
                            } else {
                                String extraMessage = billingResult.getDebugMessage();
                                String errorString = isNotEmpty(extraMessage) ? "onAcknowledgePurchaseResponse with debugMessage: " + extraMessage : "onAcknowledgePurchaseResponse with responseCode: " + billingResult.getResponseCode();
                                MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), errorString);
                                requestFail(error, item);
                            }
                        }
                    });
                }
            }
        });
    }

    private String getSkuFromPurchase(Purchase purchase) {
        // Only the first sku is used; a purchase with an empty sku list would throw
        // IndexOutOfBoundsException here.
        return purchase.getSkus().get(0);
    }

    @Override
    public String getBillingName() {
        // Identifier "google" for this billing implementation, the same value sent as the billing
        // field in verification requests.
        return "google";
    }

    /*
     * SkuDetails collector. Just group sku+type and call querySkuDetailsAsync
     * */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {
        // Map sku with type. Store sku type for return it to listener in onSkuDetailsResponse
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        // List of queries to send
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        /**
         * Products built from every successful query, in the order the library returned them; they
         * are handed to the listener only after all queries have finished.
         */
        private final ArrayList<MRGSGoogleBillingProduct> validItems;
        private MRGSSkuDetailsListener listener;
        private BillingClient client;

        /**
         * Splits the request by type: "subs" goes to the SUBS query, and every other type, such as
         * "cons", goes to INAPP, giving at most two queued queries and skipping an empty group.
         */
        SkuDetailsCollector(MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            this.validItems = new ArrayList<>(request.getItems().size());
            ArrayList<String> inappSkus = new ArrayList<>();
            ArrayList<String> subsSkus = new ArrayList<>();
            for (MRGSPair<String, String> skuType : request.getItems()) {
                // The original request type is kept per sku so fillResult can restore it; for
                // example a "cons" sku is queried as INAPP but cached with type "cons".
                skusWithTypes.put(skuType.first, skuType.second);
                if ("subs".equals(skuType.second)) {
                    subsSkus.add(skuType.first);
                } else {
                    inappSkus.add(skuType.first);
                }
            }
            if (inappSkus.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.INAPP, inappSkus));
            }
            if (subsSkus.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.SUBS, subsSkus));
            }
        }

        /**
         * Sends one query at a time; each OK response calls collect again, so the queries run one
         * after another and the listener is called once, when the queue is empty.
         */
        void collect() {
            MRGSPair<String, List<String>> pair = items.poll();
            if (pair != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(pair.second).setType(pair.first);
                client.querySkuDetailsAsync(params.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // Any non-OK code stops the chain, skips the remaining query, and reports error code 1
            // with the library code only in the message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(skuDetailsList);
                collect();
            } else {
                String error = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(error);
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, error));
            }
        }

        /**
         * A returned sku that was not in the request gets a null type from the map.
         */
        private void fillResult(List<SkuDetails> skuDetailsList) {
            for (SkuDetails skuDetails : skuDetailsList) {
                MRGSGoogleBillingProduct product = MRGSGoogleBillingProduct.fromGoogleDetails(skuDetails);
                product.type = skusWithTypes.get(skuDetails.getSku());
                validItems.add(product);
            }
        }

        /**
         * Exactly one of the two methods is called per collect run: the items after all queries
         * succeed, or the error from the first failed query.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> validItems);

            void onSkuDetailsError(MRGSError error);
        }
    }
}
