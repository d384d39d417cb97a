package ru.pelraro.mrgservice.tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An event for {@link MRGSTracker}, sent to its endpoint with its params.
 */
public class MRGSTrackerEvent {
    final String endpoint;
    private final Map<String, Object> params = new HashMap<>();

    public MRGSTrackerEvent(String endpoint) {
        this.endpoint = endpoint;
    }

    public MRGSTrackerEvent(String endpoint, Map<String, Object> params) {
        this(endpoint);
        TrackerUtils.optParams(this.params, params);
    }

    public MRGSTrackerEvent(String endpoint, String jsonParams) {
        this(endpoint);
        TrackerUtils.optParams(this.params, jsonParams);
    }

    void putParam(String key, Object value) {
        synchronized (params) {
            TrackerUtils.optParam(params, key, value);
        }
    }

    Map<String, Object> getEventParams() {
        synchronized (params) {
            return new HashMap<>(params);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> param : getEventParams().entrySet()) {
            json.put(param.getKey(), param.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{endpoint='" + endpoint + "', params=" + getEventParams() + "}";
    }
}
