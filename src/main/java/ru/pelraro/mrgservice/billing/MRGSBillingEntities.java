/*
 * Groups the billing data types that cross the module boundary: read-only interfaces for a
 * purchase result, its transaction and a product-list response, plus two mutable request types.
 * MRGSBankProductsRequest collects product ids, each paired with a payload, for a product query.
 * MRGSBankPurchaseRequest carries one product id with an optional payload and optional
 * subscription and account fields for a single purchase.
 */
package ru.pelraro.mrgservice.billing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSBillingEntities {

    /**
     * The private constructor keeps the class a namespace only, so it is never instantiated.
     */
    private MRGSBillingEntities() {
    }

    public interface MRGSBankPurchaseResult {

        boolean isError();
        String getDeveloperPayload();
        MRGSBillingProduct getPurchaseItem();
        MRGSBankTransaction getTransaction();
        String getProductIdentifier();
        MRGSError getError();
    }

    public interface MRGSBankTransaction {

        String  getTransactionIdentifier();
        String  getSignature();
        String  getRawPurchaseResult();
        boolean isFirstForUser();
        boolean isFirstForDevice();
        boolean isFirstForApplication();
        int     getQuantity();
    }

    public interface MRGSBankProductsResponse {

        boolean                     isError();
        MRGSError                   getError();
        List<MRGSBillingProduct>    getValidItems();
        List<String>                getInvalidItems();
    }

    /**
     * Items live in a HashSet of pairs, so insertion order is not kept, and a repeated
     * item–payload pair is stored once only as far as MRGSPair equality treats the two as equal.
     */
    public static class MRGSBankProductsRequest {
        private final Set<MRGSPair<String, String>> items;

        public MRGSBankProductsRequest() {
            items = new HashSet<>();
        }

        public MRGSBankProductsRequest(final String item, final String developerPayload) {
            this();
            add(item, developerPayload);
        }

        /**
         * Wraps the single id in a one-element list so both add paths share one loop.
         */
        public void add(final String item, final String developerPayload) {
            add(Collections.singletonList(item), developerPayload);
        }

        /**
         * The same payload is paired with every id in the batch: add(["a","b"], "p") stores (a,p)
         * and (b,p), and an empty collection adds nothing.
         */
        public void add(final Collection<String> items, String developerPayload) {
            for (String item : items) {
                this.items.add(new MRGSPair<>(item, developerPayload));
            }
        }

        /**
         * Returns the backing set itself, so changes made through it change this request.
         */
        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return this.items.isEmpty();
        }
    }

    public static class MRGSBankPurchaseRequest {

        /**
         * Stays empty until setOldSubscriptionIdentifier is called.
         */
        Optional<String> oldSubscriptionIdentifier = Optional.empty();
        private String   obfuscatedAccountId;
        private String   obfuscatedProfileId;

        final String productIdentifier;
        final Optional<String> developerPayload;

        public MRGSBankPurchaseRequest(final String productIdentifier) {
            this.productIdentifier = productIdentifier;
            this.developerPayload = Optional.empty();
        }

        public MRGSBankPurchaseRequest(final String productIdentifier, final String developerPayload) {
            this.productIdentifier = productIdentifier;
            // A null payload becomes an empty Optional, so hasDeveloperPayload then reports false.
            this.developerPayload = Optional.ofNullable(developerPayload);
        }

        public void setOldSubscriptionIdentifier(String oldSubscriptionIdentifier) {
            this.oldSubscriptionIdentifier = Optional.of(oldSubscriptionIdentifier);
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(final String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(final String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }
    }
}
