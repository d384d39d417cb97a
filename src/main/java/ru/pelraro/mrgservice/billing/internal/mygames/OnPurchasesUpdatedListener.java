package ru.pelraro.mrgservice.billing.internal.mygames;

import java.util.List;

public interface OnPurchasesUpdatedListener {

    void onPurchasesUpdated(OperationResult result, List<Purchase> purchases);
}
