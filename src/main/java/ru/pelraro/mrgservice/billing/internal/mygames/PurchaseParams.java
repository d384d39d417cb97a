package ru.pelraro.mrgservice.billing.internal.mygames;

import android.os.Bundle;

/**
 * Параметры покупки, которые страница оплаты получает через {@link MyGamesBillingActivity}.
 */
public final class PurchaseParams {

    private final Bundle bundle;

    private PurchaseParams(Bundle bundle) {
        this.bundle = bundle;
    }

    Bundle toBundle() {
        return bundle;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Bundle bundle = new Bundle();

        private Builder() {
        }

        public Builder setProduct(Product product) {
            bundle.putString("product_id", product.getSku());
            bundle.putString("market_url", product.getMarketUrl());
            return this;
        }

        public Builder setAppId(String appId) {
            bundle.putString("app_id", appId);
            return this;
        }

        public Builder setUserId(String userId) {
            bundle.putString("user_id", userId);
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            bundle.putString("developer_payload", developerPayload);
            return this;
        }

        public Builder setMyGameAuthToken(String token) {
            bundle.putString("mygames_auth_token", token);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            bundle.putString("device_id", deviceId);
            return this;
        }

        public Builder setCountry(String country) {
            bundle.putString("country", country);
            return this;
        }

        public Builder setLanguage(String language) {
            bundle.putString("language", language);
            return this;
        }

        public Builder setAppVersionName(String versionName) {
            bundle.putString("app_version_name", versionName);
            return this;
        }

        public Builder setAppVersionCode(String versionCode) {
            bundle.putString("app_version_code", versionCode);
            return this;
        }

        public Builder setStoreTitle(String storeTitle) {
            bundle.putString("store_title", storeTitle);
            return this;
        }

        public PurchaseParams build() {
            return new PurchaseParams(bundle);
        }
    }
}
