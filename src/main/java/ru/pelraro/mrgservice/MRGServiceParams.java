package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Параметры инициализации MRGServiceSDK.<br/>
 * Contains all required parameters to initialize MRGService.
 */
public final class MRGServiceParams {
    //-----------------------------------------------
    // JSON keys
    //-----------------------------------------------
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_USE_ONLY_MY_GAMES_BILLING = "use_my_games_billing_only";
    private static final String J_UTM_SOURCE = "utm_source";

    /**
     * Unique game id for MRGService.
     */
    private final String appId;
    /**
     * Unique game secret for auth of MRGService.
     */
    private final String appSecret;
    /**
     * Enum of {@link MRGSPlatform}
     */
    private final MRGSPlatform platform;
    /**
     * Force debug logging. Default: false.
     */
    private boolean isDebuggable = false;
    /**
     * Marks device as testing device. Default: false.
     */
    private boolean isTestDevice = false;
    /**
     * Crash reports are sent to MRGService. Default: false.
     */
    private boolean isCrashReportEnabled = false;
    /**
     * Resource name of push notification icon. Default: null.
     */
    private String pushIcon = null;
    /**
     * Resource name of large push notification icon. Default: null.
     */
    private String pushIconLarge = null;
    /**
     * Use only MY.GAMES billing in billing plugin. Default: false.
     */
    private boolean useMyGamesBillingOnly = false;
    /**
     * The way to override utm source from MRGSAnalytics. Default: null
     */
    private String utmSource = null;

    //-----------------------------------------------
    // Constructors
    //-----------------------------------------------
    /**
     * Параметры инициализации MRGServiceSDK.
     * MRGService params constructor.
     * @param appId Unique game id for MRGService.
     * @param appSecret Unique game secret for auth of MRGService.
     * @param platform Enum of {@link MRGSPlatform}.
     */
    MRGServiceParams(final String appId, final String appSecret, final MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    MRGServiceParams(JSONObject json) throws JSONException {
        appId = json.optString(J_APP_ID);
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        appSecret = json.optString(J_APP_SECRET);
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        try {
            platform = MRGSPlatform.from(json.optString(J_PLATFORM));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + json.optString(J_PLATFORM));
        }

        isDebuggable = json.optBoolean(J_DEBUGGABLE, false);
        isTestDevice = json.optBoolean(J_TEST_DEVICE, false);
        isCrashReportEnabled = json.optBoolean(J_CRASH_REPORT_ENABLED, false);
        pushIcon = json.optString(J_PUSH_ICON);
        pushIconLarge = json.optString(J_PUSH_ICON_LARGE);
        useMyGamesBillingOnly = json.optBoolean(J_USE_ONLY_MY_GAMES_BILLING, false);
        utmSource = json.optString(J_UTM_SOURCE);
    }

    MRGServiceParams(MRGServiceParams params) {
        appId = params.appId;
        appSecret = params.appSecret;
        platform = params.platform;
        isDebuggable = params.isDebuggable;
        isTestDevice = params.isTestDevice;
        isCrashReportEnabled = params.isCrashReportEnabled;
        pushIcon = params.pushIcon;
        pushIconLarge = params.pushIconLarge;
        useMyGamesBillingOnly = params.useMyGamesBillingOnly;
        utmSource = params.utmSource;
    }

    //-----------------------------------------------
    // Public
    //-----------------------------------------------

    /**
     * Create new instance of {@link MRGServiceParams} object
     * to initialize MRGService with default values.
     *
     * @param appId auth key from MRGS for current app. Cannot be null or empty
     * @param appSecret auth secret from MRGS associated with appId. Cannot be null or empty
     * @param platform current platform object. Cannot be null
     * @return {@link MRGServiceParams} object.
     */
    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    /**
     * Create new instance of {@link MRGServiceParams} object from
     * JSON object.
     *
     * @param json data to deserialize from.
     * @return {@link MRGServiceParams} object
     * @throws JSONException if "app_id" or "app_secret" is empty, or "platform"
     * is not a name of {@link MRGSPlatform}.
     */
    public static MRGServiceParams from(JSONObject json) throws JSONException {
        return new MRGServiceParams(json);
    }

    /**
     * Gets game id for MRGService.
     * @return game id for MRGService.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Gets game secret for auth to MRGService.
     * @return game secret for auth to MRGService.
     */
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Returns target game platform.
     */
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * Gets force debug logging.
     * @return force debug logging.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Sets the way to force debug logging.
     * @param debuggable bool value.
     */
    public void setDebuggable(final boolean debuggable) {
        this.isDebuggable = debuggable;
    }

    /**
     * Gets logging device as testing device.
     * @return logging device as testing device.
     */
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Sets the way to log device as testing device.
     * @param testDevice bool value.
     */
    public void setTestDevice(final boolean testDevice) {
        this.isTestDevice = testDevice;
    }

    /**
     * Gets crash reports logging.
     * @return crash reports logging.
     */
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Sets the way to log crash reports.
     * @param enableCrashReport bool value.
     */
    public void setCrashReportEnabled(final boolean enableCrashReport) {
        this.isCrashReportEnabled = enableCrashReport;
    }

    /**
     * Gets push notification icon resource name.
     * @return push notification icon resource name.
     */
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * Sets push notification icon resource name.
     * @param pushIcon resource name.
     */
    public void setPushIcon(final String pushIcon) {
        this.pushIcon = pushIcon;
    }

    /**
     * Gets large push notification icon resource name.
     * @return large push notification icon resource name.
     */
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Sets large push notification icon resource name.
     * @param pushIconLarge resource name.
     */
    public void setPushIconLarge(final String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    /**
     * Returns an indication whether to use only MY.GAMES billing.
     *
     * @return true if only MY.GAMES billing is used. False otherwise.
     */
    public boolean shouldUseMyGamesBillingOnly() {
        return useMyGamesBillingOnly;
    }

    /**
     * Sets an indication whether to use only MY.GAMES billing.
     *
     * @param useMyGamesBillingOnly boolean to enable or disable MY.GAMES billing only.
     */
    public void setUseMyGamesBillingOnly(boolean useMyGamesBillingOnly) {
        this.useMyGamesBillingOnly = useMyGamesBillingOnly;
    }

    /**
     * The way to override utm source from MRGSAnalytics
     *
     * @return utm source value
     */
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * Overrides utm source from MRGSAnalytics. Default: null
     *
     * @param utmSource utm source value to override.
     */
    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(J_APP_ID, appId);
        json.putOpt(J_APP_SECRET, appSecret);
        json.putOpt(J_PLATFORM, platform.platformName);
        json.putOpt(J_DEBUGGABLE, isDebuggable);
        json.putOpt(J_TEST_DEVICE, isTestDevice);
        json.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        json.putOpt(J_PUSH_ICON, pushIcon);
        json.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        json.putOpt(J_USE_ONLY_MY_GAMES_BILLING, useMyGamesBillingOnly);
        json.putOpt(J_UTM_SOURCE, utmSource);

        return json;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MRGServiceParams{");
        sb.append("appId='").append(appId).append('\'');
        sb.append(", appSecret='").append(appSecret).append('\'');
        sb.append(", platform=").append(platform);
        sb.append(", isDebuggable=").append(isDebuggable);
        sb.append(", isTestDevice=").append(isTestDevice);
        sb.append(", isCrashReportEnabled=").append(isCrashReportEnabled);
        if (pushIcon != null) {
            sb.append(", pushIcon='").append(pushIcon).append('\'');
        }
        if (pushIconLarge != null) {
            sb.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }
        if (utmSource != null) {
            sb.append(", utmSource='").append(utmSource).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }
}
