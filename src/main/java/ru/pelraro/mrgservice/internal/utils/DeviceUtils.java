/*
 * Wraps device lookups so callers get a plain value or false instead of a sentinel or an
 * exception. The advertising and vendor getters ask their client for an id, then treat both null
 * and any entry of IdClient.INVALID_IDS as "no id". The two boolean checks turn reachability and
 * test-device status into false whenever the underlying call throws.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;

public final class DeviceUtils {
  /**
   * Returns null both when the client has no id and when it reports a listed invalid id, so
   * callers can use a single null check.
   */
  public static String getAdvertisingId() {
    String advertisingId = AdvertisingIdClientWrapper.getClient().getId();

    if (advertisingId == null || IdClient.INVALID_IDS.contains(advertisingId)) {
      return null;
    }

    return advertisingId;
  }

  /**
   * Applies the same test as getAdvertisingId but fetches the id again, so the two calls are
   * separate lookups.
   */
  public static boolean hasAdvertisingId() {
    String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
    return advertisingId != null && !IdClient.INVALID_IDS.contains(advertisingId);
  }

  public static String getVendorId() {
    String vendorId = VendorIdClientWrapper.getClient().getId();

    if (vendorId == null || IdClient.INVALID_IDS.contains(vendorId)) {
      return null;
    }

    return vendorId;
  }

  public static boolean hasVendorId() {
    String vendorId = VendorIdClientWrapper.getClient().getId();
    return vendorId != null && !IdClient.INVALID_IDS.contains(vendorId);
  }

  /**
   * A reachability value of zero means no network; any other value counts as available.
   */
  public static boolean isNetworkAvailable() {
    boolean result = false;

    try {
      result = MRGSDevice.getInstance().getReachability() != 0;
    } catch (Exception ex) {
      // treated as no network
    }

    return result;
  }

  /**
   * Any exception, for example when the service is not yet set up, is reported as "not a test
   * device".
   */
  public static boolean isTestDevice() {
    try {
      return MRGService.getInstance().isTestDevice();
    } catch (Exception err) {
      return false;
    }
  }

  private DeviceUtils() {}
}
