package ru.pelraro.mrgservice.billing;

/**
 * Receives purchase and product-list outcomes from the billing layer. Only the successful-purchase
 * callback promises a non-null result. Cancelled and failed callbacks must tolerate null.
 */
public interface MRGSBillingDelegate {

    /// \brief Transaction in progress.
    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /// \brief Transaction has been successfully completed. Goods (or services) must be transferred to the user.
    /// \param purchaseResult Object of the transaction, should always contain a value other than null.
    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /// \brief The transaction was cancelled by the user.
    /// \param purchaseResult Object of the transaction, optional parameter, may contain null
    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /// \brief The transaction failed.
    /// \param purchaseResult Object of the transaction, may contain null.
    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /// \brief Transfer prices from the server.
    void onReceiveProductsResponse(final MRGSBillingEntities.MRGSBankProductsResponse productsResponse);

    /// \brief Reported about the error that occurred when requesting price list from the server.
    /// \param productsResponse - answer to the price request
    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse);

    /// Called when the transaction restore completed
    void onTransactionsRestoreCompleted();
}
