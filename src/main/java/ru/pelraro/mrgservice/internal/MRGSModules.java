package ru.pelraro.mrgservice.internal;

/**
 * Modules of MRGService, with the class that implements each.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "ru.pelraro.mrgservice.billing.MRGSBillingModule"),
    GDPR("MRGSGDPR", "ru.pelraro.mrgservice.gdpr.internal.MRGSGDPRModule"),
    AUTHENTICATION("MRGSAuthentication", "ru.pelraro.mrgservice.authentication.internal.MRGSAuthenticationModule"),
    ANALYTICS("MRGSAnalytics", "ru.pelraro.mrgservice.analytics.internal.MRGSAnalyticsModule"),
    MYTRACKER("MRGSMyTracker", "ru.pelraro.mrgservice.internal.my.tracker.MyTrackerModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
