/*
 * Holds the store-side record of a purchase: transaction id, raw store JSON, signature, quantity
 * and three first-purchase flags. One of two factories builds it, one for each imported store
 * library. The Purchase factory fills the id, JSON, signature and quantity. The PurchaseResponse
 * factory fills only the id and JSON, leaving signature null and quantity at 1. The first-purchase
 * flags start false and change only through their setters.
 */
package ru.pelraro.mrgservice.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    private String transactionId;
    private String rawStoreResult;
    private String signature;

    private boolean isFirstForUser;
    private boolean isFirstForDevice;
    private boolean isFirstForApplication;

    /**
     * Defaults to 1 for records that never read a quantity from the store.
     */
    private int quantity = 1;

    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();

        transaction.transactionId = getTransactionId(purchase);

        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();

        return transaction;
    }

    public static String getTransactionId(Purchase purchase) {
        // Only the first SKU of the purchase is used, and get(0) requires at least one to exist.
        final String skuId = purchase.getSkus().get(0);
        // Test SKUs get a locally generated id plus the current Unix time, so each call gives a
        // new value rather than a stable one.
        if ("android.test.purchased".equals(skuId) || "android.test.reward".equals(skuId)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            // An empty order id falls back to an MD5 of the SKU, purchase time and token joined
            // together, which stays the same for the same purchase. For example, SKU 'gem', time
            // 1000 and token 't' hash the string 'gem1000t'.
            return MRGSStringUtils.isEmpty(purchase.getOrderId())
                    ? MRGS.md5(skuId + purchase.getPurchaseTime() + purchase.getPurchaseToken())
                    : purchase.getOrderId();
        }
    }

    public static BankTransaction fromPurchase(PurchaseResponse purchaseResponse) {
        BankTransaction transaction = new BankTransaction();
        // The receipt id is used directly as the transaction id, and the receipt's JSON form as
        // the raw result.
        transaction.transactionId = purchaseResponse.getReceipt().getReceiptId();
        transaction.rawStoreResult = purchaseResponse.getReceipt().toJSON().toString();
        return transaction;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionId;
    }
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }
    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawStoreResult = rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }
    public void setFirstForUser(boolean firstForUser) {
        isFirstForUser = firstForUser;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }
    public void setFirstForDevice(boolean firstForDevice) {
        isFirstForDevice = firstForDevice;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }
    public void setFirstForApplication(boolean firstForApplication) {
        isFirstForApplication = firstForApplication;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }
}
