/*
 * Adds device, user and app context to a metric event before it is stored. The device id arrives
 * through an asynchronous callback. Only inside that callback are the other values gathered, added
 * to a copy of the event, and the rebuilt event handed to the consumer.
 */
package ru.pelraro.mrgservice.metrics;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class MetricEventEnrichment {
  private static final String KEY_DEVICE_ID = "deviceId";
  private static final String KEY_USER_ID = "userId";
  private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";

  private static final String KEY_IDFA = "idfa";
  private static final String KEY_IDFV = "idfv";
  private static final String KEY_COUNTRY = "country";
  private static final String KEY_LANGUAGE = "language";

  private static final String KEY_APP_VERSION = "appVersion";
  private static final String KEY_APP_BUILD = "appBuild";

  /**
   * The consumer runs from the device-id callback, not necessarily on the caller's thread. The
   * event passed in is never modified; a new event with the extra fields is produced.
   */
  public static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
    MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
      @Override
      public void result(String uuid) {
        // Any lookup returning null, such as an advertising id reported as invalid by DeviceUtils,
        // is left out of the event rather than stored as null. The copied eventTime keeps the
        // original event's time.
        MetricEvent.Builder enriched = event.newBuilder()
            .putOpt(KEY_DEVICE_ID, uuid)
            .putOpt(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId())
            .putOpt(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId())
            .putOpt(KEY_IDFA, DeviceUtils.getAdvertisingId())
            .putOpt(KEY_IDFV, DeviceUtils.getVendorId())
            .putOpt(KEY_COUNTRY, MRGSDevice.getInstance().getCountry())
            .putOpt(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage())
            .putOpt(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion())
            .putOpt(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
        consumer.accept(enriched.build());
      }
    });
  }
}
