/*
 * Base for event types that collect parameters in a shared string-keyed map. Every putParam
 * overload goes through one private method that silently skips null keys and null values, and a
 * later put under the same key replaces the earlier value.
 */
package ru.pelraro.mrgservice.metrics;

import java.util.HashMap;
import java.util.Map;

abstract class Event {
  protected final Map<String, Object> params = new HashMap<String, Object>();

  protected void putParam(String key, String value) {
    putParamInternal(key, value);
  }

  protected void putParam(String key, int value) {
    putParamInternal(key, value);
  }

  protected void putParam(String key, float value) {
    putParamInternal(key, value);
  }

  /**
   * Copies the entries one at a time, so null keys and values in the given map are skipped, not
   * stored.
   */
  protected void putParam(Map<String, Object> params) {
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      putParamInternal(entry.getKey(), entry.getValue());
    }
  }

  private void putParamInternal(String key, Object value) {
    if (key == null || value == null) return;

    params.put(key, value);
  }
}
