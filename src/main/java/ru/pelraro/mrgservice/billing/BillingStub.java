/*
 * Stands in for a real billing backend until one is installed. Every overridden method logs the
 * call and a fixed debug message, and nothing reaches a store. Product and purchase calls answer
 * at once, on the calling thread, by sending the delegate an error with code 0. Restore,
 * auto-restore and subscription calls only log. Only a delegate set beforehand receives these
 * errors, so setDelegate is still honoured here.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Класс-заглушка для случаев, когда не инициализирован модуль биллингов
 *
 * @hidden
 */
final class BillingStub extends MRGSBilling {

    /**
     * Starts empty, so failure callbacks are dropped until setDelegate provides a non-null
     * delegate; passing null empties it again.
     */
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();
    private final String errorMessage = "billing wasn't initialized";

    /**
     * Создает новый экземпляр
     */
    BillingStub() {}

    /**
     * Создает новый экземпляр
     *
     * @return Новый экземпляр данного класса
     */
    public static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        logWarning();
        delegateOptional = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        MRGSLog.function();
        logWarning();
        // No product is ever known here, so callers get null.
        return null;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        logWarning();
        failedProductsRequest();
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(productId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        logWarning();
        // Only the identifier is taken from the request, and the failure result carries an empty
        // payload.
        failedPurchaseRequest(request.getProductIdentifier(), "");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.function();
        logWarning();
        // The promo code itself becomes the product identifier of the failed result.
        failedPurchaseRequest(promoCode, "");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        logWarning();
        // Returns the same text as MRGSBilling.BILLING_UNKNOWN.
        return "unknown";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        logWarning();
        return false;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        logWarning();
        // A given callback is called synchronously with false, and a null callback is ignored.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.function();
        logWarning();
    }

    private void logWarning() {
        MRGSLog.d(errorMessage);
    }

    private void failedProductsRequest() {
        if(delegateOptional != null && delegateOptional.isPresent()) {
            // The response uses BankProductsResponse's error form, so its product lists are null.
            BankProductsResponse response = BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(0, errorMessage));
            delegateOptional.get().onReceiveProductsError(response);
        }
    }

    private void failedPurchaseRequest(String productIdentifier, String developerPayload) {
        if(delegateOptional != null && delegateOptional.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
            // The purchase item is null because no product is looked up.
            BankPurchaseResult result = new BankPurchaseResult(productIdentifier, null, error, developerPayload);
            delegateOptional.get().onReceiveFailedPurchase(result);
        }
    }
}
