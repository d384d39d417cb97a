package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSGeoIpInfo;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Asks the MRGS GEO service for the device's country and region; answers on the UI thread.
 */
final class GeoIpInfoFetcher {
    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();

    static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    void fetchGeoIpInfo(final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSGeoIpInfo info = null;
                MRGSError error = null;
                try {
                    MRGSRestClient client = new MRGSRestClient(((MRGServiceImpl) MRGService.getInstance()).getHost().getGEO());
                    client.Execute(MRGSRestClient.RequestMethod.GET);
                    MRGSMap map = MRGSJson.mapWithString(client.getResponse());
                    if (client.getResponseCode() != 200 || map == null) {
                        error = new MRGSError(client.getResponseCode(), "GeoIp request failed: " + client.getErrorMessage());
                    } else {
                        info = new MRGSGeoIpInfo(map.get("country"), map.get("region"));
                    }
                } catch (Exception e) {
                    MRGSLog.error("GeoIpInfoFetcher failed", e);
                    error = new MRGSError(0, String.valueOf(e.getMessage()));
                }
                final MRGSGeoIpInfo result = info;
                final MRGSError resultError = error;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(result, resultError);
                    }
                });
            }
        });
    }
}
