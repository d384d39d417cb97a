/*
 * Adds shared metadata to a tracker event and then hands the event on. enrich first asks the
 * device singleton for the open UDID, which arrives through a callback. Only inside that callback
 * are the device, session, user, locale, app, time and SDK values written onto the event. The same
 * event object then goes to the caller's consumer.
 */
package ru.pelraro.mrgservice.tracker;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.MRGSApplicationImpl;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class EventEnrichment {

    /**
     * Thirteen parameter keys, each written by exactly one putParam call in enrich.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";


    /**
     * Returns before enrichment finishes, because the consumer runs only when getOpenUDID calls
     * back. Callers must therefore continue their work inside the consumer, not after this call.
     * If the UDID callback never fires, the event is never passed on.
     */
    public static void enrich(final MRGSTrackerEvent event, final Consumer<MRGSTrackerEvent> callback) {

        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {

            @Override
            public void result(String udid) {
                event.putParam(KEY_DEVICE_ID, udid);
                // The cast requires the application singleton to be an MRGSApplicationImpl,
                // because getSessionId is read from that type.
                event.putParam(KEY_SESSION_ID, ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
                event.putParam(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
                event.putParam(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                event.putParam(KEY_IDFA, DeviceUtils.getAdvertisingId());
                event.putParam(KEY_IDFV, DeviceUtils.getVendorId());
                event.putParam(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
                event.putParam(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
                event.putParam(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
                event.putParam(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
                event.putParam(KEY_EVENT_TIME, MRGS.timeUnix()); // Unix timestamp of the event occurrence.
                event.putParam(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
                // A fixed literal, not read at runtime, so the reported SDK version changes only
                // when this string is edited.
                event.putParam(KEY_MRGS_SDK_VERSION, "5.1.1:11352");

                // Called last, so the consumer sees every parameter already set on the same
                // instance that came in.
                callback.accept(event);
            }

        });

    }

}
