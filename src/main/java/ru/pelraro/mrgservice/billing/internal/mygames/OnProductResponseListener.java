package ru.pelraro.mrgservice.billing.internal.mygames;

import java.util.List;

public interface OnProductResponseListener {

    void onProductsResponse(OperationResult result, String windowTitle, List<Product> products);
}
