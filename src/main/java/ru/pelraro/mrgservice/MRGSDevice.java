package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.internal.DeviceImpl;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Information about the device.
 */
public abstract class MRGSDevice {
    private static volatile MRGSDevice instance;

    protected MRGSDevice() {
    }

    public static MRGSDevice getInstance() {
        MRGSDevice result = instance;
        if (result == null) {
            synchronized (MRGSDevice.class) {
                result = instance;
                if (result == null) {
                    instance = result = new DeviceImpl();
                }
            }
        }
        return result;
    }

    public abstract void getSendDictionary(Callback callback);

    public abstract int getStatusBarHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract float getScreenScaleDensity();

    public abstract String getName();

    public abstract String getModel();

    public abstract String getPlatform();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    public abstract String getMacAddressWiFiMD5();

    public abstract String getMacAddressWiFi();

    public abstract String getBuildSerial();

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getAndroidId();

    /**
     * @return 0 - no connection, 1 - mobile, 2 - wifi or ethernet
     */
    public abstract int getReachability();

    public abstract String getCarrier();

    public abstract String getTimeZone();

    public abstract String getLanguage();

    public abstract String getCountry();

    public abstract void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback);

    public abstract String getHwMemoryUse();

    public abstract String getHwMemoryMax();

    public abstract String getAdvertisingId();

    public abstract boolean isAdvertisingIdSet();

    public abstract void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback);

    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback callback);

    public abstract void getVendorId(Context context, OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract boolean isRooted();

    public abstract void openApplicationDetailsSettings(Context context);

    public interface Callback {
        void callback(MRGSMap params);
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String account);
    }

    public interface AdvertisingIdCallback {
        void onSuccess(String advertisingId);

        void onFailure(Exception exception);
    }

    public interface OnVendorIdCallback {
        void onSuccess(String vendorId);

        void onFailure(Exception exception);
    }
}
