/*
 * Builds the nested map that describes one server request, split into a GET part, a POST part and
 * a part of sending options. Subclasses fill the three protected maps in their constructor and
 * through chained setters, and build wraps them under the keys GET, POST and SENDING_PARAMS. The
 * nested receipt request fixes its action, platform and sending flags at construction. Callers
 * then add purchase, product and store details before calling build.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;

public abstract class MRGSRequest {

    /**
     * These maps are final, so every setter writes into the same three instances that build later
     * hands to addObject.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }

    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * Holds the product details set by the SKU, title, description, price and offer setters;
         * the constructor registers this same instance under product in the POST part before any
         * of them run.
         */
        private final MRGSMap mProduct = new MRGSMap();

        /**
         * statOnly is sent twice, as 1 or 0 in stat_only and as the boolean PAYMENT_STAT_ONLY; for
         * example statOnly=true gives stat_only=1. SEND_NOW and SECURE are set for every receipt
         * request.
         */
        public BankCheckReceipt(boolean statOnly, boolean synchronous) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            mPost.put("stat_only", statOnly ? 1 : 0);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
            // Only asynchronous requests get NOT_STORE; a synchronous one leaves the key absent.
            if (!synchronous) {
                mSendingParams.put("NOT_STORE", true);
            }
        }

        /**
         * Defaults to asynchronous, so NOT_STORE is set.
         */
        public BankCheckReceipt(boolean statOnly) {
            this(statOnly, false);
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt) {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        /**
         * The SKU is written to three places: sq in GET, transactionIdentifier in POST and
         * productIdentifier in the product map.
         */
        public BankCheckReceipt setProductSku(String sku) {
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            mProduct.put("productIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            mProduct.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            mProduct.put("localizedDescription", description);
            return this;
        }

        /**
         * Stores the price as a number together with its locale; the string overload below writes
         * only price and leaves any earlier localeIdentifier as it was.
         */
        public BankCheckReceipt setPrice(double price, String priceLocale) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", priceLocale);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        /**
         * Each call builds a new map and puts it under offerPrice in the product map; the string
         * overload puts no localeIdentifier in that map.
         */
        public BankCheckReceipt addOfferPrice(double price, String priceLocale) {
            MRGSMap map = new MRGSMap();
            map.put("price", price);
            map.put("localeIdentifier", priceLocale);
            mProduct.put("offerPrice", map);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            MRGSMap map = new MRGSMap();
            map.put("price", price);
            mProduct.put("offerPrice", map);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }

        public BankCheckReceipt setProductType(String productType) {
            mPost.put("productType", productType);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String user) {
            mPost.put("transactionUser", user);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl) {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * The three Google values go into the sending options, not into POST.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String itemJson, String dataJson, String signature) {
            mSendingParams.put("GOOGLE_ITEM", itemJson);
            mSendingParams.put("GOOGLE_DATA", dataJson);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }
        
        /**
         * Huawei and Samsung details are each grouped into one nested map under HUAWEI_ITEM or
         * SAMSUNG_ITEM in the sending options; here price_amount_micros is an int, while the
         * Samsung variant takes it as a string.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String transaction_id, String type, int price_amount_micros, String price_currency_code) {
            MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transaction_id);
            map.put("price_amount_micros", price_amount_micros);
            map.put("price_currency_code", price_currency_code);
            map.put("type", type);
            mSendingParams.put("HUAWEI_ITEM", map);
            return this;
        }

        public BankCheckReceipt setSamsungPurchaseInfo(String productId, String transaction_id, String type, String price_amount_micros, String price_currency_code) {
            MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transaction_id);
            map.put("price_amount_micros", price_amount_micros);
            map.put("price_currency_code", price_currency_code);
            map.put("type", type);
            mSendingParams.put("SAMSUNG_ITEM", map);
            return this;
        }
    }
}
