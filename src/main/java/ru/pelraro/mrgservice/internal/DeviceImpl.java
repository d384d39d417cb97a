/*
 * Supplies device, display, network, identifier and memory facts through MRGSDevice's API, reading
 * Android system services, Build constants and /proc files on demand. Most getters cache their
 * first usable result in instance fields, and every display value comes from one cached
 * DisplayMetrics. Total memory, root detection and advertising or vendor id fetches run on a
 * background thread via MRGSThreadUtil; the id methods post their callbacks to the UI thread.
 * getSendDictionary waits for the OpenUDID, then gathers the other getters into one MRGSMap for
 * its callback.
 */
package ru.pelraro.mrgservice.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSGeoIpInfo;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * The context is fetched from MRGService.getAppContext() on each use rather than stored, so the
 * service's app context must be set before these getters run.
 */
public final class DeviceImpl extends MRGSDevice {
    private static final String DEFAULT_SYSTEM_NAME = "Android";

    /**
     * Zero marks a display value not yet read, so a metric that really is zero is read again on
     * every call.
     */
    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0;
    private float screenDpiY = 0;
    private float screenScaledDensity = 0;
    private DisplayMetrics _displayMetrics = null;
    private String _androidId = null;
    /**
     * Written by the background task in retrieveGoogleAdvertisingId and read by later calls, hence
     * volatile; hasGoogleAdvertisingId becomes true only after a non-null id was fetched.
     */
    private volatile String googleAdvertisingId;
    private volatile boolean hasGoogleAdvertisingId;
    /**
     * Null until isRooted() first runs, then false until the background scan finds an su binary
     * and sets it to true; volatile because that scan writes from another thread.
     */
    private volatile Boolean isRooted = null;
    private String _macAddress = null;
    private String _macAddressMD5 = null;
    private String _carrier = null;
    private String _model = null;
    private String _openUDID = null;
    /**
     * Filled by the background /proc/meminfo read; _memoryMaxRunning keeps a second read from
     * being scheduled while one is pending.
     */
    private volatile String _memoryMax = null;
    private volatile boolean _memoryMaxRunning = false;
    private String _memoryUse = null;

    @Override
    public void getSendDictionary(final Callback callback) {
        MRGSLog.function();
        // The map is built only once the OpenUDID is known, so the callback runs wherever OpenUDID
        // delivers it, or right away when the id is already cached.
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String udid) {
                MRGSMap map = new MRGSMap();
                map.addObject("openUDID", udid);
                map.addObject("udid", getDeviceIdOrUUID());
                if (DeviceUtils.hasAdvertisingId()) {
                    map.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId()) {
                    map.addObject("identifierForVendor", DeviceUtils.getVendorId());
                }
                map.addObject("language", getLanguage());
                map.addObject("country", getCountry());
                map.addObject("systemVersion", getSystemVersion());
                map.addObject("name", getName());
                map.addObject("model", getModel());
                map.addObject("localizedModel", getModel());
                map.addObject("systemName", getSystemName());
                // Can be null on the first call, because getHwMemoryMax only schedules its
                // background read then and returns before it finishes.
                map.addObject("memoryMax", getHwMemoryMax());
                map.addObject("memoryUse", getHwMemoryUse());
                // Screen size reuses the application size, so both pairs of keys carry the same
                // pixel values.
                map.addObject("screenWidth", getScreenWidth());
                map.addObject("screenHeight", getScreenHeight());
                map.addObject("applicationWidth", getApplicationWidth());
                map.addObject("applicationHeight", getApplicationHeight());
                map.addObject("screenScale", 1);
                map.addObject("scaleDensity", getScreenScaleDensity());
                map.addObject("screenDpiX", getScreenDpiX());
                map.addObject("screenDpiY", getScreenDpiY());
                map.addObject("currentTime", MRGS.timeUnix());
                map.addObject("timeZone", getTimeZone());
                map.addObject("platform", getPlatform());
                map.addObject("reachability", getReachability());
                map.addObject("carrier", getCarrier());
                if (DeviceUtils.isTestDevice()) {
                    map.addObject("testDevice", 1);
                }

                // isRooted() answers false until its background scan has finished, so a dictionary
                // built early can send "0" on a rooted device.
                map.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(map);
            }
        });
    }

    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        if (getDisplayMetrics() != null) {
            // Converts a fixed 25 dp to pixels and rounds up, e.g. density 2.625 gives 65.625,
            // returned as 66; without metrics the result is 0.
            return (int) Math.ceil(25 * getDisplayMetrics().density);
        }
        return 0;
    }


    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        if (applicationWidth == 0 && getDisplayMetrics() != null) {
            applicationWidth = getDisplayMetrics().widthPixels;
        }
        return applicationWidth;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        if (applicationHeight == 0 && getDisplayMetrics() != null) {
            applicationHeight = getDisplayMetrics().heightPixels;
        }
        return applicationHeight;
    }

    @Override
    public int getScreenWidth() {
        MRGSLog.function();
        return getApplicationWidth();
    }

    @Override
    public int getScreenHeight() {
        MRGSLog.function();
        return getApplicationHeight();
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        if (screenDpiX == 0 && getDisplayMetrics() != null) {
            screenDpiX = getDisplayMetrics().xdpi;
        }
        return screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        if (screenDpiY == 0 && getDisplayMetrics() != null) {
            screenDpiY = getDisplayMetrics().ydpi;
        }
        return screenDpiY;
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        if (screenScaledDensity == 0 && getDisplayMetrics() != null) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaledDensity;
    }

    /**
     * Resolved once through the application context and cached; if the context is missing or the
     * lookup throws, null is returned and the next call tries again.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (_displayMetrics == null) {
            try {
                Context context = getContext();
                if (context != null) {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        _displayMetrics = appContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable e) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + e.getMessage(), e);
            }
        }
        return _displayMetrics;
    }

    @Override
    public String getName() {
        MRGSLog.function();
        return getModel();
    }

    @Override
    public String getModel() {
        MRGSLog.function();
        if (_model == null) {
            // Built once from Build.MANUFACTURER and Build.MODEL joined by a space; getName()
            // returns the same string.
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    @Override
    public String getPlatform() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public String getSystemName() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    @Override
    public void getOpenUDID(final CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");
        // A cached id is handed back synchronously on the caller's thread.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }

        final Context context = MRGService.getAppContext();
        if (context != null) {
            OpenUDID.getInstance().retrieveOpenUDID(context, new Consumer<String>() {
                @Override
                public void accept(String openUDID) {
                    // Cached here so later calls skip OpenUDID; with a null context nothing is
                    // cached and a later call tries again.
                    _openUDID = openUDID;
                    callback.result(openUDID);
                }
            });
        } else {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
        }
    }

    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        // Computed afresh on every call and sent as "udid", separate from the cached OpenUDID.
        return OpenUDID.getInstance().generateDeviceIdDefault(getContext());
    }

    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        // Only a non-empty MAC is hashed and cached; an empty MAC leaves the field null, so the
        // method returns null and retries next time.
        if (_macAddressMD5 == null) {
            String mac = getMacAddressWiFi();
            if (MRGSStringUtils.isNotEmpty(mac)) {
                return _macAddressMD5 = MRGS.md5(mac);
            }
        }
        return _macAddressMD5;
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();

        String result = "";
        try {
            if (_macAddress == null) {
                WifiManager wifiMan;
                try {
                    // If the WifiManager can't be obtained the method returns "" without caching
                    // anything.
                    wifiMan = ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                } catch (Exception e) {
                    return "";
                }

                // A null anywhere in this chain throws into the outer catch, so the result stays
                // "" and _macAddress stays null for a retry.
                _macAddress = wifiMan.getConnectionInfo().getMacAddress().toUpperCase();
            }

            result = _macAddress;
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    public String getBuildSerial() {
        MRGSLog.function();
        return Build.SERIAL;
    }

    @Override
    public void getGoogleAccountAsync(final Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();
        // Below Android N no chooser is shown and the listener receives null at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            listener.onGoogleAccountReceived(null);
            return;
        }
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // Registered before startActivityForResult so the result can't arrive first; request code
        // 10012 links the listener to that launch.
        service.registerResultListener(new OnActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == 10012) {
                    // Removed on the first result with code 10012; a result other than OK or
                    // CANCELED, or OK with null data, produces no callback.
                    service.unregisterResultListener(this);
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        // Null if the returned intent carries no account name extra; a cancel is
                        // reported as "" instead.
                        listener.onGoogleAccountReceived(email);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        listener.onGoogleAccountReceived("");
                        MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                    }
                }
            }
        });

        // The chooser lists only accounts of type "com.google", with no preselected account or
        // extra options.
        final Intent intent = AccountManager.newChooseAccountIntent(
                null, null,
                new String[]{"com.google"},
                null, null,
                null, null
        );
        activity.startActivityForResult(intent, 10012);
    }

    @Override
    public String getAndroidId() {
        MRGSLog.function();
        if (_androidId == null) {
            // A null from Settings is cached as "", so the lookup happens at most once per
            // instance once it returns.
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_androidId == null) {
                _androidId = "";
            }
        }
        return _androidId;
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        return reachability(getContext());
    }

    private int reachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = ConnectivityManager.TYPE_DUMMY;
        boolean isWiFi = false;

        boolean isConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // type and isWiFi are overwritten for each connected network, so the last connected
            // network in the list decides the result.
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.isConnected()) {
                    isConnected = true;
                    type = info.getType();
                    isWiFi = isFastInternet(type);
                }
            }
        } else {
            // Before Lollipop the older getAllNetworkInfo array is used; a null array leaves the
            // device counted as disconnected.
            final NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo ni : info) {
                    if (ni.isConnected()) {
                        isConnected = true;
                        type = ni.getType();
                        isWiFi = isFastInternet(type);
                    }
                }
            }
        }

        if (isConnected) {
            // 2 when the deciding network is WiFi, mobile or ethernet, 1 for another connected
            // type such as Bluetooth, 0 when none is connected.
            return isWiFi ? 2 : 1;
        }

        return 0;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        // Cached even when empty, so a SIM inserted later is not seen by this instance.
        if (_carrier == null) {
            try {
                _carrier = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
            } catch (Throwable e) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
            }
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    @Override
    public String getTimeZone() {
        MRGSLog.function();
        // Current offset in minutes, e.g. UTC+5:30 gives 330, so hour 5 and minute 30 format as
        // "+0530".
        int gmt_offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
        int hour = Math.abs((gmt_offset / 60));
        int minute = Math.abs(gmt_offset % 60);
        // hour and minute are absolute, so the sign comes from gmt_offset: -210 minutes gives 3
        // and 30, formatted as "-0330".
        return String.format(Locale.ENGLISH, "%s%02d%02d",
                gmt_offset >= 0 ? "+" : "-",
                hour,
                minute
        );
    }

    @Override
    public String getLanguage() {
        MRGSLog.function();
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        String country = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Tries the network country first, then the SIM country, then the default locale,
                // taking the first non-empty one.
                country = telephonyManager.getNetworkCountryIso();
                if (country == null || country.length() < 1) {
                    country = telephonyManager.getSimCountryIso();
                }
            }
        } catch (Throwable e) {
            Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
        }

        if (country == null || country.length() < 1) {
            if (Locale.getDefault() != null) {
                country = Locale.getDefault().getCountry();
            }
        }

        if (country != null) {
            // Normalised to upper case, e.g. "de" becomes "DE"; a null anywhere yields "".
            country = country.toUpperCase();
        } else {
            country = "";
        }

        return country;
    }

    @Override
    public void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        // The callback is checked with Preconditions.checkNotNull before the request is delegated
        // to GeoIpInfoFetcher's default instance.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        if (_memoryUse == null) {
            // Cached until updateHwMemoryUse clears it, so repeated calls report the first
            // measurement.
            final ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

            int memoryInfoValue = 0;

            if (processInfos != null) {
                // Only this app's own pid is kept, so the map holds at most one process.
                Map<Integer, String> appProcessInfoMap = new TreeMap<>();

                for (ActivityManager.RunningAppProcessInfo currentAppInfo : processInfos) {
                    if (currentAppInfo.pid == android.os.Process.myPid()) {
                        appProcessInfoMap.put(currentAppInfo.pid, currentAppInfo.processName);
                    }
                }

                for (Integer currentProcessID : appProcessInfoMap.keySet()) {
                    Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{currentProcessID});
                    if (memoryInfo != null) {
                        for (Debug.MemoryInfo memInfo : memoryInfo) {
                            // Total PSS in kB converted to MB, e.g. 153600 kB gives 150; if
                            // several entries came back, the last one wins.
                            memoryInfoValue = memInfo.getTotalPss() / 1024;
                        }
                    }
                }

                _memoryUse = "" + memoryInfoValue;
            } else {
                // A null process list is reported as "0".
                _memoryUse = "0";
            }
        }
        return _memoryUse;
    }

    /**
     * Clears the cached value and measures again, so the next getHwMemoryUse call returns the new
     * figure.
     */
    public void updateHwMemoryUse() {
        _memoryUse = null;
        getHwMemoryUse();
    }

    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();

        // The first call only schedules the read and returns null; callers see a value once the
        // background task has stored it.
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;

            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    long ttlMem = 0;
                    RandomAccessFile procMeminfo = null;
                    try {
                        procMeminfo = new RandomAccessFile("/proc/meminfo", "r");
                        // memTotal, memFree, buffers, cached 4 строки
                        long mems[] = new long[4];
                        for (int i = 0; i < mems.length; i++) {
                            // Each line's text after the colon, without "kB", is parsed, e.g.
                            // "MemTotal: 3906720 kB" gives 3906720.
                            mems[i] = Long.parseLong(procMeminfo.readLine().split(":")[1].replace("kB", "").trim());
                        }

                        // MemTotal in kB converted to MB, e.g. 3906720 gives 3815; the free total
                        // is only logged.
                        ttlMem = mems[0] / 1024;
                        long ttlFree = (mems[1] + mems[2] + mems[3]) / 1024;

                        MRGSLog.d("total " + ttlMem + " free " + ttlFree + " rate " + (int) ((float) (ttlMem - ttlFree) / ttlMem * 100));
                    } catch (Exception e) {
                        Log.e("MRGService", e.getMessage(), e);
                    } finally {
                        if (procMeminfo != null) {
                            try {
                                procMeminfo.close();
                            } catch (IOException e) {
                                Log.e("MRGService", e.getMessage(), e);
                            }
                        }

                        // Set in finally, so a failed read stores "0" and clears the running flag;
                        // because the field is then non-null, no new read starts.
                        _memoryMax = "" + ttlMem;
                        _memoryMaxRunning = false;
                    }
                }
            });
        }

        return _memoryMax;
    }

    @Override
    public String getAdvertisingId() {
        MRGSLog.function();
        // Returns whatever id the wrapper currently holds, without fetching one.
        final IdClient idClient = AdvertisingIdClientWrapper.getClient();
        return idClient.getId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    @Override
    public void retrieveGoogleAdvertisingId(final AdvertisingIdCallback callback) {
        MRGSLog.function();
        // Even the cached answer is delivered through the UI thread, so callers always get the
        // callback on the UI thread.
        if (hasGoogleAdvertisingId) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(googleAdvertisingId);
                }
            });
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final IdClient idClient = GoogleAdvertisingIdClient.getClient();
                    final IdClient.Info info = idClient.getInfo(getContext());
                    googleAdvertisingId = info.getId();
                    // A null id isn't remembered, so the next call fetches again.
                    hasGoogleAdvertisingId = (googleAdvertisingId != null);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //noinspection ConstantConditions
                            callback.onSuccess(googleAdvertisingId);
                        }
                    });

                } catch (NoClassDefFoundError err) {
                    // A NoClassDefFoundError, raised when Play Services classes are absent,
                    // reaches the callback wrapped as a ClassNotFoundException.
                    Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found!" +
                            " Could not retrieve Advertising ID: " + err.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                        }
                    });
                } catch (final Exception ex) {
                    Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + ex.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ex);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        MRGSLog.function();
        final IdClient client = AdvertisingIdClientWrapper.getClient();

        final String advertisingId = client.getId();
        // A null or empty id triggers a background fetch; the fetched id is passed on but not
        // stored here.
        if (MRGSStringUtils.isNotEmpty(advertisingId)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(advertisingId);
                }
            });
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final IdClient.Info info = client.getInfo(context);
                    final String id = info.getId();

                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(id);
                        }
                    });

                } catch (NoClassDefFoundError err) {
                    Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + err.getMessage());

                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                        }
                    });
                } catch (final Exception ex) {
                    Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + ex.getMessage());

                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ex);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getVendorId(final Context context, final OnVendorIdCallback callback) {
        MRGSLog.function();
        final IdClient client = VendorIdClientWrapper.getClient();

        final String vendorId = client.getId();

        // Same flow as getAdvertisingId: a held id is posted at once, otherwise the vendor client
        // is queried in the background.
        if (MRGSStringUtils.isNotEmpty(vendorId)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(vendorId);
                }
            });

            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final IdClient.Info info = client.getInfo(context);
                    final String id = info.getId();

                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(id);
                        }
                    });

                } catch (NoClassDefFoundError err) {
                    Log.v("MRGSDevice", "getVendorId failed, cause: " + err.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                        }
                    });

                } catch (final Exception ex) {
                    Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + ex.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ex);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        return VendorIdClientWrapper.getClient().hasId();
    }

    @Override
    public boolean isRooted() {
        MRGSLog.function();

        if (isRooted == null) {
            // TODO сделать отдельный класс RootDetector
            isRooted = false;

            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Any one hit among the three checks marks the device rooted and ends the
                    // scan.
                    if (new File("/system/app/Superuser.apk").exists()) {
                        isRooted = true;
                        return;
                    }

                    final String pathValue = System.getenv("PATH");
                    if (pathValue != null) {
                        // Each PATH entry is checked for an su file.
                        String[] paths = pathValue.split(":");
                        if (isSuExists(paths)) {
                            isRooted = true;
                            return;
                        }

                        // если не нашли, поищем su еще в этом
                        paths = new String[]{
                                "/sbin/",
                                "/system/bin/",
                                "/system/xbin/",
                                "/data/local/xbin/",
                                "/data/local/bin/",
                                "/system/sd/xbin/",
                                "/system/bin/failsafe/",
                                "/data/local/"
                        };
                        // This fixed directory list is searched only inside the PATH branch, so
                        // without a PATH variable only the Superuser.apk check runs.
                        if (isSuExists(paths)) {
                            isRooted = true;
                            return;
                        }
                    }
                }
            });
        }

        return isRooted;
    }

    private static boolean isSuExists(String[] paths) {
        for (String path : paths) {
            // Adds a missing trailing slash, so "/system/bin" is checked as "/system/bin/su".
            path = path.endsWith("/") ? path : path + "/";
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    //
    // Helpers
    //

    private Context getContext() {
        // Looked up on every call, so a context set after construction is picked up.
        return MRGService.getAppContext();
    }

    @Override
    public void openApplicationDetailsSettings(Context context) {
        MRGSLog.function();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The new-task flag lets a context that is not an Activity start the settings screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The data URI is "package:" plus the caller's package name, which opens that app's
        // details page.
        i.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(i);
    }

    /**
     * WiFi, mobile and ethernet all count as fast and make reachability report 2; any other type
     * reports 1.
     */
    private static boolean isFastInternet(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            default:
                return false;
        }
    }
}
