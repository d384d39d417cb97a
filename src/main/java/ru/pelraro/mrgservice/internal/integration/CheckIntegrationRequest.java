package ru.pelraro.mrgservice.internal.integration;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Asks the MRGS server to check the application's settings (action checkIntegration).
 */
final class CheckIntegrationRequest {

    private CheckIntegrationRequest() {
    }

    static MRGSMap createRequest(String myTrackerId, String appToken, boolean bankEnabled, boolean pushInitialized, String platformName) {
        MRGSMap post = new MRGSMap()
                .addObject("myTrackerAppId", myTrackerId)
                .addObject("myGamesClientId", appToken)
                .addObject("bankEnabled", bankEnabled ? 1 : 0)
                .addObject("pushEnabled", pushInitialized ? 1 : 0)
                .addObject("platform", platformName);
        return new MRGSMap("GET", new MRGSMap("action", "checkIntegration"))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
    }
}
