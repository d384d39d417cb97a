/*
 * Holds two event types built on MRGSTrackerEvent. ComposableEvent takes its endpoint and
 * parameter map straight from the caller and exposes the endpoint. CustomEvent always posts to the
 * custom-event endpoint and adds its event name to the base parameters.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class MRGSTrackerEvents {

    public static class ComposableEvent extends MRGSTrackerEvent {

        public ComposableEvent(String endpoint, Map<String, Object> params) {
            super(endpoint, params);
        }

        public String getEndpoint() {
            return endpoint;
        }

    }

    public static class CustomEvent extends MRGSTrackerEvent {

        private static final String DEFAULT_ENDPOINT = "/event/custom/add/";
        private static final String DEFAULT_EVENT_NAME = "not_set";

        private static final String PARAM_EVENT_NAME = "eventName";

        private final String eventName;

        public CustomEvent(String eventName) {
            super(DEFAULT_ENDPOINT);
            // Any name that MRGSStringUtils.isNotEmpty rejects is replaced by not_set, so that
            // placeholder is what gets sent and returned.
            this.eventName = MRGSStringUtils.isNotEmpty(eventName) ? eventName : DEFAULT_EVENT_NAME;
        }

        public String getEventName() {
            return eventName;
        }

        @Override
        Map<String, Object> getEventParams() {
            Map<String, Object> params = super.getEventParams();
            TrackerUtils.optParam(params, PARAM_EVENT_NAME, eventName);
            return params;
        }

    }

}
