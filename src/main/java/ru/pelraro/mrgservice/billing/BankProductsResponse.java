/*
 * Holds the result of a product-info request in one of two forms. One form has a list of products
 * found and a list of identifiers the store rejected. The other has a single error. isError tells
 * callers which form they hold by checking the error for null.
 */
package ru.pelraro.mrgservice.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    private ArrayList<MRGSBillingProduct> validItems;
    private ArrayList<String> invalidItems;
    private MRGSError error;

    /**
     * Both collections are copied into new lists, so later changes to the caller's collections are
     * not seen. A null argument makes the ArrayList constructor throw NullPointerException.
     */
    BankProductsResponse(Collection<? extends MRGSBillingProduct> products, Collection<String> invalidProductIdentifiers) {
        validItems = new ArrayList<>(products);
        invalidItems = new ArrayList<>(invalidProductIdentifiers);
    }

    /**
     * In this form both lists stay null, so getValidItems and getInvalidItems return null rather
     * than empty lists.
     */
    BankProductsResponse(MRGSError error) {
        this.error = error;
    }

    public static BankProductsResponse newInstance(Collection<? extends MRGSBillingProduct> products, Collection<String> invalidProductIdentifiers) {
        return new BankProductsResponse(products, invalidProductIdentifiers);
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(error);
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public boolean isError() {
        return error != null;
    }
}
