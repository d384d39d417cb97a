package ru.pelraro.mrgservice.metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;

/**
 * Represents one metric as a flat map of parameters built with Builder, stored as JSON and read
 * back with fromJson. A builder starts from either a string metric code or an int metric id, with
 * value 1, level 0 and objectId 0 as defaults. build() stamps the current Unix time as eventTime
 * unless one is already present. newBuilder copies an existing event so more fields can be added
 * without changing the original event.
 */
public final class MetricEvent {
  final Map<String, Object> params;

  private static final int DEFAULT_VALUE = 1;
  private static final int DEFAULT_LEVEL = 0;
  private static final int DEFAULT_OBJECT_ID = 0;

  private static final String KEY_METRIC_CODE = "metricCode";
  private static final String KEY_METRIC_ID = "metricId";
  private static final String KEY_VALUE = "value";
  private static final String KEY_LEVEL = "level";
  private static final String KEY_OBJECT_ID = "objectId";
  private static final String KEY_EVENT_TIME = "eventTime";

  private MetricEvent(Builder builder) {
    this.params = new HashMap<String, Object>(builder.params);
  }

  /**
   * Rebuilds an event from stored JSON, copying every key that has a non-null value.
   */
  private MetricEvent(JSONObject json) throws JSONException {
    this.params = new HashMap<String, Object>();

    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = json.opt(key);
      if (key == null || value == null) {
        continue;
      }

      params.put(key, value);
    }
  }

  public static Builder newEvent(String code) {
    return new Builder(code);
  }

  public static Builder newEvent(int id) {
    return new Builder(id);
  }

  /**
   * Every constructor that starts a new event chains to the no-argument one, so the defaults exist
   * before the code or id is added.
   */
  public static class Builder {
    private final Map<String, Object> params;

    private Builder() {
      this.params = new HashMap<String, Object>();
      this.params.put(KEY_VALUE, DEFAULT_VALUE);
      this.params.put(KEY_LEVEL, DEFAULT_LEVEL);
      this.params.put(KEY_OBJECT_ID, DEFAULT_OBJECT_ID);
    }

    /**
     * Copies the event's map, including its eventTime, so building from this builder keeps the
     * original time instead of stamping a new one.
     */
    private Builder(MetricEvent event) {
      this.params = new HashMap<String, Object>(event.params);
    }

    private Builder(String code) {
      this();

      params.put(KEY_METRIC_CODE, code);
    }

    private Builder(int id) {
      this();

      params.put(KEY_METRIC_ID, id);
    }

    public Builder setValue(int value) {
      this.params.put(KEY_VALUE, value);
      return this;
    }

    public Builder setLevel(int level) {
      this.params.put(KEY_LEVEL, level);
      return this;
    }

    public Builder setObjectId(int objectId) {
      this.params.put(KEY_OBJECT_ID, objectId);
      return this;
    }

    /**
     * Package-private: only code in this package can add arbitrary keys. Null values are ignored,
     * so callers can pass optional lookups directly.
     */
    Builder putOpt(String key, Object value) {
      if (key == null || value == null) return this;

      params.put(key, value);
      return this;
    }

    public MetricEvent build() {
      final MetricEvent event = new MetricEvent(this);
      // Checks the built event, not the builder, so the builder's map never receives eventTime and
      // can be reused to build more events with fresh times.
      if (!event.params.containsKey(KEY_EVENT_TIME)) {
        event.params.put(KEY_EVENT_TIME, MRGS.timeUnix());
      }

      return event;
    }
  }

  static MetricEvent fromJson(JSONObject object) throws JSONException {
    return new MetricEvent(object);
  }

  /**
   * putOpt omits entries whose key or value is null.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      json.putOpt(entry.getKey(), entry.getValue());
    }
    return json;
  }

  Builder newBuilder() {
    return new Builder(this);
  }
}
