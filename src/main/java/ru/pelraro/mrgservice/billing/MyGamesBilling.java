/*
 * Runs purchases against a BillingClient that it builds and connects in the constructor,
 * registering itself as the client's purchase listener. requestProductsInfo loads product details
 * through ProductsCollector, caches each item by SKU and keeps the store title for later
 * purchases. buyItem looks up the cached item, checks the activity, the user and the payload size,
 * stores the payload by SKU, fetches a device id asynchronously and then starts the client
 * purchase. Results come back through onPurchasesUpdated and are sorted by response code and
 * purchase state into success, pending, cancel or failure. Each delegate method is posted to the
 * UI thread. Restore, promo codes and the subscription manager only log a message.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.billing.internal.mygames.BillingClient;
import ru.pelraro.mrgservice.billing.internal.mygames.OnProductResponseListener;
import ru.pelraro.mrgservice.billing.internal.mygames.OnPurchasesUpdatedListener;
import ru.pelraro.mrgservice.billing.internal.mygames.OperationResult;
import ru.pelraro.mrgservice.billing.internal.mygames.Product;
import ru.pelraro.mrgservice.billing.internal.mygames.ProductsParams;
import ru.pelraro.mrgservice.billing.internal.mygames.Purchase;
import ru.pelraro.mrgservice.billing.internal.mygames.PurchaseParams;
import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {

    private final BillingClient client;

    /**
     * May be null or set late: each callback reads it on the UI thread when it runs, so results
     * that arrive while it is null are dropped.
     */
    private MRGSBillingDelegate delegate;
    /**
     * The last request passed to buyItemInternal, set before any validation. Cancel and error
     * results carry no SKU, so they take it from here; with two overlapping purchases they report
     * the later one.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * SKU to product cache, written only by requestProductsInfo and replaced on a duplicate SKU.
     * It is also read from the background thread in proceedPurchasesAsync.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Developer payloads keyed by SKU. They are written when a purchase starts and read back when
     * its result, pending state or failure arrives.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Title from the last successful product response, written by ProductsCollector. It stays null
     * until one arrives and is sent as the store title with each purchase.
     */
    private String currentWebTitle;

    MyGamesBilling() {
        // The cast requires the running service to be MRGServiceImpl; any other implementation
        // throws ClassCastException here.
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final Context context = MRGService.getAppContext();
        final MRGSHost host = service.getHost();
        final RestClient restClient = TransferManager.getClient();

        client = BillingClient.newBuilder(context)
                .setRestClient(restClient)
                .setHost(host)
                .setListener(this)
                .build();

        // Connection starts only after the listener is set, so no purchase update can be missed
        // during construction.
        client.startConnection();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so null is answered
        // here instead.
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // Empty or null requests fail on the failure delegate without contacting the client.
        if (productsRequest == null || productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3,
                    "productsRequest with empty products")));
        } else {
            new ProductsCollector(client, productsRequest).collect(new Collector.ResultCallback<List<MyGamesPurchaseItem>>() {
                @Override
                public void onSuccess(List<MyGamesPurchaseItem> result) {
                    // Items are cached before the delegate hears of them, so a delegate that calls
                    // buyItem right away finds its SKU.
                    for (final MyGamesPurchaseItem item : result) {
                        addProductInfo(item);
                    }

                    // A requested SKU counts as invalid when the server did not return it. For a
                    // request of A, B and C answered with A and C, invalidSku is [B].
                    final LinkedList<String> invalidSku = new LinkedList<String>();
                    final Set<String> retrievedSku = new HashSet<String>();

                    for (MyGamesPurchaseItem item : result) {
                        retrievedSku.add(item.getSku());
                    }

                    for (final MRGSPair<String, String> pair : productsRequest.getItems()) {
                        if (!retrievedSku.contains(pair.first)) {
                            invalidSku.add(pair.first);
                        }
                    }

                    final BankProductsResponse response = BankProductsResponse.newInstance(result, invalidSku);

                    callLoadProductsFinishedDelegate(response);
                }

                @Override
                public void onFailed(MRGSError error) {
                    final BankProductsResponse response = BankProductsResponse.newInstance(error);
                    callLoadProductsFinishedFailedDelegate(response);
                }
            });
        }
    }

    private void addProductInfo(MyGamesPurchaseItem info) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + info.getSku() + "; item: " + info);
        products.put(info.getSku(), info);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Both product delegates are posted to the UI thread, whichever thread the collector answers
     * on.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveProductsResponse(response);
                }
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveProductsError(response);
                }
            }
        });
    }

    @Override
    public void buyItem(String item) {
        MRGSLog.function();
        buyItem(item, "");
    }

    @Override
    public void buyItem(String item, String developerPayload) {
        MRGSLog.function();
        // A null SKU fails with no product, so the failure result has an empty product id.
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "Sku can not be null"),
                    null);
        } else {
            final MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(item, developerPayload);
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null"),
                    null);
        } else {
            buyItemInternal(purchaseRequest);
        }
    }

    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Stored before the checks below, so even a request rejected here becomes the one that
        // later cancel or error results refer to.
        this.currentPurchaseRequest = Optional.of(request);

        // The cast holds because products only ever receives MyGamesPurchaseItem values. A SKU
        // that was never loaded through requestProductsInfo comes back null.
        final MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(request.productIdentifier);

        if (purchaseItem == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                        "Invalid SKU: " + request.productIdentifier),
                    new BillingProduct(request.productIdentifier));
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1,
                            "[MRGS] BuyItem: activity is null"),
                    purchaseItem
            );
            return;
        }

        // A purchase needs a current user id, and that id is captured here for the asynchronous
        // callback below.
        final Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();

        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), purchaseItem);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);

        // The limit counts bytes in the platform default charset, not characters. For example, 200
        // two-byte characters encode to 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1,
                            "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    purchaseItem
            );
            return;
        }

        // Stored before the asynchronous step, so the result handlers can find the payload by SKU
        // whichever way the purchase ends.
        payloads.putPayload(request.getProductIdentifier(), developerPayload);

        BillingMetrics.logPurchasingEvent();

        // Purchase parameters are built inside the callback because the device id is known only
        // there. The activity and user id were captured earlier and are used even if they have
        // changed since.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String value) {
                final PurchaseParams purchaseParams = PurchaseParams.newBuilder()
                        .setProduct(purchaseItem.getProduct())
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .setUserId(userId.get())
                        .setDeveloperPayload(developerPayload)
                        .setMyGameAuthToken(ru.pelraro.mrgservice.billing.internal.mygames.BillingUtils.retrieveMyGamesAuthToken())
                        .setDeviceId(value)
                        .setCountry(MRGSDevice.getInstance().getCountry())
                        .setLanguage(MRGSDevice.getInstance().getLanguage())
                        .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                        .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                        .setStoreTitle(currentWebTitle)
                        .build();

                client.purchase(activity, purchaseParams);
            }
        });
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        // The callback always reports true without checking the context.
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    /**
     * Builds a failure result from the error and the optional product. With no product the id is
     * empty and the payload is looked up with a null SKU. The error is logged and sent to the
     * server before the delegate is called.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);

        final String productId = product != null ? product.getSku() : "";
        final String sku = product != null ? product.getSku() : null;
        final Optional<String> developerPayload = payloads.getPayload(sku);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        callPurchaseFailedDelegate(new BankPurchaseResult(
                productId,
                product,
                error,
                developerPayload.orElse("")
        ));
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveFailedPurchase(result);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(OperationResult billingResult, List<Purchase> purchases) {
        MRGSLog.function();
        // Code 0 counts as success only with a non-null list. Code 0 with null purchases falls
        // through to the failure branch, and code 1 is treated as a user cancel.
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (billingResult.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            // The server message is preferred when it is non-empty; otherwise only the numeric
            // code is reported.
            final String message = MRGSStringUtils.isNotEmpty(billingResult.getResponseMessage())
                    ? "onPurchasesUpdated with debugMessage: " + billingResult.getResponseMessage()
                    : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();

            proceedPurchasesError(billingResult.getResponseCode(), message);
        }
    }

    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        // The list is copied before the background task iterates it, so later changes by the
        // caller don't reach the loop.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (final Purchase purchase: purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        final int purchaseState = purchase.getPurchaseState();
        // 0 - unspecified, 1 - purchased, 2 - pending; other states are ignored
        switch (purchaseState) {
            case 1: {
                purchaseComplete(purchase);
                break;
            }
            case 2: {
                purchasePending(purchase);
                break;
            }
            // An unspecified state reports a failure, which carries a null product when the SKU is
            // not cached.
            case 0: {
                requestFail(MRGSBillingError.MRGSBillingError(0,
                        "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(purchase.getSku()));
            }
        }
    }

    private void purchasePending(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        // A SKU that is not cached still gets a bare BillingProduct, so a pending purchase is
        // reported even without loaded product info.
        final MRGSBillingProduct productInfo = getProductInfo(purchase.getSku()) != null
                        ? getProductInfo(purchase.getSku())
                        : new BillingProduct(purchase.getSku());

        final String developerPayload = payloads.getPayload(purchase.getSku()).orElse("");

        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(
                purchase.getSku(),
                productInfo,
                transaction,
                developerPayload
        );

        callPurchasePendingDelegate(result);
    }

    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceivePendingPurchase(result);
                }
            }
        });
    }

    /**
     * A purchase counts as complete only for a cached SKU. The order id and raw JSON are written
     * onto the cached item itself, so later getProductInfo calls return them.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();
        final MyGamesPurchaseItem productInfo = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());
        if (productInfo != null) {
            final String productInfoJson = productInfo.getProduct().getOriginalJson();
            final String purchaseJson = purchase.getOriginalJson();
            final String developerPayload = payloads.getPayload(purchase.getSku()).orElse("");

            logPurchase(productInfoJson, purchaseJson, developerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getOriginalJson());
            productInfo.transactionId = transaction.getTransactionIdentifier();
            productInfo.rawPurchaseInfo = transaction.getRawPurchaseResult();

            final Optional<BankPurchaseResult> result = Optional.of(new BankPurchaseResult(
                    productInfo.getSku(),
                    productInfo,
                    transaction,
                    developerPayload
            ));

            callPurchaseSuccessfulDelegate(result);
        } else {
            // Here the lookup is already known to be null, so the failure carries no product and
            // an empty product id.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null"),
                    getProductInfo(purchase.getSku()));
        }
    }

    private void logPurchase(String productInfoJson, String purchaseJson, String developerPayload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfoJson);
        MRGSLog.d("purchaseData = " + purchaseJson);
        MRGSLog.d("payload = " + developerPayload);
    }

    private void callPurchaseSuccessfulDelegate(final Optional<BankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveSuccessfulPurchase(purchaseResult);
                }
            }
        });
    }

    /**
     * Cancel results carry no SKU, so the product and payload come from the last purchase request
     * rather than from the payload store. Without a request the id is empty.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();

        final String productId = currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().productIdentifier
                : "";
        final MRGSBillingProduct product = getProductInfo(productId);
        final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                "User canceled purchase");
        final Optional<String> developerPayload = currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().developerPayload
                : Optional.of("");

        // The request's payload Optional may itself be null; both null and empty become an empty
        // payload.
        callPurchaseCanceledDelegate(new BankPurchaseResult(
                productId, product, error, developerPayload == null || !developerPayload.isPresent()
                    ? ""
                    : developerPayload.get())
        );
    }

    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    private void proceedPurchasesError(final int code, final String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        // Errors carry no SKU, so the product is taken from the last purchase request. It is null
        // when there is no request or the SKU is not cached.
        final String currentSku = currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().getProductIdentifier()
                : "";

        final MRGSBillingProduct product = getProductInfo(currentSku);

        requestFail(MRGSBillingError.MyGamesBillingError(code, message), product);
    }

    /**
     * Non-static, so it writes the outer currentWebTitle. The constructor queues at most one chunk
     * holding every requested SKU, and a single response finishes the collection.
     */
    protected class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener {

        private final BillingClient client;

        /**
         * SKU to requested type, used to tag returned products. A SKU requested twice keeps only
         * the last type here but appears twice in the query list.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();
        private final Queue<List<String>> query = new LinkedList<>();

        private final ArrayList<MyGamesPurchaseItem> validItems;
        private Collector.ResultCallback<List<MyGamesPurchaseItem>> callback;

        ProductsCollector(BillingClient client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.client = client;
            this.validItems = new ArrayList<MyGamesPurchaseItem>(request.getItems().size());

            final ArrayList<String> skusList = new ArrayList<String>();

            for (MRGSPair<String, String> pair : request.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                skusList.add(pair.first);
            }

            // With no SKUs nothing is queued, and collect reports an empty success at once.
            if (skusList.size() > 0) {
                query.add(skusList);
            }
        }

        @Override
        public void collect(final Collector.ResultCallback<List<MyGamesPurchaseItem>> callback) {
            this.callback = callback;

            final List<String> chunk = query.poll();

            if (chunk != null) {
                final ProductsParams params = ProductsParams.newBuilder()
                        .setSkus(chunk)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();

                client.queryProducts(params, this);
            } else {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(OperationResult result, String title, List<Product> items) {
            // On success the items are kept, the title is recorded and the collection is reported
            // as finished. Any other code fails the whole request.
            if (result.getResponseCode() == 0) {
                // The product list can be null
                if (items != null) {
                    fillResult(items);
                }

                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + items);

                currentWebTitle = title;

                callback.onSuccess(validItems);
            } else {
                final String errorString = "Error loading skuDetails. Response code: " + result.getResponseCode();

                MRGSLog.error(errorString);
                callback.onFailed(MRGSBillingError.MyGamesBillingError(1, errorString));
            }
        }

        private void fillResult(List<Product> items) {
            for (final Product item : items) {
                final MyGamesPurchaseItem purchaseItem = MyGamesPurchaseItem.from(item);

                // The type comes from the request, so a SKU the server returns but nobody asked
                // for gets a null type.
                purchaseItem.type = skusWithTypes.get(item.getSku());

                validItems.add(purchaseItem);
            }
        }
    }
}
