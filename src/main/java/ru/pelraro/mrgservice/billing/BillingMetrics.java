/*
 * Records purchase-flow metrics through MRGSMetrics.addMetric, tagging each call with the BANK
 * group and a fixed pair of codes for the purchasing, purchased, canceled or failed outcome.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGSMetrics;

final class BillingMetrics {

    private static final int BANK = -2;

    private static final int BANK_STATE_PURCHASING = 0;
    private static final int BANK_STATE_PURCHASED = 1;
    private static final int BANK_STATE_FAILED = 2;
    private static final int BANK_STATE_USER_CANCELED = 12;

    private BillingMetrics() { }

    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric(BANK, 1, 2, 2);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(BANK, 1, 1, 3);
    }

    public static void logCanceledEvent() {
        // Canceled shares its third code with the failed and purchasing events and differs from
        // them only in the fourth.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, 2, 4);
    }
}
