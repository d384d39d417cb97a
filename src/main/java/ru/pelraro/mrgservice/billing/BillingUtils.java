/*
 * Turns a product into a store transaction by copying its deprecated transaction id and raw
 * purchase JSON.
 */
package ru.pelraro.mrgservice.billing;

/*package*/ final class BillingUtils {

    private BillingUtils(){}

    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct billingProduct){
        BankTransaction transaction = null;
        // Any other MRGSBillingProduct implementation gives null. In the built transaction,
        // signature stays null, the flags stay false and quantity stays 1.
        if(billingProduct instanceof BillingProduct){
            BillingProduct product = (BillingProduct)billingProduct;
            transaction = new BankTransaction();
            transaction.setTransactionId(product.transactionId);
            transaction.setRawPurchaseResult(product.rawPurchaseInfo);
        }
        return transaction;
    }
}
