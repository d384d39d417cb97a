/*
 * Represents a store product. Subclasses and the package fill it field by field, or the factories
 * parse it from a purchase JSON string. Parsed products keep the whole JSON in the deprecated
 * dictionary map and the raw text in rawPurchaseInfo. getCurrency and getPriceMicros fall back to
 * that map when their own fields are empty. Identity is the SKU alone, and both equals and
 * hashCode rely on it.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class BillingProduct implements MRGSBillingProduct {

    protected String sku = "";

    /**
     * Stays 'cons' until a factory or setType overrides it.
     */
    protected String type = "cons";

    protected String price = "";

    protected String priceMicros = "";

    protected String originalPrice = "";
    protected String originalPriceMicros = "";

    protected String introductoryPrice = "";
    protected String introductoryPriceMicros = "";

    protected String introductoryPriceCycles = "";

    protected String introductoryPeriod = "";

    protected String currency = "";

    protected String title = "";

    protected String description = "";

    /**
     * Holds the parsed purchase JSON for factory-built products and is the fallback source for
     * currency and price micros.
     */
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();

    @Deprecated
    protected String purchaseToken = "";

    @Deprecated
    protected String transactionId = "";

    @Deprecated
    protected String transactionReceipt = "";

    /**
     * Raw JSON text given to the factory; BillingUtils copies it into a transaction's raw result.
     */
    protected String rawPurchaseInfo = "";

    @Deprecated
    protected String developerPayload = "";

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    public static MRGSBillingProduct createWithPurchaseInfo(String info) {
        return createWithPurchaseInfoWithType(info, null);
    }

    /**
     * A non-null type argument overrides the JSON's 'type' value, while null, as passed by
     * createWithPurchaseInfo, keeps the JSON value. Fields not read here, such as micros, currency
     * and the introductory values, keep their '' defaults unless the map fallback in their getter
     * applies.
     */
    public static MRGSBillingProduct createWithPurchaseInfoWithType(String info, String type) {
        BillingProduct product = new BillingProduct();

        product.rawPurchaseInfo = info;
        product.dictionary = MRGSJson.mapWithString(info);
        product.sku = (String) product.dictionary.valueForKey("productId");
        product.price = (String) product.dictionary.valueForKey("price");
        product.type = type != null ? type : ((String) product.dictionary.valueForKey("type"));
        product.title = (String) product.dictionary.valueForKey("title");
        product.description = (String) product.dictionary.valueForKey("description");
        product.purchaseToken = (String) product.dictionary.valueForKey("purchaseToken");

        // developerPayload is stored as a nested JSON string
        if (product.dictionary.containsKey("developerPayload")) {
            // The inner parse reads a key of the same name, so a payload value of
            // {"developerPayload":"x"} yields 'x'. When the inner parse gives null, the field
            // keeps its default ''.
            MRGSMap devDict = MRGSJson.mapWithString((String) product.dictionary.valueForKey("developerPayload"));
            if (devDict != null) {
                product.developerPayload = (String) devDict.objectForKey("developerPayload");
            }
        }

        return product;
    }

    @Override
    public String getCurrency() {
        // A non-empty field wins; otherwise the map's 'price_currency_code' value is used. For
        // example, currency '' with a map value USD gives 'USD', and with neither present the
        // result is ''.
        if (!MRGSStringUtils.isEmpty(this.currency)) {
            return this.currency;
        }
        Object currencyObj = dictionary != null ? dictionary.get("price_currency_code") : null;
        if (currencyObj != null) {
            return currencyObj.toString();
        }
        return "";
    }

    @Override
    public String getPriceMicros() {
        // Uses the same order as getCurrency with the map's 'price_amount_micros' entry, converted
        // with toString, so an entry of 990000 comes back as '990000'.
        if (!MRGSStringUtils.isEmpty(this.priceMicros)) {
            return priceMicros;
        }
        Object priceObj = dictionary != null ? dictionary.get("price_amount_micros") : null;
        if (priceObj != null) {
            return priceObj.toString();
        }
        return "";
    }

    @Override
    public String getSku() {
        return this.sku;
    }

    @Override
    public String getPrice() {
        return this.price;
    }

    @Override
    public String getOriginalPrice() {
        return originalPrice;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Deprecated
    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    /**
     * Null fields are skipped, and the micros, currency and original-price-micros values are never
     * printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MRGSBankProduct = {");
        if (this.sku != null) {
            sb.append("  sku = ").append(this.sku).append(";\n");
        }
        if (this.price != null) {
            sb.append("  price = ").append(this.price).append(";\n");
        }
        if (this.originalPrice != null) {
            sb.append("  originalPrice = ").append(this.originalPrice).append(";\n");
        }
        if (this.introductoryPrice != null) {
            sb.append("  introductoryPrice = ").append(this.introductoryPrice).append(";\n");
        }
        if (this.introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ").append(this.introductoryPeriod).append(";\n");
        }
        if (this.title != null) {
            sb.append("  title = ").append(this.title).append(";\n");
        }
        if (this.type != null) {
            sb.append("  type = ").append(this.type).append(";\n");
        }
        if (this.description != null) {
            sb.append("  description = ").append(this.description).append(";\n");
        }

        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact-class check, a subclass instance never equals a plain
        // BillingProduct with the same SKU.
        if (o == null || getClass() != o.getClass()) return false;

        BillingProduct that = (BillingProduct) o;

        // Only the SKU is compared, so two products with the same SKU but different prices are
        // equal, and two null SKUs are equal too.
        return sku != null ? sku.equals(that.sku) : that.sku == null;
    }

    @Override
    public int hashCode() {
        return sku != null ? sku.hashCode() : 0;
    }
}
