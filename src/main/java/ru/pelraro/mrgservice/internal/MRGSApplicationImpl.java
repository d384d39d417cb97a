package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

public final class MRGSApplicationImpl extends MRGSApplication {
    private static final String KEY_REGISTERED = "MRGSApplicationRegistered";

    private volatile String appId;
    private volatile String appSecret;
    private volatile String sessionId = MRGS.generateUniqueId();
    private volatile boolean sessionActive = false;
    private volatile String sessionDate = today();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    public void startSession() {
        sessionId = MRGS.generateUniqueId();
        sessionDate = today();
        sessionActive = true;
        MRGSLog.d("MRGSApplication session started: " + sessionId);
    }

    public void endSession() {
        sessionActive = false;
        MRGSLog.d("MRGSApplication session ended: " + sessionId);
    }

    /**
     * Starts a new session when the day changes while the app is active.
     */
    public void dateChange() {
        if (sessionActive && !today().equals(sessionDate)) {
            startSession();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return true when the application is registered for the first time on this device
     */
    public boolean registerApplication() {
        if (MRGS.getUserDefaults(KEY_REGISTERED, false)) {
            return false;
        }
        MRGS.setUserDefaults(KEY_REGISTERED, true);
        return true;
    }

    @Override
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @Override
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    @Override
    public String getApplicationBundleName() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getPackageName() : "";
    }

    private static PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            MRGSLog.error("MRGSApplication couldn't read package info: " + e);
            return null;
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
