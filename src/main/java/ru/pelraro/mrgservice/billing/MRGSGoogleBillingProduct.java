/*
 * Adapts a billing-library SkuDetails to the shared BillingProduct fields. The constructor copies
 * each detail, turning the long micros values and the int cycle count into strings. It also parses
 * the original JSON to pick up a purchase token and a nested developer payload when these are
 * present. Instances come only from fromGoogleDetails or fromJson.
 */
package ru.pelraro.mrgservice.billing;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class MRGSGoogleBillingProduct extends BillingProduct {

    private final SkuDetails skuDetails;

    private MRGSGoogleBillingProduct(final SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.rawPurchaseInfo    = skuDetails.getOriginalJson();
        // Both lookups below guard against a null dictionary.
        this.dictionary         = MRGSJson.mapWithString(rawPurchaseInfo);

        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        this.price       = skuDetails.getPrice();
        this.type        = skuDetails.getType();
        this.title       = skuDetails.getTitle();
        this.description = skuDetails.getDescription();

        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        // The developerPayload value is itself a JSON string, which is parsed again and read for
        // its own developerPayload key. For example,
        // {"developerPayload":"{\"developerPayload\":\"abc\"}"} yields "abc".
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            MRGSMap devPayload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));

            if (devPayload != null) {
                this.developerPayload = (String) devPayload.objectForKey("developerPayload");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    /**
     * True only when the introductory price, period and micros strings are all non-empty.
     */
    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice) && !MRGSStringUtils.isEmpty(introductoryPeriod) && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }
    
    static MRGSGoogleBillingProduct fromGoogleDetails(final SkuDetails googleDetails) {
        return new MRGSGoogleBillingProduct(googleDetails);
    }

    /**
     * Returns null after logging when SkuDetails rejects the JSON, so callers must check for null.
     */
    static MRGSGoogleBillingProduct fromJson(String json) {
        try {
            final SkuDetails skuDetails = new SkuDetails(json);
            return new MRGSGoogleBillingProduct(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }

        return null;
    }
}
