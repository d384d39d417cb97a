package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerWrapper;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsCenter;

/**
 * Metrics of the game, sent to the MRGS server, and to MyTracker when it forwards metrics.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricsCenter.getInstance().addEvent(MetricEvent.newEvent(metricId)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build());
        if (((MyTrackerWrapper) MRGSMyTracker.getInstance()).isForwardMetricsEnabled()) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("metricId", String.valueOf(metricId));
            attributes.put("value", String.valueOf(value));
            attributes.put("level", String.valueOf(level));
            attributes.put("objectId", String.valueOf(objectId));
            MRGSMyTracker.getInstance().trackEvent("mrgs_metric", attributes);
        }
    }
}
