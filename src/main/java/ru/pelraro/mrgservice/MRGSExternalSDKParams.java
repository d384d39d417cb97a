package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.utils.Preconditions;

/**
 * Параметры для авторизации во внешних SDK.<br/>
 * Объект, содержащий данные для авторизации во внешних SDK (VK, Facebook, MyGames и т.п.).
 */
public final class MRGSExternalSDKParams {
    //-----------------------------------------------
    // Public classes
    //-----------------------------------------------
    /**
     * Параметры для AppsFlyer.
     * Object, containing auth keys for AppsFlyer.
     */
    public static final class AppsFlyerParams {
        private final String devKey;
        private String appInviteOneLink;
        private boolean isDebuggable = false;
        private boolean isForwardMetricsEnabled = false;
        private boolean isForwardPaymentsEnabled = true;

        /**
         * Параметры для AppsFlyer
         * @param devKey Id приложения при регистрации в AppsFlyer
         */
        AppsFlyerParams(String devKey) {
            this.devKey = devKey;
        }

        AppsFlyerParams(AppsFlyerParams params) {
            this.devKey = params.devKey;
            this.appInviteOneLink = params.appInviteOneLink;
            this.isDebuggable = params.isDebuggable;
            this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
            this.isForwardPaymentsEnabled = params.isForwardPaymentsEnabled;
        }

        /**
         * Create new instance of {@link AppsFlyerParams} object using provided developer's
         * {@code devKey}. {@code devKey} cannot be null or empty.
         * @param devKey Unique auth token of the game in AppsFlyer
         * @return new instance of {@link AppsFlyerParams}
         */
        public static AppsFlyerParams init(String devKey) {
            Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
            return new AppsFlyerParams(devKey);
        }

        /**
         * Gets developer's AppsFlyer {@code devKey}.
         * @return AppsFlyer devKey
         */
        public String getDevKey() {
            return devKey;
        }

        /**
         * Gets AppsFlyer token for AppInvite
         * @return AppsFlyer token for AppInvite
         */
        public String getAppInviteOneLink() {
            return appInviteOneLink;
        }

        /**
         * Sets AppsFlyer token for AppInvite
         * @param appInviteOneLink AppsFlyer token for AppInvite
         */
        public void setAppInviteOneLink(String appInviteOneLink) {
            this.appInviteOneLink = appInviteOneLink;
        }

        /**
         * Checks AppsFlyer logging level.
         *
         * @return true is AppsFlyer logs verbose level. False otherwise.
         */
        public boolean isDebuggable() {
            return isDebuggable;
        }

        /**
         * Sets AppsFlyer logging level.
         *
         * @param debuggable boolean value for logging level
         */
        public void setDebuggable(boolean debuggable) {
            isDebuggable = debuggable;
        }

        /**
         * Gets an indication whether AppsFlyer forwards analytic events or not.
         *
         * @return true if AppsFlyer forwards analytic events.
         */
        public boolean isForwardMetricsEnabled() {
            return isForwardMetricsEnabled;
        }

        /**
         * Sets if AppsFlyer forwards analytic events or not.
         *
         * @param forwardMetricsEnabled boolean to enable (true)
         *                              or disable (false) forwarding metrics
         */
        public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
            this.isForwardMetricsEnabled = forwardMetricsEnabled;
        }

        /**
         * Gets an indication whether AppsFlyer forwards payments events or not.
         *
         * @return true if AppsFlyer forwards payments events.
         */
        public boolean isForwardPaymentsEnabled() {
            return isForwardPaymentsEnabled;
        }

        /**
         * Sets if AppsFlyer forwards payments events or not.
         *
         * @param forwardPaymentsEnabled boolean to enable (true)
         *                               or disable (false) forwarding payments events
         */
        public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
            this.isForwardPaymentsEnabled = forwardPaymentsEnabled;
        }

        AppsFlyerParams copy() {
            return new AppsFlyerParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "AppsFlyerParams{" +
                    "devKey='" + devKey + '\'' +
                    ", appInviteOneLink='" + appInviteOneLink + '\'' +
                    ", isDebuggable=" + isDebuggable +
                    ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                    ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                    '}';
        }
    }

    /**
     * Параметры для авторизации через Facebook
     * Object, containing auth keys for Facebook.
     */
    public static final class FacebookParams {
        private final String appId;

        /**
         * Параметры для авторизации через Facebook
         * @param appId Facebook App Id
         */
        FacebookParams(String appId) {
            this.appId = appId;
        }

        FacebookParams(FacebookParams params) {
            this.appId = params.appId;
        }

        /**
         * Create new instance of {@link FacebookParams} object using provided
         * {@code fbAppId}. {@code fbAppId} cannot be null or empty.
         *
         * @param fbAppId Unique auth token of the game in Facebook
         * @return new instance of {@link FacebookParams}
         */
        public static FacebookParams init(String fbAppId) {
            Preconditions.checkStringNotEmpty(fbAppId, "Facebook appId cannot be null or empty.");
            return new FacebookParams(fbAppId);
        }

        /**
         * Gets Facebook App id.
         * @return facebook App id.
         */
        public String getAppId() {
            return appId;
        }

        FacebookParams copy() {
            return new FacebookParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "FacebookParams{" +
                    "appId='" + appId + '\'' +
                    '}';
        }
    }

    /**
     * Параметры для авторизации через VKontakte
     */
    public static final class VKontakteParams {
        VKontakteParams() {
        }

        /**
         * Create new instance of {@link VKontakteParams} object.
         *
         * @return new instance of {@link VKontakteParams}
         */
        public static VKontakteParams init() {
            return new VKontakteParams();
        }

        VKontakteParams copy() {
            return new VKontakteParams();
        }

        @Override
        public String toString() {
            return "VKontakteParams{}";
        }
    }

    /**
     * Настройки биллинга Samsung в рамках игры
     */
    public static final class SamsungBillingParams {

        /**
         * Operation mode of Samsung billing.
         */
        public enum OperationMode {
            /**
             * Test environment where the purchase fails.
             */
            TEST_FAILURE("testFailure"),

            /**
             * Purchase in a production environment
             */
            PRODUCTION("production"),

            /**
             * Purchase in a test environment
             */
            TEST("test");

            public final String modeName;

            OperationMode(String modeName) {
                this.modeName = modeName;
            }
        }

        private final OperationMode operationMode;

        SamsungBillingParams(OperationMode operationMode) {
            this.operationMode = operationMode;
        }

        SamsungBillingParams(SamsungBillingParams params) {
            this.operationMode = params.operationMode;
        }

        /**
         * Create new instance of {@link SamsungBillingParams} object using specified operation mode
         *
         * @param operationMode same as {@link SamsungBillingParams.OperationMode}
         * @return new instance of {@link SamsungBillingParams}
         */
        public static SamsungBillingParams init(OperationMode operationMode) {
            Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
            return new SamsungBillingParams(operationMode);
        }

        /**
         * Returns Samsung billing mode for current app.
         */
        public OperationMode getOperationMode() {
            return operationMode;
        }

        SamsungBillingParams copy() {
            return new SamsungBillingParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "SamsungBillingParams{" +
                    "operationMode=" + operationMode +
                    '}';
        }
    }

    /**
     * Параметры для авторизации через MyGames
     * Object, containing auth keys for MyGames.
     */
    public static final class MyGamesAuthParams {

        private final String clientId;
        private boolean isVkPlayModeEnabled;

        /**
         * Параметры для авторизации через MyGames
         * @param clientId MyGames client id
         */
        MyGamesAuthParams(String clientId) {
            this.clientId = clientId;
        }

        MyGamesAuthParams(MyGamesAuthParams params) {
            this.clientId = params.clientId;
            this.isVkPlayModeEnabled = params.isVkPlayModeEnabled;
        }

        /**
         * Create new instance of {@link MyGamesAuthParams} object using provided
         * {@code clientId}. {@code clientId} cannot be null or empty.
         *
         * @param clientId Unique auth token of the game in MyGames
         * @return new instance of {@link MyGamesAuthParams}
         */
        public static MyGamesAuthParams init(String clientId) {
            Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
            return new MyGamesAuthParams(clientId);
        }

        /**
         * Gets MyGames client id
         * @return MyGames client id
         */
        public String getClientId() {
            return clientId;
        }


        /**
         * Sets VK Play mode for MyGames SDK.
         *
         * @param enable boolean to enable (true) or disable (false) VK Play mode for MyGames SDK
         */
        public void setVkPlayModeEnabled(boolean enable) {
            this.isVkPlayModeEnabled = enable;
        }

        /**
         * Checks if VK Play mode for MyGames SDK is enabled.
         * @return true if VK Play mode enabled. False otherwise.
         */
        public boolean isVkPlayModeEnabled() {
            return isVkPlayModeEnabled;
        }

        MyGamesAuthParams copy() {
            return new MyGamesAuthParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "MyGamesAuthParams{" +
                    "clientId='" + clientId + '\'' +
                    ", isVkPlayModeEnabled=" + isVkPlayModeEnabled +
                    '}';
        }
    }

    /**
     * Параметры для авторизации через Play Games
     * Object, containing auth key for GooglePlayGames.
     */
    public static final class GooglePlayGamesParams {

        public enum LoginType {
            /**
             * Login flow that yields an auth token.
             */
            TOKEN,

            /**
             * Login flow that yields a server auth code.
             */
            SERVER_AUTH_CODE
        }

        /**
         * Which sign-in endpoint the user must use to sign in.
         */
        public enum SignInOptions {

            /** Signs the user into Google. */
            SIGN_IN,

            /** Signs the user into the Google Play Games service. */
            GAMES_SIGN_IN
        }

        private final String clientId;
        private LoginType loginType = LoginType.TOKEN;
        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        /**
         * Параметры для авторизации через Play Games
         * @param clientId Google client id
         */
        GooglePlayGamesParams(String clientId) {
            this.clientId = clientId;
        }

        GooglePlayGamesParams(GooglePlayGamesParams params) {
            this.clientId = params.clientId;
            this.loginType = params.loginType;
            this.signInOptions = params.signInOptions;
        }

        /**
         * Create new instance of {@link GooglePlayGamesParams} object using provided {@code clientId}.
         * @param clientId Unique auth token of the game in GooglePlayGames
         * @return new instance of {@link GooglePlayGamesParams}
         */
        public static GooglePlayGamesParams init(String clientId) {
            Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
            return new GooglePlayGamesParams(clientId);
        }

        /**
         * Return the Google client id.
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Return the Login type.
         */
        public LoginType getLoginType() {
            return loginType;
        }

        /**
         * Set the Login type.
         * @param loginType same as {@link LoginType}
         */
        public void setLoginType(LoginType loginType) {
            Preconditions.checkNotNull(signInOptions, "LoginType cannot be null");
            this.loginType = loginType;
        }

        /**
         * Return specific SignInOptions
         */
        public SignInOptions getSignInOptions() {
            return signInOptions;
        }

        /**
         * Set specific SignInOptions {@link SignInOptions}
         * @param signInOptions same as {@link SignInOptions}
         */
        public void setSignInOptions(SignInOptions signInOptions) {
            Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");
            this.signInOptions = signInOptions;
        }

        GooglePlayGamesParams copy() {
            return new GooglePlayGamesParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "GooglePlayGamesParams{" +
                    "clientId='" + clientId + '\'' +
                    ", loginType=" + loginType +
                    ", signInOptions=" + signInOptions +
                    '}';
        }
    }

    /**
     * Параметры для Game Center.
     */
    public static final class GameCenterParams {
        private boolean isTestMode = false;

        GameCenterParams() {
        }

        GameCenterParams(GameCenterParams params) {
            this.isTestMode = params.isTestMode;
        }

        /**
         * Create new instance of {@link GameCenterParams} object.
         *
         * @return new instance of {@link GameCenterParams}
         */
        public static GameCenterParams init() {
            return new GameCenterParams();
        }

        /**
         * Sets test mode.
         *
         * @param testMode boolean to enable (true) or disable (false) test mode
         */
        public void setTestMode(boolean testMode) {
            this.isTestMode = testMode;
        }

        /**
         * Whether test mode is enabled.
         *
         * @return true if test mode is enabled
         */
        public boolean isTestMode() {
            return isTestMode;
        }

        GameCenterParams copy() {
            return new GameCenterParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "GameCenterParams{" +
                    "isTestMode=" + isTestMode +
                    '}';
        }
    }

    /**
     * Параметры для MyTracker.
     * Object, containing auth key for MyTracker.
     */
    public static final class MyTrackerParams {

        private final String appId;
        private boolean isDebuggable = false;
        private boolean isTrackingLocationEnabled = false;
        private boolean isForwardMetricsEnabled = true;

        /**
         * Параметры для MyTracker.
         * @param appId Id приложения при регистрации в mytracker.com
         */
        MyTrackerParams(String appId) {
            this.appId = appId;
        }

        MyTrackerParams(MyTrackerParams params) {
            this.appId = params.appId;
            this.isDebuggable = params.isDebuggable;
            this.isTrackingLocationEnabled = params.isTrackingLocationEnabled;
            this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
        }

        /**
         * Create new instance of {@link MyTrackerParams} object using provided
         * {@code appId}. {@code appId} cannot be null or empty.
         *
         * @param appId Unique auth token of the game in MyTracker
         * @return new instance of {@link MyTrackerParams}
         */
        public static MyTrackerParams init(String appId) {
            Preconditions.checkStringNotEmpty(appId, "MyTracker appId cannot be null or empty.");
            return new MyTrackerParams(appId);
        }

        /**
         * Returns MyTracker appId.
         */
        public String getAppId() {
            return this.appId;
        }

        /**
         * Whether MyTracker prints verbose logs.
         *
         * @return true if MyTracker prints verbose logs
         */
        public boolean isDebuggable() {
            return this.isDebuggable;
        }

        /**
         * Sets MyTracker logging level.
         *
         * @param debuggable boolean value for logging level
         */
        public void setDebuggable(boolean debuggable) {
            this.isDebuggable = debuggable;
        }

        /**
         * Sets MyTracker should track geo location.
         *
         * @param trackingLocationEnabled boolean value for geo location tracking
         */
        public void setTrackingLocationEnabled(boolean trackingLocationEnabled) {
            this.isTrackingLocationEnabled = trackingLocationEnabled;
        }

        /**
         * Whether MyTracker should track geo location.
         *
         * @return true if MyTracker tracks geo location
         */
        public boolean isTrackingLocationEnabled() {
            return isTrackingLocationEnabled;
        }

        /**
         * Sets if MyTracker forwards analytics events.
         *
         * @param forwardMetricsEnabled boolean to enable (true)
         *                              or disable (false) forwarding analytics events
         */
        public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
            this.isForwardMetricsEnabled = forwardMetricsEnabled;
        }

        /**
         * Gets an indication whether MyTracker forwards analytic events or not.
         *
         * @return true if MyTracker forwards analytic events
         */
        public boolean isForwardMetricsEnabled() {
            return isForwardMetricsEnabled;
        }

        MyTrackerParams copy() {
            return new MyTrackerParams(this);
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "MyTrackerParams{" +
                    "appId='" + appId + '\'' +
                    ", isDebuggable=" + isDebuggable +
                    ", isTrackingLocationEnabled=" + isTrackingLocationEnabled +
                    ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                    '}';
        }
    }

    /**
     * Параметры для авторизации через Amazon
     */
    public static final class AmazonAuthParams {
        AmazonAuthParams() {}

        /**
         * Create new instance of {@link AmazonAuthParams} object.
         *
         * @return new instance of {@link AmazonAuthParams}
         */
        public static AmazonAuthParams init() {
            return new AmazonAuthParams();
        }

        AmazonAuthParams copy() {
            return new AmazonAuthParams();
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "AmazonAuthParams{" +
                '}';
        }
    }

    //-----------------------------------------------
    // Public fields
    //-----------------------------------------------
    public GooglePlayGamesParams googlePlayGamesParams;
    public GameCenterParams gameCenterParams;
    public FacebookParams facebookParams;
    public VKontakteParams vkontakteParams;
    public MyGamesAuthParams myGamesAuthParams;
    public MyTrackerParams myTrackerParams;
    public AppsFlyerParams appsFlyerParams;
    public SamsungBillingParams samsungBillingParams;
    public AmazonAuthParams amazonAuthParams;

    //-----------------------------------------------
    // Constructors
    //-----------------------------------------------
    MRGSExternalSDKParams() {
    }

    MRGSExternalSDKParams(MRGSExternalSDKParams params) {
        if (params.amazonAuthParams != null) {
            this.amazonAuthParams = params.amazonAuthParams.copy();
        }
        if (params.appsFlyerParams != null) {
            this.appsFlyerParams = params.appsFlyerParams.copy();
        }
        if (params.facebookParams != null) {
            this.facebookParams = params.facebookParams.copy();
        }
        if (params.gameCenterParams != null) {
            this.gameCenterParams = params.gameCenterParams.copy();
        }
        if (params.googlePlayGamesParams != null) {
            this.googlePlayGamesParams = params.googlePlayGamesParams.copy();
        }
        if (params.myGamesAuthParams != null) {
            this.myGamesAuthParams = params.myGamesAuthParams.copy();
        }
        if (params.myTrackerParams != null) {
            this.myTrackerParams = params.myTrackerParams.copy();
        }
        if (params.samsungBillingParams != null) {
            this.samsungBillingParams = params.samsungBillingParams.copy();
        }
        if (params.vkontakteParams != null) {
            this.vkontakteParams = params.vkontakteParams.copy();
        }
    }

    /**
     * Create new instance of {@link MRGSExternalSDKParams} object
     * to authorize through external SDK.
     *
     * @return new instance of {@link MRGSExternalSDKParams} object.
     */
    public static MRGSExternalSDKParams newInstance() {
        return new MRGSExternalSDKParams();
    }

    public MRGSExternalSDKParams copy() {
        return new MRGSExternalSDKParams(this);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MRGSExternalSDKParams{");
        if (amazonAuthParams != null) {
            sb.append("amazonAuthParams=");
            sb.append(amazonAuthParams);
        }
        if (appsFlyerParams != null) {
            sb.append(", appsFlyerParams=");
            sb.append(appsFlyerParams);
        }
        if (facebookParams != null) {
            sb.append(", facebookParams=");
            sb.append(facebookParams);
        }
        if (gameCenterParams != null) {
            sb.append(", gameCenterParams=");
            sb.append(gameCenterParams);
        }
        if (googlePlayGamesParams != null) {
            sb.append(", googlePlayGamesParams=");
            sb.append(googlePlayGamesParams);
        }
        if (myGamesAuthParams != null) {
            sb.append(", myGamesAuthParams=");
            sb.append(myGamesAuthParams);
        }
        if (myTrackerParams != null) {
            sb.append(", myTrackerParams=");
            sb.append(myTrackerParams);
        }
        if (samsungBillingParams != null) {
            sb.append(", samsungBillingParams=");
            sb.append(samsungBillingParams);
        }
        if (vkontakteParams != null) {
            sb.append(", vkontakteParams=");
            sb.append(vkontakteParams);
        }
        sb.append('}');
        return sb.toString();
    }
}
