/*
 * Builds an immutable snapshot of the remote configuration from a JSON object. The constructor
 * reads each known key once with org.json opt lookups, so a missing or mistyped key falls back to
 * an empty string, zero, false or a GDPR default and never throws. A nested object under the
 * showcase key becomes a ShowcaseConfig. The full serialized JSON is kept so storage can write the
 * config out and rebuild an equal one later.
 */
package ru.pelraro.mrgservice.internal.config;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class MRGSConfig {
    /**
     * Fallbacks the constructor uses when gdprDate or gdprVersion is missing or not numeric; both
     * constants hold the same value.
     */
    static final int DEFAULT_GDPR_DATE = 1591736400;
    static final int DEFAULT_GDPR_VERSION = 1591736400;

    /**
     * JSON key names read by the constructor; hasMyTrackerProxyHost also searches the serialized
     * text for J_MY_TRACKER_PROXY_HOST.
     */
    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_MY_TRACKER_SDK = "mytrackerSDK";
    private static final String J_MY_TRACKER_PROXY_HOST = "mytrackerProxyHost";

    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final String myTrackerApiKey;
    private final String myTrackerProxyHost;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final ShowcaseConfig showcaseConfig;
    /**
     * Full serialized input; RemoteConfigStorage persists this string and parses it back into a
     * new MRGSConfig.
     */
    private final String originalJson;

    private MRGSConfig(JSONObject j) {
        bundleId = j.optString(J_BUNDLE_ID);
        externId = j.optString(J_EXTERN_ID);
        gdprDate = j.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = j.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only the integer 1 turns the flag on; a missing key reads as 0 and gives false, as does
        // any other number.
        shouldUseLocaleForMyGames = j.optInt(J_MY_GAMES_LOCALE) == 1;
        myTrackerApiKey = j.optString(J_MY_TRACKER_SDK);
        myTrackerProxyHost = j.optString(J_MY_TRACKER_PROXY_HOST);
        platformNum = j.optInt(J_PLATFORM_NUM);
        platformTitle = j.optString(J_PLATFORM_TITLE);
        isTestProject = j.optBoolean(J_TEST_PROJECT);
        JSONObject showcaseJson = j.optJSONObject(J_SHOWCASE);
        // Null when the showcase key is absent or is not an object, so callers of
        // getShowcaseConfig must handle null.
        showcaseConfig = showcaseJson != null ? ShowcaseConfig.from(showcaseJson) : null;
        originalJson = j.toString();
    }

    /**
     * Package-private factory, so instances are created inside this package by RemoteConfigImpl
     * and RemoteConfigStorage.
     */
    static MRGSConfig from(JSONObject j) {
        return new MRGSConfig(j);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public String getMyTrackerApiKey() {
        return myTrackerApiKey;
    }

    public String getMyTrackerProxyHost() {
        // optString stores an empty string for a missing key, so a missing host and an empty host
        // both come back as null.
        return MRGSStringUtils.isNotEmpty(myTrackerProxyHost) ? myTrackerProxyHost : null;
    }

    public boolean hasMyTrackerProxyHost() {
        // Looks for the key name in the serialized JSON, so a key present with an empty value
        // gives true here while getMyTrackerProxyHost returns null for it.
        return originalJson.contains(J_MY_TRACKER_PROXY_HOST);
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", myTrackerApiKey='" + myTrackerApiKey + '\'' +
                ", myTrackerProxyHost='" + myTrackerProxyHost + '\'' +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", showcaseConfig=" + showcaseConfig +
                ", originalJson='" + originalJson + '\'' +
                '}';
    }
}
