package ru.pelraro.mrgservice.internal.api;

import java.util.List;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Requests of the MRGS REST API.
 */
public interface MRGServiceApi {
    void config();

    void metrics(List<MetricEvent> events);

    void events(String endpoint, List<MRGSTrackerEvent> events);
}
