/*
 * Serves as the single MRGSBilling instance that getInstance hands out, forwarding each call to a
 * replaceable backend held in base. base starts as a BillingStub, so calls made before setBase
 * fail through the stub's error callbacks instead of throwing. Connection start, lifecycle and
 * purchase-validation calls are forwarded only when the backend implements the matching interface,
 * and are otherwise dropped without notice.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.MRGSMap;

public final class BillingWrapper extends MRGSBilling implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * Must stay non-null, because the forwarding methods call it without a check.
     */
    private MRGSBilling base = new BillingStub();

    /**
     * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
     * caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends MRGSBilling> T getBase() {
        return (T) base;
    }

    /**
     * The wrapper keeps no copy of the delegate, so a backend installed here does not get one set
     * earlier until setDelegate is called again.
     */
    public void setBase(MRGSBilling base) {
        this.base = base;
    }

    public boolean isInitialised() {
        // A null base counts as not initialised, the same as the stub.
        return base != null && !(base instanceof BillingStub);
    }

    @Override
    public void startConnection() {
        // BillingStub does not implement BillingStarter, so this does nothing until a real backend
        // is set.
        if (base instanceof BillingStarter) {
            ((BillingStarter) base).startConnection();
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public void buyItem(String productId) {
        base.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        base.buyItem(productId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        base.autoRestoreTransactions(enabled);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    public void onStart() {
        if(base instanceof OnLifecycleListener) {
            ((OnLifecycleListener)base).onStart();
        }
    }

    public void onStop() {
        if(base instanceof OnLifecycleListener) {
            ((OnLifecycleListener)base).onStop();
        }
    }

    @Override
    public void requestSuccess(String tid, String trid, MRGSMap productInfo) {
        // Results reach the backend only if it implements OnPurchaseValidationListener and are
        // discarded otherwise, and requestFail below follows the same rule.
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestSuccess(tid, trid, productInfo);
        }
    }

    @Override
    public void requestFail(int code, String tid, String trid, MRGSMap productInfo) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestFail(code, tid, trid, productInfo);
        }
    }
}
