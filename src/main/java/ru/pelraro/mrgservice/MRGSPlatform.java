package ru.pelraro.mrgservice;

/**
 * Supported platforms for MRGServiceSDK
 */
public enum MRGSPlatform {
    /**
     * Amazon platform.
     */
    AMAZON("Amazon", "amazon"),
    /**
     * Android platform with Google specific services.
     */
    ANDROID("Android", "google"),
    /**
     * Huawei platform.
     */
    HUAWEI("Huawei", "huawei"),
    /**
     * Samsung platform.
     */
    SAMSUNG("Samsung", "samsung"),
    /**
     * FacebookCloud platform.
     */
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud");

    public final String platformName;
    public final String billingName;
    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    /**
     * Get MRGSPlatform object from string name.
     *
     * @param name a valid platform name (Android, Amazon, etc.)
     * or billing name (google, amazon, etc.)
     *
     * @return MRGSPlatform with this name.
     *
     * @throws IllegalArgumentException if given invalid argument.
     */
    public static MRGSPlatform from(String name) throws IllegalArgumentException {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equals(name) || platform.billingName.equals(name)) {
                return platform;
            }
        }

        throw new IllegalArgumentException("Unknown platform/billing name: " + name);
    }
}
