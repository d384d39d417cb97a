/*
 * Connects the Amazon in-app purchasing SDK to the MRGS billing interface, and verifies every
 * purchase on the MRGS server before the delegate hears of success. Product lookups go through
 * getProductData into a five-minute cache keyed by sku. Purchases go from buyItem through
 * PurchasingService.purchase and onPurchaseResponse to sendRequestToServer, and the server's
 * verdict returns through requestSuccess or requestFail. Restores call getPurchaseUpdates, then
 * getProductData under restoreRequestId, then send each matched receipt for verification; the run
 * completes when purchasesToBeRestored empties. A receipt-to-user mapping in shared preferences
 * lets restored receipts be sent with the user who bought them, and delegate callbacks are posted
 * to the UI thread.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Its constructor is private, so instances come only from newInstance. The SDK reports to this
 * object through the PurchasingListener methods, and the MRGS server reports through the
 * OnPurchaseValidationListener methods requestSuccess and requestFail.
 */
final class AmazonBilling extends MRGSBilling
        implements PurchasingListener, OnPurchaseValidationListener {
    private static final String TAG = AmazonBilling.class.getSimpleName();
    /**
     * Prefix for pay-log entries and for the warning in onUserDataResponse.
     */
    private static final String PAYLOG_TAG = "AmazonBilling ";
    /**
     * Preferences file that maps a receipt id to the MRGS user id current at purchase time. It is
     * written in purchaseComplete, read during restore, and its entry is removed once the server
     * gives a verdict.
     */
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";
    private static final String MANAGE_SUBSCRIPTION_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";
    /**
     * Age limit of the product cache, 300000 ms. A request made later than this after the last
     * successful load refetches every requested sku.
     */
    private static final long CACHE_EXPIRED_TIME = TimeUnit.MINUTES.toMillis(5);

    /**
     * Stays empty until setDelegate gets a non-null value; every callback is silently skipped
     * while it is empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Updated only after a successful product response. The initial 0 makes the first request
     * always go to the SDK.
     */
    private long mLastRequestTime = 0;
    /**
     * Product cache keyed by sku. Entries are only added or replaced, never removed.
     */
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Receipts of the current restore run, keyed by receipt id. The run counts as finished when
     * this map is empty.
     */
    private final Map<String, RestoreInfo> purchasesToBeRestored = new ConcurrentHashMap<>();
    /**
     * Links each purchase RequestId to its product so purchaseFailed can report which item failed.
     * The entry is removed after the response is handled.
     */
    private Map<RequestId, MRGSBillingProduct> purchaseRequests = new ConcurrentHashMap<>();
    /**
     * Id of the product-data request issued by a restore run, which onProductDataResponse uses to
     * route the answer; it is null when no such request is pending.
     */
    private RequestId restoreRequestId;
    /**
     * Result of the latest purchase that is waiting for server verification. requestSuccess
     * delivers it to the delegate.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Guards against overlapping restore runs. It is read and written from SDK callbacks,
     * background work and the UI thread, hence volatile.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Receipt ids already sent to the server and not yet answered. sendRequestToServer skips any
     * receipt in this list, so the same receipt is not sent twice.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records verified non-consumable transactions per user, so purchaseComplete can report a
     * repeat response as success without a server round trip.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Developer payloads keyed by sku, because SDK responses carry only the receipt sku.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * When true, each successful product load, including one served from the cache, starts
     * restoreTransaction.
     */
    private boolean autoRestoreTransactions;

    /**
     * Registering here means every later SDK call on PurchasingService answers through this
     * instance's listener methods.
     */
    private AmazonBilling(Context context) {
        PurchasingService.registerListener(context, this);
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    /**
     * Pairs a receipt from a purchase-updates response with that response's user data. The sku is
     * copied so onRestoreResponse can match receipts against products.
     */
    private static class RestoreInfo {
        final String sku;
        final Receipt receipt;
        final UserData userData;

        RestoreInfo(Receipt receipt, UserData userData) {
            this.sku = receipt.getSku();
            this.receipt = receipt;
            this.userData = userData;
        }
    }

    public static AmazonBilling newInstance() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * Checks only whether the SDK class can be loaded; the context argument is not used.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback availableCallback) {
        if (availableCallback != null) {
            availableCallback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MANAGE_SUBSCRIPTION_URL));
        activity.startActivity(intent);
    }

    @Override
    public void redeemPromoCode(String promo) {
        // nothing
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        if (sku != null && sku.length() != 0 && products.containsKey(sku)) {
            return products.get(sku);
        }
        return null;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // A null or empty request fails with code 3, delivered on the UI thread like every other
        // product response.
        if (productsRequest == null || productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3,
                    "productsRequest with empty products")));
            return;
        }
        Set<String> skus = new HashSet<>();
        // Only the first element of each pair, the sku, is used; duplicate skus collapse in the
        // set.
        for(MRGSPair<String, String> pair : productsRequest.getItems()) {
            skus.add(pair.first);
        }
        requestProductsInfoInternal(skus);
    }

    /**
     * The cache decides between a full refetch, a refetch of the same sku set when any sku is
     * missing, and an answer served from the cache. For example, after a successful load of {a,b}
     * at time T, a request for {a} at T+2min is served from the cache, while the same request at
     * T+6min goes to the SDK.
     */
    private void requestProductsInfoInternal(Set<String> skus) {
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        if (products.isEmpty() || System.currentTimeMillis() > mLastRequestTime + CACHE_EXPIRED_TIME) {
            //request all
            PurchasingService.getProductData(skus);
        } else {
            //request missed products
            boolean hasMissed = false;
            for (String sku : skus) {
                if (!products.containsKey(sku)) {
                    hasMissed = true;
                    break;
                }
            }

            if (hasMissed) {
                PurchasingService.getProductData(skus);
            } else {
                // A cache hit reports every cached product, not only the requested skus, and never
                // reports any unavailable skus.
                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(new ArrayList<MRGSBillingProduct>(products.values()),
                        Collections.<String>emptyList()));
            }
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        if (response.getRequestId().equals(restoreRequestId)) {
            onRestoreResponse(response);
        } else {
            onResponseForProductsInfo(response);
        }
    }

    private void onResponseForProductsInfo(final ProductDataResponse response) {
        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
                final Map<String, Product> productMap = response.getProductData();
                // This local list shadows the products field; addProductInfo is what updates the
                // shared cache.
                List<MRGSBillingProduct> products = new ArrayList<>(productMap.size());
                for (Product product : productMap.values()) {
                    BillingProduct billingProduct = productToPurchaseItem(product);
                    products.add(billingProduct);
                    addProductInfo(billingProduct);
                }
                // A null set of unavailable skus is replaced by an empty set, so the delegate
                // never receives null.
                final Set<String> unavailableSkus = response.getUnavailableSkus() != null ? response.getUnavailableSkus() : new HashSet<String>();
                // Set only on success, so after a failed load the cache age is unchanged.
                mLastRequestTime = System.currentTimeMillis();
                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(products, unavailableSkus));
                break;
            default:
                // Every status other than SUCCESSFUL lands here, and the error text carries the
                // status ordinal.
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3,
                        "Amazon just return failed status: " + response.getRequestStatus().ordinal())));
                break;
        }
    }

    private void addProductInfo(MRGSBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A later response for the same sku replaces the earlier entry.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // The delegate runs first, then the optional auto-restore, both on the UI thread.
        // restoreTransaction ignores the call while a run is already active.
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

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // The failure path never triggers auto-restore.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsError(response);
                }
            }
        });
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null sku fails with code 3 and no product attached.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        buyItemInternal(purchaseRequest);
    }

    /**
     * Checks run in order: cached product, current activity, logged-in user, payload size. Each
     * failure is reported through requestFail and returns before the SDK is called. The product
     * lookup comes first, so every later failure can carry the item.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        Activity currentActivity = MRGService.getInstance().getCurrentActivity();

        MRGSBillingProduct item = getProductInfo(purchaseRequest.getProductIdentifier());
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.getProductIdentifier()),
                    new BillingProduct(purchaseRequest.getProductIdentifier()));
            return;
        }
        if (currentActivity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"
            ), item);
            return;
        }
        Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }
        String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, which is UTF-8 on Android, not
        // characters. For example, 200 Cyrillic letters encode to 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                     "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            ), item);
            return;
        }

        // Stored before the purchase starts, because the response identifies the purchase only by
        // the receipt sku.
        payloads.putPayload(purchaseRequest.getProductIdentifier(), developerPayload);
        BillingMetrics.logPurchasingEvent();

        RequestId purchaseRequestId = PurchasingService.purchase(item.getSku());
        // The returned RequestId is the only link between a failed response and the product
        // bought.
        purchaseRequests.put(purchaseRequestId, item);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            purchaseComplete(response);
        } else {
            purchaseFailed(response);
        }
        // Removed only after handling, because purchaseFailed still reads the entry.
        purchaseRequests.remove(response.getRequestId());
    }

    /**
     * The receipt's user is saved first so a later restore can attribute the receipt. If the
     * transaction is already recorded as sent for the current user, success is delivered at once.
     * Otherwise the result is parked in currentPurchaseResult and the receipt is sent to the
     * server, which later answers through requestSuccess or requestFail.
     */
    private void purchaseComplete(PurchaseResponse response) {
        MRGSLog.function();
        saveReceiptUserInfo(response.getReceipt());
        String sku = response.getReceipt().getSku();
        BillingProduct item = (BillingProduct) getProductInfo(sku);
        if (item != null) {
            String developerPayload = payloads.getPayload(sku).orElse("");
            MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(response);
            item.transactionId = transaction.getTransactionIdentifier();
            item.rawPurchaseInfo = transaction.getRawPurchaseResult();
            BankPurchaseResult result = new BankPurchaseResult(
                    sku,
                    item,
                    transaction,
                    developerPayload
            );

            // Only requestSuccess records transactions, and only for products whose type is not
            // "cons".
            if (transactions.isTransactionSent(
                    transaction.getTransactionIdentifier(),
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
            ) {
                callPurchaseSuccessfulDelegate(Optional.of(result));
            } else {
                currentPurchaseResult = Optional.of(result);
                sendRequestToServer(item, response.getReceipt(), response.getUserData(),
                        MRGSUsers.getInstance().getCurrentUserId(), developerPayload);
            }
        } else {
            // Reached when the purchased sku is not in the product cache.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: " + sku), null);
        }
    }

    private void purchaseFailed(PurchaseResponse response) {
        // May be null when the request id is not in the map; requestFail then reports an empty
        // product identifier.
        MRGSBillingProduct item = purchaseRequests.get(response.getRequestId());
        MRGSError error;
        switch (response.getRequestStatus()) {
            // ALREADY_PURCHASED gets error code 1, while every other status, including any not
            // listed, gets code 3.
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                break;
        }

        requestFail(error,  item);
    }

    private void requestFail(MRGSError error, MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);

        // A failure without a product, such as a null sku, still yields a result, with an empty
        // identifier.
        final String productIdentifier = item != null ? item.getSku() : "";

        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);

        final String developerPayload = payloads.getPayload(item != null ? item.getSku() : null).orElse("");

        BankPurchaseResult result = new BankPurchaseResult(productIdentifier,
                item,
                transaction,
                error,
                developerPayload);

        callPurchaseFailedDelegate(result);
    }

    private void callPurchaseSuccessfulDelegate(final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optionalReceipt) {
        // An empty result delivers nothing and skips the restore-completion check.
        if (!optionalReceipt.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult mpResult = optionalReceipt.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(mpResult);
                }
                // Each delivered purchase may be the last receipt of a restore run, so completion
                // is checked after the delegate call.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveFailedPurchase(result);
                }
                // Failures also count toward finishing a restore run.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Fires only when a run is active and no receipts remain. The flag is cleared before the
     * callback is posted, so the completion fires once per run.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestoreTransactions = autoRestore;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Does nothing until products have been loaded; with autoRestoreTransactions, the first
        // successful load starts the run instead.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;
        // The map is cleared before the request, so receipts from an earlier run cannot hold back
        // completion.
        purchasesToBeRestored.clear();
        // Passing true asks the SDK for the full purchase history, not only the updates since the
        // last call.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Receipts are keyed by receipt id, so a repeated receipt replaces the earlier entry.
            for (Receipt receipt : response.getReceipts()) {
                purchasesToBeRestored.put(receipt.getReceiptId(), new RestoreInfo(receipt, response.getUserData()));
            }
        } else {
            MRGSLog.d("restoreTransaction failed: status" + response.getRequestStatus().ordinal());
        }

        // After a failed status, or a successful one without receipts, the map is empty, so the
        // run ends here and the delegate is told at once.
        if (purchasesToBeRestored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreRequestId = null;
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        } else {
            final Set<String> skus = new HashSet<>();
            for (RestoreInfo info : purchasesToBeRestored.values()) {
                skus.add(info.sku);
            }
            // The id is kept so onProductDataResponse routes this answer to onRestoreResponse.
            restoreRequestId = PurchasingService.getProductData(skus);
        }
    }

    private void onRestoreResponse(final ProductDataResponse response) {
        // Cleared first, so any later product response is treated as a normal load.
        restoreRequestId = null;

        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // Matching runs on a background thread. Each product is compared with every pending
            // receipt of the same sku, and the receipt is sent together with the user id stored
            // for it.
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                	for(Product product : response.getProductData().values()) {
	                    BillingProduct productInfo = productToPurchaseItem(product);
	                    // Iterates a copy, because entries are removed inside the loop.
	                    for (RestoreInfo info : new ArrayList<>(purchasesToBeRestored.values())) {
	                        if (productInfo.sku.equals(info.sku)) {
	                            String userId = getReceiptUserInfo(info.receipt);
	                            // An empty value means no user was stored for this receipt, so it
	                            // cannot be attributed and is dropped from the run.
	                            if (userId.length() > 0) {
	                                final String developerPayload = payloads.getPayload(productInfo.sku).orElse("");
	                                sendRequestToServer(productInfo, info.receipt, info.userData, userId, developerPayload);
	                            } else {
	                                MRGSLog.d(TAG + "no user was found for this receipt");
	                                purchasesToBeRestored.remove(info.receipt.getReceiptId());
	                            }
	                        }
	                    }
                	}
                }
            });
        } else {
            MRGSLog.d(TAG + "restoreTransaction failed: status" + response.getRequestStatus().ordinal());
            // Clears pending receipts and the flag so that a later restoreTransaction call can
            // start a new run.
            purchasesToBeRestored.clear();
            restoreTransactionRunning = false;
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
     * Builds one request map with GET, POST and SENDING_PARAMS sections and hands it to the
     * transfer manager. A receipt already under verification is skipped. In sandbox mode no
     * request is sent: requestSuccess runs at once with the same map, so fulfillment and the
     * delegate callback happen locally.
     */
    private void sendRequestToServer(BillingProduct item,
                                     Receipt receipt,
                                     UserData userData,
                                     String userId,
                                     String developerPayload) {
        if (!productsOnVerification.contains(receipt.getReceiptId())) {
            // verify purchase on a server
            MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
            MRGSMap product = new MRGSMap();
            product.put("localizedDescription", item.description);
            product.put("localizedTitle", item.title);
            product.put("price", item.price);
            product.put("productIdentifier", item.sku);

            MRGSMap request = new MRGSMap();

            MRGSMap get = new MRGSMap();
            get.put("action", "BankCheckReceipt");
            get.put("sq", item.sku);
            request.put("GET", get);

            MRGSMap post = new MRGSMap();
            // transactionIdentifier carries the sku, while transactionId carries the receipt id
            // that requestSuccess and requestFail read back from POST.
            post.put("transactionIdentifier", item.sku);
            post.put("transactionId", receipt.getReceiptId());
            post.put("transactionUser", userData.getUserId());
            post.put("product", product);
            post.put("platform", "Android");
            post.put("billing", "amazon");
            post.put("userId", userId);
            post.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
            post.put("developerPayload", developerPayload);
            request.put("POST", post);

            MRGSMap transferParameters = new MRGSMap();
            transferParameters.put("SEND_NOW", true);
            transferParameters.put("SECURE", true);
            request.put("SENDING_PARAMS", transferParameters);

            MRGSLog.vp("billing params2Send = " + request);
            // Added before dispatch, because in sandbox mode requestSuccess runs synchronously and
            // removes it again.
            productsOnVerification.add(receipt.getReceiptId());

            if (PurchasingService.IS_SANDBOX_MODE) {
                requestSuccess("[SANDBOX_MODE] Everything is OK", item.sku, request);
            } else {
                MRGSTransferManager.addToSendingBuffer(request);
            }
        }
    }

    @Override
    public void requestFail(int errorCode, String mrgsErrorText, String itemName, MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemName);
        String receiptId = null;
        if (params != null) {
            final Object transactionId = params.getFromPath("POST", "transactionId");
            if (transactionId != null) {
                receiptId = transactionId.toString();
            }
        }

        if (mrgsErrorText.startsWith("[SrvAns]") && receiptId != null) {
            removeReceiptUserInfo(receiptId);
            purchasesToBeRestored.remove(receiptId);
            productsOnVerification.remove(receiptId);
        } else {
            productsOnVerification.clear();
        }
        MRGSPayLog.instance().sendToServer(mrgsErrorText);
        BillingProduct item = (BillingProduct) getProductInfo(itemName);
        if (item != null) {
            // The failed result carries the receipt id as its transaction id.
            item.transactionId = receiptId;
        }

        requestFail(MRGSBillingError.MRGSBillingError(errorCode, mrgsErrorText), item);
    }

    @Override
    public void requestSuccess(String responseText, String itemName, MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemName);
        MRGSPayLog.instance().clear();

        String receiptId = null;
        final Object transactionId = params.getFromPath("POST", "transactionId");
        if (transactionId != null) {
            receiptId = transactionId.toString();
        }

        if (receiptId != null) {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(receiptId);
            purchasesToBeRestored.remove(receiptId);
            productsOnVerification.remove(receiptId);

            final BillingProduct item = (BillingProduct) getProductInfo(itemName);
            // Only "cons" products are excluded; "noncons", "subs" and "Unknown" are all recorded.
            if (item != null && !item.getType().equals("cons")) {
                transactions.saveTransaction(item.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            callPurchaseSuccessfulDelegate(currentPurchaseResult);
        } else {
            // Without a receipt id nothing can be fulfilled, so all in-flight receipts become
            // resendable and failure is reported with code 3.
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"),
                    getProductInfo(itemName));
        }
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    private BillingProduct productToPurchaseItem(Product product) {
        BillingProduct item = new BillingProduct();
        item.sku = product.getSku();
        item.price = product.getPrice();
        item.title = product.getTitle();
        item.type = purchaseItemType(product.getProductType());
        item.description = product.getDescription();
        return item;
    }

    /**
     * These strings are the type values stored on products; requestSuccess compares against
     * "cons".
     */
    private String purchaseItemType(ProductType productType) {
        switch (productType) {
            case CONSUMABLE:
                return "cons";
            case ENTITLED:
                return "noncons";
            case SUBSCRIPTION:
                return "subs";
            default:
                return "Unknown";
        }
    }

    /**
     * Stores the current user id under the receipt id; apply writes to disk asynchronously.
     */
    private static void saveReceiptUserInfo(Receipt receipt) {
        SharedPreferences.Editor editor =
                MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES).edit();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private static void removeReceiptUserInfo(String receiptId) {
        SharedPreferences.Editor editor =
        		MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES).edit();
        editor.remove(receiptId);
        editor.apply();

    }

    /**
     * Returns an empty string when no user was stored for the receipt.
     */
    private static String getReceiptUserInfo(Receipt receipt) {
        return getContext().getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE).
                getString(receipt.getReceiptId(), "");
    }
}
