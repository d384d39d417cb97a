package ru.pelraro.mrgservice.tracker;

/**
 * <p>
 * The system for collecting analytical data about the gameplay.
 * The running app sends events to the server.
 * The common meta-info is automatically added to each event.
 * </p>
 */
public final class MRGSTracker {

    /**
     * Only static entry points; this class is never instantiated.
     */
    private MRGSTracker() {
    }

    /**
     * <p>
     * Send event to the server.
     * For example:
     * <pre>{@code
     *      MRGSTracker.trackEvent(new MRGSTrackerEvents.CustomEvent("event-name"));
     * }</pre>
     *
     * @see MRGSTrackerEvent
     */
    public static void trackEvent(MRGSTrackerEvent event) {
        // Forwards to the shared Tracker instance. This class holds no state of its own.
        Tracker.getInstance().trackEvent(event);
    }

    /**
     * Sends user profile to the server.
     * For example:
     * <pre>{@code
     *      MRGSTrackerUserProfile profile = new MRGSTrackerUserProfile();
     *      profile.setProfileStringN("...") // where N - 1..20
     *      profile.setProfileIntN(10) // where N - 1..10
     *      profile.setProfileFloatN(1.2f) // where N - 1..10
     *      MRGSTracker.trackUserProfile(profile);
     * }</pre>
     *
     * @see MRGSTrackerUserProfile
     */
    public static void trackUserProfile(MRGSTrackerUserProfile profile) {
        // Same forwarding as trackEvent, for profile updates.
        Tracker.getInstance().trackUserProfile(profile);
    }

}
