package ru.pelraro.mrgservice.gdpr.internal.statistics;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.internal.VersionHandler;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

/**
 * Sends the agreement events through the transfer manager. Events made before MRGService is
 * initialized are kept and sent by {@link #resendUnsentEvents()}, which the module calls once MRGService starts.
 */
public final class GDPREventManager implements EventManager {
    private static final String PREFS_NAME = "mrgsgdpr.events";
    private static final String KEY_EVENTS = "unsent_events";

    private static final String ACTION_OPEN = "GDPROpenAgreement";
    private static final String ACTION_ACCEPT = "GDPRAcceptAgreement";

    private final VersionHandler versionHandler;

    public GDPREventManager(VersionHandler versionHandler) {
        this.versionHandler = versionHandler;
    }

    @Override
    public void sendOpenAgreementEvent(String appId) {
        MRGSMap params = new MRGSMap();
        params.put("appId", appId);
        params.put("version", versionHandler.getAgreementVersion());
        params.put("time", MRGS.timeUnix());

        send(ACTION_OPEN, params);
    }

    @Override
    public void sendAcceptAgreementEvent(String appId, boolean accepted, String country, boolean advertising) {
        MRGSMap params = new MRGSMap();
        params.put("appId", appId);
        params.put("version", versionHandler.getAgreementVersion());
        params.put("time", MRGS.timeUnix());
        params.put("accepted", accepted ? 1 : 0);
        params.put("country", country);
        params.put("advertising", advertising ? 1 : 0);

        send(ACTION_ACCEPT, params);
    }

    @Override
    public synchronized void resendUnsentEvents() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_NAME);
        MRGSList events = loadEvents(prefs);
        prefs.edit().remove(KEY_EVENTS).apply();
        MRGSLog.vp("GDPREventManager resend events: " + events.size());
        for (Object event : events) {
            MRGSTransferManager.addToSendingBuffer((MRGSMap) event);
        }
    }

    private synchronized void send(String action, MRGSMap params) {
        MRGSMap event = new MRGSMap();
        event.put("GET", new MRGSMap("action", action));
        event.put("POST", params);

        if (MRGService.getInstance().isInitialized()) {
            MRGSTransferManager.addToSendingBuffer(event);
            return;
        }

        MRGSLog.vp("GDPREventManager MRGService is not initialized, keep event: " + action);
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_NAME);
        MRGSList events = loadEvents(prefs);
        events.add(event);
        prefs.edit().putString(KEY_EVENTS, MRGSJson.stringWithList(events)).apply();
    }

    private static MRGSList loadEvents(SharedPreferences prefs) {
        MRGSList events = MRGSJson.listWithString(prefs.getString(KEY_EVENTS, "[]"));
        return events != null ? events : new MRGSList();
    }
}
