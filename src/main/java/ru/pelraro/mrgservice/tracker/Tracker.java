package ru.pelraro.mrgservice.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class Tracker {
    protected static final String TAG = "MRGSTracker";
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);
    private static final int MAX_SIZE_TO_SENDING = 20;
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;
    private static volatile Tracker instance;
    private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<>();
    private long lastSentTime = 0;

    Tracker() {
    }

    public static Tracker getInstance() {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    /**
     * Track event.
     * Events are grouped by {@link MRGSTrackerEvent#endpoint}
     */
    public void trackEvent(final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);
        if (event == null) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }
        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }
        EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(final MRGSTrackerEvent event) {
                if (canSendEvent(event)) {
                    synchronized (events) {
                        final String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);
                        List<MRGSTrackerEvent> endpointEvents = events.get(fixedEndpoint);
                        if (endpointEvents == null) {
                            endpointEvents = new ArrayList<>();
                            events.put(fixedEndpoint, endpointEvents);
                        }
                        endpointEvents.add(event);
                        flushIfNeed(endpointEvents);
                    }
                }
            }
        });
    }

    /**
     * Track the current user's profile.
     * The profile is sent as an event of the profile endpoint.
     */
    public void trackUserProfile(final MRGSTrackerUserProfile profile) {
        MRGSLog.vp("MRGSTracker trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }
        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());
        try {
            final String jsonValue = profile.toJson().toString();
            final MRGSTrackerEvent event = new MRGSTrackerEvent(
                    "/event/custom/profile/",
                    jsonValue
            );
            if (canSendEvent(event)) {
                synchronized (events) {
                    final String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);
                    List<MRGSTrackerEvent> endpointEvents = events.get(fixedEndpoint);
                    if (endpointEvents == null) {
                        endpointEvents = new ArrayList<>();
                        events.put(fixedEndpoint, endpointEvents);
                    }
                    endpointEvents.add(event);
                    flushIfNeed(endpointEvents);
                }
            }
        } catch (Exception e) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: " + e);
        }
    }

    private boolean canSendEvent(final MRGSTrackerEvent event) {
        try {
            if (TrackerUtils.getEventSize(event) > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event.toJson());
                return false;
            }
            return true;
        } catch (Throwable tr) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + tr);
            return false;
        }
    }

    /**
     * Flush if needed used when events was changed.
     */
    public void flushIfNeed() {
        flushIfNeed(null);
    }

    private void flushIfNeed(List<MRGSTrackerEvent> events) {
        synchronized (this.events) {
            if (events != null && events.size() >= MAX_SIZE_TO_SENDING || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    /**
     * Flush collected events to MRGService
     */
    public void flush() {
        if (MRGService.getInstance().isInitialized()) {
            synchronized (events) {
                lastSentTime = MRGS.timeUnix();
                final Collection<List<MRGSTrackerEvent>> eventLists = events.values();
                if (eventLists.isEmpty()) {
                    return;
                }
                for (final Map.Entry<String, List<MRGSTrackerEvent>> entry : events.entrySet()) {
                    final String key = entry.getKey();
                    final List<MRGSTrackerEvent> eventList = entry.getValue();
                    if (!eventList.isEmpty()) {
                        sendSafety(key, new ArrayList<>(eventList));
                        eventList.clear();
                    }
                }
            }
        }
    }

    private void sendSafety(final String endpoint, List<MRGSTrackerEvent> events) {
        final List<List<MRGSTrackerEvent>> eventsByBytes = separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE);
        for (List<MRGSTrackerEvent> byteEvents : eventsByBytes) {
            TransferManager.serviceApi().events(endpoint, byteEvents);
        }
    }

    List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int limit) {
        List<List<MRGSTrackerEvent>> bytesEvents = new ArrayList<>();
        List<MRGSTrackerEvent> buffer = new ArrayList<>();
        bytesEvents.add(buffer);
        int bufferSize = 0;
        for (MRGSTrackerEvent event : events) {
            try {
                final int size = TrackerUtils.getEventSize(event);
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
