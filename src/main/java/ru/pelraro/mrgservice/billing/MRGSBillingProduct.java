/*
 * Describes a store product as read-only strings, including prices in micros and the
 * introductory-offer fields. InappType limits annotated strings to the three type constants, and
 * only for source-level checks, since its retention is SOURCE.
 */
package ru.pelraro.mrgservice.billing;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MRGSBillingProduct {

    String SUBS     = "subs";
    String NONCONS  = "noncons";
    String CONS     = "cons";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SUBS, NONCONS, CONS})
    @interface InappType {}

    String getSku();
    String getType();
    String getPrice();
    String getPriceMicros();
    String getOriginalPriceMicros();
    String getOriginalPrice();
    String getIntroductoryPrice();
    String getIntroductoryPeriod();
    String getIntroductoryPriceMicros();
    String getIntroductoryPriceCycles();
    // The localized currency code. E.g. "USD"
    String getCurrency();
    String getTitle();
    String getDescription();
}
