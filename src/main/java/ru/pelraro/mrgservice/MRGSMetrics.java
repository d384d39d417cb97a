package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsCenter;

/**
 * Metrics of the game, sent to the MRGS server.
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
    }
}
