// Stand-in for Amazon IAP 2.0: the receipt of a purchase.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                    .put("itemType", productType.name()).put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
