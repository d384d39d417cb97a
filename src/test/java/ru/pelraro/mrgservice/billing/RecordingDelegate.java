package ru.pelraro.mrgservice.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSTestSupport;

/** Keeps what the billing told the game, in order, with the last value of each callback. */
public final class RecordingDelegate implements MRGSBillingDelegate {
    final List<String> events = new ArrayList<>();
    private final Map<String, Object> last = new HashMap<>();

    private void add(String event, Object value) {
        events.add(event);
        last.put(event, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T await(String event) throws Exception {
        MRGSTestSupport.waitFor(event, () -> last.containsKey(event));
        return (T) last.remove(event);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        add("pending", result);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        add("success", result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        add("cancelled", result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        add("failed", result);
    }

    @Override
    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        add("products", response);
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        add("productsError", response);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        add("restored", null);
    }
}
