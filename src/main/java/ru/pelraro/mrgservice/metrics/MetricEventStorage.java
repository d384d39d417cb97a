/*
 * Persists pending metric events in SharedPreferences as one JSON array string, with the array
 * length kept under a separate count key. Adding an event reads the whole array, appends one entry
 * and writes both values back. readAndClear returns everything stored and empties the store. Each
 * public method locks on the storage object, so these read-modify-write steps do not interleave
 * within one instance.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSLog;

final class MetricEventStorage {
  private static final String PREFS_NAME = "mrgs_metric_event_storage";
  private static final String KEY_EVENTS = "events";
  private static final String KEY_COUNT = "count";

  private final Context context;

  MetricEventStorage(Context context) {
    this.context = context;
  }

  private SharedPreferences getPrefs() {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Entries that fail to parse are logged and skipped, and are still removed, because the store is
   * cleared regardless.
   */
  public List<MetricEvent> readAndClear() {
    synchronized (this) {
      List<MetricEvent> events = new ArrayList<MetricEvent>();

      JSONArray array = readEvents();
      for (int i = 0; i < array.length(); i++) {
        try {
          events.add(MetricEvent.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
          MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
        }
      }

      // apply() updates the in-memory preferences at once and writes to disk later, so a following
      // read in this process already sees the cleared state.
      getPrefs().edit()
          .putString(KEY_EVENTS, null)
          .putInt(KEY_COUNT, 0)
          .apply();

      return events;
    }
  }

  /**
   * A missing value reads as "[]". Unparseable data also yields an empty array, and the next
   * addEvent then overwrites it.
   */
  private JSONArray readEvents() {
    String serialized = getPrefs().getString(KEY_EVENTS, "[]");
    try {
      return new JSONArray(serialized);
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  public void addEvent(MetricEvent event) {
    synchronized (this) {
      JSONArray array = readEvents();
      try {
        array.put(event.toJson());

        getPrefs().edit()
            .putString(KEY_EVENTS, array.toString())
            .putInt(KEY_COUNT, array.length())
            .apply();
      } catch (JSONException e) {
        MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
      }
    }
  }

  /**
   * Reads the stored count rather than parsing the array.
   */
  public int getCount() {
    synchronized (this) {
      return getPrefs().getInt(KEY_COUNT, 0);
    }
  }
}
