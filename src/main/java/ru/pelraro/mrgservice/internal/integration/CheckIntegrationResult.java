package ru.pelraro.mrgservice.internal.integration;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The MRGS server's checks of the application's settings.
 */
final class CheckIntegrationResult {
    private final MRGSMap map;

    private CheckIntegrationResult(MRGSMap map) {
        this.map = map;
    }

    static CheckIntegrationResult fromMap(MRGSMap map) {
        return new CheckIntegrationResult(map);
    }

    private boolean flag(String key) {
        Object value = map.valueForKey(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    boolean isInvalidMyTrackerAppId() {
        return flag("invalidMyTrackerAppId");
    }

    boolean isEmptyMyTrackerAppId() {
        return flag("emptyMyTrackerAppId");
    }

    boolean isInvalidPlatform() {
        return flag("invalidPlatform");
    }

    boolean isEmptyPaymentsSecret() {
        return flag("emptyPaymentsSecret");
    }

    boolean isEmptyNotificationsCertificate() {
        return flag("emptyNotificationsCertificate");
    }

    boolean isInvalidMyGamesClientId() {
        return flag("invalidMyGamesClientId");
    }

    String getInvalidPaymentsSettings() {
        Object value = map.valueForKey("invalidPaymentsSettings");
        return value != null ? value.toString() : "";
    }
}
