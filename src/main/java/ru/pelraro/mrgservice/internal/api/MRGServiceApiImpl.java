package ru.pelraro.mrgservice.internal.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Builds the REST requests and queues them through {@link TransferManager}.
 */
public final class MRGServiceApiImpl implements MRGServiceApi {
    private final String appId;
    private final MRGSHost host;

    public MRGServiceApiImpl(String appId, MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config() {
        TransferManager.sendNow(new HttpRequest.Builder()
                .url(host.config(appId))
                .get()
                .build());
    }

    @Override
    public void metrics(List<MetricEvent> events) {
        try {
            JSONArray array = new JSONArray();
            for (MetricEvent event : events) {
                array.put(event.toJson());
            }
            TransferManager.addRequestToBuffer(jsonPost(host.metrics(appId), array));
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi metrics failed: " + e);
        }
    }

    @Override
    public void events(String endpoint, List<MRGSTrackerEvent> events) {
        try {
            JSONArray array = new JSONArray();
            for (MRGSTrackerEvent event : events) {
                array.put(event.toJson());
            }
            TransferManager.addRequestToBuffer(jsonPost(host.events(appId, endpoint), array));
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi events failed: " + e);
        }
    }

    private static HttpRequest jsonPost(String url, JSONArray body) {
        return new HttpRequest.Builder()
                .url(url)
                .mediaType(MediaType.APPLICATION_JSON)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .persistent(true)
                .build();
    }
}
