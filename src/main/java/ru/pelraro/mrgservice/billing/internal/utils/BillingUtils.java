/*
 * Turns a JSON array of product descriptors into a MRGSBankProductsRequest and hands it to
 * MRGSBilling.requestProductsInfo. Entries are read one at a time, and an entry that cannot be
 * read is logged and dropped without stopping the others.
 */
package ru.pelraro.mrgservice.billing.internal.utils;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.billing.MRGSBilling;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@SuppressWarnings("unused")
public final class BillingUtils {

    /**
     * JSON key holding each product's id; J_TYPE below is the key holding its type. Both must be
     * present, non-empty strings for the product to be added.
     */
    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";

    /**
     * Format: [{ "sku": "product1", "type": "inapp" }, ...]
     */
    static void requestProductsInfoUnity(MRGSBilling billing, String productsJson) {
        // Bad or empty input still reaches requestProductsInfo, as a request with no products.
        billing.requestProductsInfo(toProductsRequest(productsJson));
    }

    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(String productsJson) {
        MRGSBillingEntities.MRGSBankProductsRequest req = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Null or empty input returns the empty request at once instead of being parsed.
        if (MRGSStringUtils.isEmpty(productsJson)) {
            return req;
        }
        MRGSList list = MRGSJson.listWithString(productsJson);
        if (list != null) {
            for (int i = 0, length = list.size(); i < length; i++) {
                // Each element has its own try block. A non-object element, a non-string value, or
                // a missing sku or type skips only that element. For example,
                // [{"sku":"a","type":"inapp"},{"sku":""}] adds only "a".
                try {
                    MRGSMap product = (MRGSMap)list.get(i);
                    String sku = (String)product.get(J_SKU);
                    if (MRGSStringUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("sku cannot be null or empty");
                    }
                    String type = (String)product.get(J_TYPE);
                    if (MRGSStringUtils.isEmpty(type)) {
                        throw new IllegalArgumentException("type cannot be null or empty");
                    }
                    req.add(sku, type);
                } catch (Throwable throwable) {
                    MRGSLog.vp("Could not add product, cause: " + throwable);
                }
            }
        }
        return req;
    }
}
