package ru.pelraro.mrgservice.billing.internal.mygames;

import java.util.ArrayList;
import java.util.List;

public final class ProductsParams {

    private final List<String> skus;
    private final String appId;

    private ProductsParams(List<String> skus, String appId) {
        this.skus = skus;
        this.appId = appId;
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getAppId() {
        return appId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private String appId;

        private Builder() {
        }

        public Builder setSkus(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ProductsParams build() {
            return new ProductsParams(skus, appId);
        }
    }
}
