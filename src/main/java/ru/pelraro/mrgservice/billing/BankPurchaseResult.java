/*
 * Records how one purchase attempt ended: the product identifier, the product when known, the
 * store transaction on success, an error on failure, and the payload the caller attached. Each of
 * the three constructors fills the transaction, the error, or both, and any field it leaves out
 * stays null. isError looks only at the error field, so a result that has both a transaction and
 * an error still counts as an error.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGSError;

final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    /**
     * The fields are public and mutable, so the getters and isError reflect any later assignment
     * to them.
     */
    public String productIdentifier;
    public MRGSBillingProduct purchaseItem;
    public MRGSError error;
    public String developerPayload;
    public MRGSBillingEntities.MRGSBankTransaction transaction;

    public BankPurchaseResult(String productIdentifier,
                              MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(String productIdentifier,
                              MRGSBillingProduct purchaseItem,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * This form is used when a transaction exists but the attempt is still reported with an error,
     * so isError then returns true.
     */
    public BankPurchaseResult(String productIdentifier,
                              MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Override
    public String getProductIdentifier() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    /**
     * A null payload is reported here as an empty string. toString prints the raw field, so the
     * two differ when the payload is null: '' here and 'null' in toString.
     */
    @Override
    public String getDeveloperPayload() {
        return developerPayload != null ? developerPayload : "";
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public String toString() {
        return "MRGSBankPurchaseResult{" +
                "productIdentifier='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
