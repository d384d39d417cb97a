package ru.pelraro.mrgservice.tracker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class TrackerUtils {

    public static void optParam(Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public static void optParams(Map<String, Object> params, Map<String, Object> source) {
        if (source != null && !source.isEmpty()) {
            for (Map.Entry<String, Object> param : source.entrySet()) {
                TrackerUtils.optParam(params, param.getKey(), param.getValue());
            }
        }
    }

    public static void optParams(Map<String, Object> params, String paramsJsonString) {
        if (MRGSStringUtils.isEmpty(paramsJsonString)) {
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(paramsJsonString);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }
        if (json == null) {
            return;
        }
        final Iterator<String> keys = json.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                final Object value = json.get(key);
                TrackerUtils.optParam(params, key, value);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    public static String getString(Map<String, Object> params, String key) {
        try {
            return (String) params.get(key);
        } catch (ClassCastException ignore) {
        }
        return null;
    }

    public static Integer getInt(Map<String, Object> params, String key) {
        try {
            return (Integer) params.get(key);
        } catch (ClassCastException ignore) {
        }
        return null;
    }

    public static Float getFloat(Map<String, Object> params, String key) {
        try {
            return (Float) params.get(key);
        } catch (ClassCastException ignore) {
        }
        return null;
    }

    public static String fixEndpoint(String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        if (!endpoint.endsWith("/")) {
            endpoint = endpoint + "/";
        }
        return endpoint;
    }

    public static int getEventSize(MRGSTrackerEvent event) throws JSONException {
        Charset charset = Charset.forName("utf-8");
        String eventBody = event.toJson().toString();
        return eventBody.getBytes(charset).length;
    }

    public static List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int limit) {
        List<List<MRGSTrackerEvent>> bytesEvents = new ArrayList<>();
        List<MRGSTrackerEvent> buffer = new ArrayList<>();
        bytesEvents.add(buffer);
        int bufferSize = 0;
        for (MRGSTrackerEvent event : events) {
            try {
                final int size = getEventSize(event);
                if (buffer.size() + (bufferSize += size) > limit) {
                    buffer = new ArrayList<>();
                    bytesEvents.add(buffer);
                    bufferSize = size;
                }
                buffer.add(event);
            } catch (Throwable tr) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + tr);
            }
        }
        return bytesEvents;
    }
}
