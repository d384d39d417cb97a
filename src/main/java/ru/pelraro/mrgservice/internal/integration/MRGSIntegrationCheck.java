/*
 * Collects flags that the rest of the service raises as it starts up and as the app calls its
 * features, then turns them into a readable integration report with a pass or fail status. Other
 * code flips flags through the no-argument marker methods on the shared singleton, and
 * checkIntegration reads them later. No method here resets a flag, so the report reflects
 * everything since the process started. Before the server check request has succeeded,
 * checkIntegration registers a transfer-manager delegate under the key "checkIntegration", queues
 * a request and builds the report when the upload finishes or fails; once it has succeeded, later
 * calls build the report at once. The report joins a per-area state dump with advice text, and the
 * emptiness of that advice decides PASSED or FAILED.
 */
package ru.pelraro.mrgservice.internal.integration;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSIntegrationCheckResult;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * A process-wide singleton whose fields are written by many callers and read only when a report is
 * built.
 */
public class MRGSIntegrationCheck {
    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile MRGSIntegrationCheck instance;
    private boolean advertisingEnabled;
    /**
     * Starts true and only setSomeSdkWasNotInitialized lowers it, so one external SDK that failed
     * to start marks the whole run as failed for the rest of the process.
     */
    private boolean allExternalSdkInitialized = true;
    private boolean analyticsEnabled;
    private boolean analyticsForwardMetricsEnabled;
    private boolean analyticsForwardPaymentsEnabled;
    private boolean analyticsInitialized;
    private boolean analyticsStartWasCalled;
    /**
     * Raised by outside code for any completed request, unlike
     * integrationCheckNetworkRequestCompleted, which only this class's own delegate sets on a
     * finished upload.
     */
    private boolean atLeastOneNetworkRequestCompleted;
    private boolean authAmazonInitialized;
    private boolean authEnabled;
    private boolean authFacebookInitialized;
    private boolean authGoogleGamesInitialized;
    private boolean authMyGamesInitialized;
    private boolean authVKInitialized;
    private boolean bankBuyProductCalled;
    private boolean bankEnabled;
    private boolean bankRestoreProductsCalled;
    private boolean bankSendPaymentInfoCalled;
    private boolean firebaseEnabled;
    private boolean gameCenterEnabled;
    private boolean initializationMethodCalledMoreThanOnce;
    /**
     * Set only in uploadFinished; while false, every checkIntegration call sends a new server
     * check request instead of reporting straight away.
     */
    private boolean integrationCheckNetworkRequestCompleted;
    /**
     * Stays null until a server reply carries a "response" object; while null, the server-checks
     * section is left out and a single generic advice line is given instead.
     */
    private CheckIntegrationResult integrationResult;
    /**
     * Each entry reads "sdkName: problem". Duplicates are kept, and the list is printed only when
     * allExternalSdkInitialized is false.
     */
    private final List<String> initialisationProblems = new ArrayList<>();
    private boolean loadAdvertisingWasCalled;
    private boolean loadAdvertisingWasCalledWithLoadedAdvertising;
    private boolean loadBankProductsCalled;
    private boolean mrgsInitialized;
    private boolean mrgsStartedInitialization;
    private boolean myTrackerEnabled;
    private boolean myTrackerMetricsForwardingEnabled;
    /**
     * Raised both by outside code and by uploadFinished. A non-empty networkRequestFailReason
     * still overrides it in the report.
     */
    private boolean networkRequestCompletedSuccessfully;
    /**
     * Empty means no failure has been recorded. A successful upload does not clear it, so a reason
     * stored by an earlier failure keeps showing in later reports.
     */
    private String networkRequestFailReason = "";
    private boolean notificationEnabled;
    private boolean onStartCalled;
    private boolean onStopCalled;
    private boolean pushNotificationsInitialized;
    private boolean pushTokenSentToServer;
    private boolean recSysEnabled;
    private boolean showAdvertisingWasCalled;
    private boolean showcaseEnabled;
    private boolean showcaseLoadContentWasCalled;
    private boolean showcaseShowContentWasCalled;
    private boolean supportEnabled;
    private boolean trackLoginEventMethodCalled;
    private boolean trackRegistrationEventMethodCalled;
    private boolean userAuthorizationSuccessful;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static MRGSIntegrationCheck getInstance() {
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    /**
     * From here on, each marker method latches its flag to true. Repeat calls change nothing, and
     * the order of calls does not matter to the report.
     */
    public void mrgsInitialized() {
        this.mrgsInitialized = true;
    }

    public void mrgsStartedInitialization() {
        this.mrgsStartedInitialization = true;
    }

    /**
     * The report prints this flag inverted, as initializationMethodCalledOnlyOnce.
     */
    public void initializationMethodCalledMoreThanOnce() {
        this.initializationMethodCalledMoreThanOnce = true;
    }

    public void onStartCalled() {
        this.onStartCalled = true;
    }

    public void onStopCalled() {
        this.onStopCalled = true;
    }

    public void myTrackerEnabled() {
        this.myTrackerEnabled = true;
    }

    public void myTrackerMetricsForwardingEnabled() {
        this.myTrackerMetricsForwardingEnabled = true;
    }

    /**
     * Unless this is called, the advice always includes the request to authorize the user, which
     * forces a FAILED status.
     */
    public void userAuthorizationSuccessful() {
        this.userAuthorizationSuccessful = true;
    }

    public void trackRegistrationEventMethodCalled() {
        this.trackRegistrationEventMethodCalled = true;
    }

    public void trackLoginEventMethodCalled() {
        this.trackLoginEventMethodCalled = true;
    }

    public void networkRequestCompletedSuccessfully() {
        this.networkRequestCompletedSuccessfully = true;
    }

    public void atLeastOneNetworkRequestCompleted() {
        this.atLeastOneNetworkRequestCompleted = true;
    }

    /**
     * The reason is stored as given; any non-empty value turns the reported
     * networkRequestCompletedSuccessfully to false.
     */
    public void setNetworkRequestFailReason(String reason) {
        this.networkRequestFailReason = reason;
    }

    public void advertisingEnabled() {
        this.advertisingEnabled = true;
    }

    public void loadAdvertisingWasCalled() {
        this.loadAdvertisingWasCalled = true;
    }

    /**
     * Raising this alone adds a recommendation, so a run where a load was repeated over loaded
     * advertising can never pass while advertising is enabled.
     */
    public void loadAdvertisingWasCalledWithLoadedAdvertising() {
        this.loadAdvertisingWasCalledWithLoadedAdvertising = true;
    }

    public void showAdvertisingWasCalled() {
        this.showAdvertisingWasCalled = true;
    }

    public void analyticsEnabled() {
        this.analyticsEnabled = true;
    }

    public void analyticsInitialized() {
        this.analyticsInitialized = true;
    }

    public void analyticsStartWasCalled() {
        this.analyticsStartWasCalled = true;
    }

    public void analyticsForwardPaymentsEnabled() {
        this.analyticsForwardPaymentsEnabled = true;
    }

    public void analyticsForwardMetricsEnabled() {
        this.analyticsForwardMetricsEnabled = true;
    }

    public void authEnabled() {
        this.authEnabled = true;
    }

    public void authAmazonInitialized() {
        this.authAmazonInitialized = true;
    }

    public void authFacebookInitialized() {
        this.authFacebookInitialized = true;
    }

    public void authGoogleGamesInitialized() {
        this.authGoogleGamesInitialized = true;
    }

    public void authMyGamesInitialized() {
        this.authMyGamesInitialized = true;
    }

    public void authVKInitialized() {
        this.authVKInitialized = true;
    }

    public void bankEnabled() {
        this.bankEnabled = true;
    }

    public void loadBankProductsCalled() {
        this.loadBankProductsCalled = true;
    }

    public void bankBuyProductCalled() {
        this.bankBuyProductCalled = true;
    }

    public void bankRestoreProductsCalled() {
        this.bankRestoreProductsCalled = true;
    }

    /**
     * Takes no value despite its set- prefix. Once called, the bank counts as fully exercised
     * whatever else was called.
     */
    public void setBankSendPaymentInfoCalled() {
        this.bankSendPaymentInfoCalled = true;
    }

    /**
     * Restore is not needed here. For example, load=true, buy=false and sendPaymentInfo=false give
     * false, while sendPaymentInfo=true gives true on its own.
     */
    private boolean isAllBankMethodsWereCalled() {
        return this.bankSendPaymentInfoCalled || (this.loadBankProductsCalled && this.bankBuyProductCalled);
    }

    public void firebaseEnabled() {
        this.firebaseEnabled = true;
    }

    public void gameCenterEnabled() {
        this.gameCenterEnabled = true;
    }

    public void notificationEnabled() {
        this.notificationEnabled = true;
    }

    public void pushNotificationsInitialized() {
        this.pushNotificationsInitialized = true;
    }

    public void pushTokenSentToServer() {
        this.pushTokenSentToServer = true;
    }

    public void recSysEnabled() {
        this.recSysEnabled = true;
    }

    public void showcaseEnabled() {
        this.showcaseEnabled = true;
    }

    public void showcaseLoadContentCalled() {
        this.showcaseLoadContentWasCalled = true;
    }

    public void showcaseShowContentCalled() {
        this.showcaseShowContentWasCalled = true;
    }

    public void supportEnabled() {
        this.supportEnabled = true;
    }

    /**
     * There is no way back to true, so one failure is enough.
     */
    public void setSomeSdkWasNotInitialized() {
        this.allExternalSdkInitialized = false;
    }

    /**
     * Synchronized because several SDK starters may report problems concurrently into the plain
     * ArrayList.
     */
    public synchronized void addProblems(String sdkName, String problem) {
        this.initialisationProblems.add(sdkName + ": " + problem);
    }

    /**
     * The debug check comes first. With debug off, the callback gets DISABLED and no flag is read
     * and no request is sent. The callback may be null in every branch.
     */
    public void checkIntegration(final MRGServiceParams serviceParams, final MRGSExternalSDKParams externalSDKParams, final Consumer<MRGSIntegrationCheckResult> callback) {
        if (!serviceParams.isDebuggable()) {
            Log.d("MRGService", "checkIntegration failed. Please enable debug mode");
            if (callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, "checkIntegration failed. Please enable debug mode"));
            }
        } else if (this.integrationCheckNetworkRequestCompleted) {
            MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams, externalSDKParams);
            MRGSLog.d(result.getCheckResult());
            if (callback != null) {
                callback.accept(result);
            }
        } else {
            // The result is delivered asynchronously through the delegate, not returned here.
            loadIntegrationData(serviceParams, externalSDKParams, callback);
        }
    }

    private void loadIntegrationData(final MRGServiceParams serviceParams, final MRGSExternalSDKParams externalSDKParams, final Consumer<MRGSIntegrationCheckResult> callback) {
        // Both callbacks unregister themselves under the same key before building the report, so
        // each registration handles one outcome.
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String jsonString, MRGSMap userInfo) {
                // Both flags are raised before the body is parsed, so even an unusable body counts
                // as completed and stops further requests; integrationResult then stays as it was.
                MRGSIntegrationCheck.this.networkRequestCompletedSuccessfully = true;
                MRGSIntegrationCheck.this.integrationCheckNetworkRequestCompleted = true;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                // If parsing yields null, nothing is logged and the report is built without server
                // checks.
                MRGSMap responseMap = MRGSJson.mapWithString(jsonString);
                if (responseMap != null) {
                    Object subResponse = responseMap.get("response");
                    // Only an object under the top-level "response" key is accepted; any other
                    // shape is logged with the raw body.
                    if (subResponse instanceof MRGSMap) {
                        MRGSIntegrationCheck.this.integrationResult = CheckIntegrationResult.fromMap((MRGSMap) subResponse);
                    } else {
                        MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + jsonString);
                    }
                }
                // The report is built after parsing so that the server-checks section can appear
                // in it.
                MRGSIntegrationCheckResult result = MRGSIntegrationCheck.this.getCheckIntegrationResult(serviceParams, externalSDKParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }

            @Override
            public void uploadFailed(MRGSMap requestInfo, String error, MRGSMap userInfo) {
                // The completed flag stays false here, so the next checkIntegration call sends the
                // request again. Meanwhile the stored error makes the report show
                // networkRequestCompletedSuccessfully as false.
                MRGSIntegrationCheck.this.networkRequestFailReason = error;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                MRGSIntegrationCheckResult result = MRGSIntegrationCheck.this.getCheckIntegrationResult(serviceParams, externalSDKParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }
        };
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", delegate);
        // The delegate is registered before the request is queued, so it is in place whenever the
        // reply arrives.
        requestIntegrationData(serviceParams, externalSDKParams);
    }

    /**
     * Sends only identifiers that are both enabled and configured. For example, with the tracker
     * disabled but the client-id auth initialized, the tracker id goes out as "" and the token as
     * that client id.
     */
    private void requestIntegrationData(MRGServiceParams serviceParams, MRGSExternalSDKParams externalSDKParams) {
        String appToken = "";
        // The fallback reads appToken while it is still the empty string, before the client id may
        // replace it.
        String myTrackerId = (this.myTrackerEnabled && externalSDKParams.myTrackerParams != null) ? externalSDKParams.myTrackerParams.getAppId() : appToken;
        if (this.authMyGamesInitialized && externalSDKParams.myGamesAuthParams != null) {
            appToken = externalSDKParams.myGamesAuthParams.getClientId();
        }
        String platformName = serviceParams.getPlatform().platformName;
        // The request only enters the transfer manager's sending buffer; the reply comes back
        // through the registered delegate.
        MRGSTransferManager.addToSendingBuffer(CheckIntegrationRequest.createRequest(myTrackerId, appToken, this.bankEnabled, this.pushNotificationsInitialized, platformName));
    }

    /**
     * The status comes only from the recommendations, while the state dump and both params'
     * toString output are added just for reading.
     */
    private MRGSIntegrationCheckResult getCheckIntegrationResult(MRGServiceParams serviceParams, MRGSExternalSDKParams externalSDKParams) {
        Pair<MRGSIntegrationCheckResult.Status, String> statusAndRecommendations = getRecommendations();
        String integrationCheckMessage = getIntegrationCheck(externalSDKParams);
        String recommendation = statusAndRecommendations.second;
        String settings = serviceParams.toString();
        String externalSDKSettings = externalSDKParams.toString();
        StringBuilder result = new StringBuilder();
        result.append("checkIntegration");
        result.append("\n---------------------------------------------------------------------------");
        result.append("\n---------------------- [MRGS INTEGRATION CHECK] ---------------------------");
        result.append("\n---------------------------------------------------------------------------");
        result.append("\nMRGS integration check results: \n");
        result.append(integrationCheckMessage);
        result.append("\n");
        result.append("\n---------------------------------------------------------------------------");
        result.append("\nMRGS integration recommendations:\n");
        result.append(recommendation);
        result.append("---------------------------------------------------------------------------");
        result.append("\n");
        result.append("\nMRGS settings: \n");
        result.append("\t");
        result.append(settings);
        result.append("\n");
        result.append("\nMRGS external SDK settings:\n");
        result.append("\t");
        result.append(externalSDKSettings);
        result.append("\n---------------------------------------------------------------------------");
        result.append("\n---------------------- [MRGS INTEGRATION CHECK] ---------------------------");
        result.append("\n---------------------------------------------------------------------------");
        result.append("\n");
        return IntegrationCheckResult.newInstance(statusAndRecommendations.first, result.toString());
    }

    /**
     * Dumps raw state by area. Feature areas print their detail flags only when enabled and
     * otherwise print a single "Disabled" line.
     */
    private String getIntegrationCheck(MRGSExternalSDKParams externalSDKParams) {
        StringBuilder integrationCheck = new StringBuilder();
        integrationCheck.append("\nMRGService:");
        integrationCheck.append("\n\tversionName: 5.1.1");
        integrationCheck.append("\n\tversionCode: 11352");
        integrationCheck.append("\nBaseSettings:");
        integrationCheck.append("\n\tappID: ");
        integrationCheck.append(MRGSApplication.getInstance().getAppId());
        integrationCheck.append("\n\tappSecret: ");
        // The secret goes through cutCredentials instead of being appended as it is.
        integrationCheck.append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()));
        integrationCheck.append("\n\tisTestDevice: ");
        integrationCheck.append(DeviceUtils.isTestDevice());
        // The deviceID line is added only when an advertising id is present.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
            integrationCheck.append("\n\tdeviceID: ");
            integrationCheck.append(MRGSDevice.getInstance().getAdvertisingId());
        }
        integrationCheck.append("\nInitialisationProcess:");
        integrationCheck.append("\n\tmrgsStartedInitialization: ");
        integrationCheck.append(this.mrgsStartedInitialization);
        integrationCheck.append("\n\tmrgsInitialized: ");
        integrationCheck.append(this.mrgsInitialized);
        integrationCheck.append("\n\tinitializationMethodCalledOnlyOnce: ");
        integrationCheck.append(!this.initializationMethodCalledMoreThanOnce);
        integrationCheck.append("\n\tonStartCalled: ");
        integrationCheck.append(this.onStartCalled);
        integrationCheck.append("\n\tonStopCalled: ");
        integrationCheck.append(this.onStopCalled);
        integrationCheck.append("\n\tadvertisingIdentifierCollected: ");
        integrationCheck.append(DeviceUtils.hasAdvertisingId());
        integrationCheck.append("\n\tallExternalSDKStarted: ");
        integrationCheck.append(this.allExternalSdkInitialized);
        integrationCheck.append("\nNetwork:");
        boolean requestShouldBeSuccessful = false;
        // A stored failure reason beats the success flag. For example, success=true with the
        // reason "timeout" prints false.
        boolean requestFailed = this.networkRequestFailReason != null && this.networkRequestFailReason.length() > 0;
        integrationCheck.append("\n\tnetworkRequestCompletedSuccessfully: ");
        if (!requestFailed && this.networkRequestCompletedSuccessfully) {
            requestShouldBeSuccessful = true;
        }
        integrationCheck.append(requestShouldBeSuccessful);
        integrationCheck.append("\n\tatLeastOneNetworkRequestCompleted: ");
        integrationCheck.append(this.atLeastOneNetworkRequestCompleted);
        integrationCheck.append("\n\tintegrationCheckNetworkRequestCompleted: ");
        integrationCheck.append(this.integrationCheckNetworkRequestCompleted);
        integrationCheck.append("\nMyTrackerSettings");
        integrationCheck.append("\n\tMyTrackerEnabled: ");
        integrationCheck.append(this.myTrackerEnabled);
        integrationCheck.append("\n\tMyTrackerMetricsForwardingEnabled: ");
        integrationCheck.append(this.myTrackerMetricsForwardingEnabled);
        integrationCheck.append("\n\ttrackRegistrationEventMethodCalled: ");
        integrationCheck.append(this.trackRegistrationEventMethodCalled);
        integrationCheck.append("\n\ttrackLoginEventMethodCalled: ");
        integrationCheck.append(this.trackLoginEventMethodCalled);
        integrationCheck.append("\nUsers:");
        integrationCheck.append("\n\tuserAuthorizationSuccessful: ");
        integrationCheck.append(this.userAuthorizationSuccessful);
        // Server checks are printed only after a parsed reply. Each line negates the server's
        // problem flag, so true means that item is fine.
        if (this.integrationResult != null) {
            integrationCheck.append("\nMRGSServerChecks:");
            integrationCheck.append("\n\tMyTrackerAppIdIsValid: ");
            integrationCheck.append(this.integrationResult != null && !this.integrationResult.isInvalidMyTrackerAppId());
            integrationCheck.append("\n\tMyTrackerAppIdIsAddedToMRGSConsole: ");
            integrationCheck.append(this.integrationResult != null && !this.integrationResult.isEmptyMyTrackerAppId());
            integrationCheck.append("\n\tMRGSAppIdPlatformIsValid: ");
            integrationCheck.append(this.integrationResult != null && !this.integrationResult.isInvalidPlatform());
            integrationCheck.append("\n\tPaymentsSecretAreUpToDate: ");
            integrationCheck.append(this.integrationResult != null && !this.integrationResult.isEmptyPaymentsSecret());
            integrationCheck.append("\n\tNotificationsCertificateAreUpToDate: ");
            integrationCheck.append(this.integrationResult != null && !this.integrationResult.isEmptyNotificationsCertificate());
            integrationCheck.append("\n\tPaymentsSettingOnWebIsCorrect: ");
            // An empty invalid-payments-settings string counts as correct settings.
            integrationCheck.append(this.integrationResult != null && this.integrationResult.getInvalidPaymentsSettings().length() == 0);
            // Shown only under the same condition in which requestIntegrationData sent the client
            // id, so the server had something to check.
            if (this.authMyGamesInitialized && externalSDKParams.myGamesAuthParams != null) {
                integrationCheck.append("\n\tMyGamesClientIdentifierIsCorrect: ");
                integrationCheck.append(this.integrationResult != null && !this.integrationResult.isInvalidMyGamesClientId());
            }
        }
        if (this.advertisingEnabled) {
            integrationCheck.append("\nAdvertising:");
            integrationCheck.append("\n\tloadAdvertisingWasCalled: ");
            integrationCheck.append(this.loadAdvertisingWasCalled);
            integrationCheck.append("\n\tloadAdvertisingWasCalledWithLoadedAdvertising: ");
            integrationCheck.append(this.loadAdvertisingWasCalledWithLoadedAdvertising);
            integrationCheck.append("\n\tshowAdvertisingWasCalled: ");
            integrationCheck.append(this.showAdvertisingWasCalled);
        } else {
            integrationCheck.append("\nAdvertising: Disabled");
        }
        if (this.authEnabled) {
            integrationCheck.append("\nAuthentication:");
            integrationCheck.append("\n\tAmazonInitialized: ");
            integrationCheck.append(this.authAmazonInitialized);
            integrationCheck.append("\n\tFacebookInitialized: ");
            integrationCheck.append(this.authFacebookInitialized);
            integrationCheck.append("\n\tGoogleGamesInitialized: ");
            integrationCheck.append(this.authGoogleGamesInitialized);
            integrationCheck.append("\n\tMyGamesInitialized: ");
            integrationCheck.append(this.authMyGamesInitialized);
            integrationCheck.append("\n\tVKInitialized: ");
            integrationCheck.append(this.authVKInitialized);
        } else {
            integrationCheck.append("\nAuthentication: Disabled");
        }
        if (this.analyticsEnabled) {
            integrationCheck.append("\nAnalytics:");
            integrationCheck.append("\n\tinitialized: ");
            integrationCheck.append(this.analyticsInitialized);
            integrationCheck.append("\n\tstartWasCalled: ");
            integrationCheck.append(this.analyticsStartWasCalled);
            integrationCheck.append("\n\tforwardPaymentsEnabled: ");
            integrationCheck.append(this.analyticsForwardPaymentsEnabled);
            integrationCheck.append("\n\tforwardMetricsEnabled: ");
            integrationCheck.append(this.analyticsForwardMetricsEnabled);
        } else {
            integrationCheck.append("\nAnalytics: Disabled");
        }
        // Only the combined bank result from isAllBankMethodsWereCalled is printed, not the
        // individual calls.
        if (this.bankEnabled) {
            integrationCheck.append("\nBank:");
            integrationCheck.append("\n\tAllBankMethodsWasCalled: ");
            integrationCheck.append(isAllBankMethodsWereCalled());
        } else {
            integrationCheck.append("\nBank: Disabled");
        }
        if (this.firebaseEnabled) {
            integrationCheck.append("\nFirebase: Enabled");
        } else {
            integrationCheck.append("\nFirebase: Disabled");
        }
        if (this.gameCenterEnabled) {
            integrationCheck.append("\nGameCenter: Enabled");
        } else {
            integrationCheck.append("\nGameCenter: Disabled");
        }
        if (this.notificationEnabled) {
            integrationCheck.append("\nPushNotification:");
            integrationCheck.append("\n\tinitialized: ");
            integrationCheck.append(this.pushNotificationsInitialized);
            integrationCheck.append("\n\ttokenSentToServer: ");
            integrationCheck.append(this.pushTokenSentToServer);
        } else {
            integrationCheck.append("\nPushNotification: Disabled");
        }
        if (this.recSysEnabled) {
            integrationCheck.append("\nRecSys: Enabled");
        } else {
            integrationCheck.append("\nRecSys: Disabled");
        }
        if (this.showcaseEnabled) {
            integrationCheck.append("\nShowcase:");
            integrationCheck.append("\n\tloadShowcaseWasCalled: ");
            integrationCheck.append(this.showcaseLoadContentWasCalled);
            integrationCheck.append("\n\tshowShowcaseWasCalled: ");
            integrationCheck.append(this.showcaseShowContentWasCalled);
        } else {
            integrationCheck.append("\nShowcase: Disabled");
        }
        if (this.supportEnabled) {
            integrationCheck.append("\nSupport: Enabled");
        } else {
            integrationCheck.append("\nSupport: Disabled");
        }
        return integrationCheck.toString();
    }

    /**
     * Builds advice lines in a fixed order and returns FAILED if any line was added.
     */
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        StringBuilder sb = new StringBuilder();
        // If initialization never started or never finished, a single line is returned at once
        // with FAILED, and every other check is skipped.
        if (!this.mrgsStartedInitialization) {
            sb.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, sb.toString());
        } else if (!this.mrgsInitialized) {
            sb.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, sb.toString());
        } else {
            // A test-device setting alone is enough to fail the check.
            if (DeviceUtils.isTestDevice()) {
                sb.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
            }
            if (this.initializationMethodCalledMoreThanOnce) {
                sb.append("Initialization method called more than once - you should call init method only once\n");
            }
            // There are three outcomes: no request at all, some requests but no server check
            // reply, or a server check reply that still has a failure flag or a stored reason.
            if (this.atLeastOneNetworkRequestCompleted) {
                if (this.integrationCheckNetworkRequestCompleted) {
                    // A reason left by an earlier failed upload keeps this message, naming that
                    // reason, even after a later upload succeeded.
                    if (!this.networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(this.networkRequestFailReason)) {
                        sb.append("Failed to connect to MRGS server. ");
                        if (MRGSStringUtils.isNotEmpty(this.networkRequestFailReason)) {
                            sb.append(String.format("Network failure reason: %s. Maybe you wrote wrong MRGS appId or signature?\n", this.networkRequestFailReason));
                        } else {
                            sb.append("Unknown reason. Please, contact us.\n");
                        }
                    }
                } else {
                    sb.append("No response-based network requests was completed to MRGS server. Just now we've added a special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
                }
            } else {
                sb.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
            }
            if (!this.userAuthorizationSuccessful) {
                sb.append("User was not authorized! You MUST to authorize user by calling MRGSUsers.setUserId(<USER_ID>);.\n");
            }
            // With the bank enabled, each missing call is listed; restore is listed too, although
            // it is not needed to pass. With the bank off, advice appears only if payment info was
            // never sent.
            if (this.bankEnabled) {
                if (!isAllBankMethodsWereCalled()) {
                    if (!this.loadBankProductsCalled) {
                        sb.append("If You are using MRGS Billing API, please call requestProductsInfoWithRequest (or requestProductsInfo() in Unity) method to load information about bank products.\n");
                    }
                    if (!this.bankBuyProductCalled) {
                        sb.append("If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n");
                    }
                    if (!this.bankRestoreProductsCalled) {
                        sb.append("If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n");
                    }
                }
            } else if (!this.bankSendPaymentInfoCalled) {
                sb.append("If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics.addPurchase.\n");
            }
            // The three advertising checks are independent, so one run can add more than one line.
            if (this.advertisingEnabled) {
                if (this.showAdvertisingWasCalled && !this.loadAdvertisingWasCalled) {
                    sb.append("Only show advertising method call detected. You should call load advertising method before show advertising method.\n");
                }
                if (this.loadAdvertisingWasCalled && !this.showAdvertisingWasCalled) {
                    sb.append("Only load advertising method call was detected. You should call show method to display mrgs advertising.\n");
                }
                if (this.loadAdvertisingWasCalledWithLoadedAdvertising) {
                    sb.append("Load advertising method call detected, while advertising is already loaded. You should call load method only if canShowContent method returns false.\n");
                }
            }
            if (!this.myTrackerEnabled) {
                sb.append("MyTracker is disabled. MyTracker is required to be integrated. So, either you forgot to set it up, or you are integrating it separately from MRGS.\n");
            }
            // A missing parse result is treated like a missing reply, with one generic line
            // instead of the per-item checks.
            if (!this.integrationCheckNetworkRequestCompleted || this.integrationResult == null) {
                sb.append("Check integration request failed . Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
            } else {
                if (this.integrationResult.isInvalidMyTrackerAppId()) {
                    sb.append("MyTracker secret is incorrect. Please get valid appId from https://tracker.my.com. Learn more: https://mrgs.my.games/Doc/ru/track/mytracker/#mrgsmytracker\n");
                }
                // An empty tracker app id on the server matters only when the tracker is enabled
                // on the device.
                if (this.integrationResult.isEmptyMyTrackerAppId() && this.myTrackerEnabled) {
                    sb.append("MyTracker appId wasn't added to MRGS console. Please get your appId from `tracker.my.com` and add it to `mrgs.my.games` in integrations section in app editing window.\n");
                }
                if (this.integrationResult.isInvalidPlatform()) {
                    sb.append("MRGS appId is incorrect. Maybe you took it from IOS application. Please get valid appId from https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/install/\n");
                }
                if (this.integrationResult.isEmptyPaymentsSecret()) {
                    sb.append("Payments validation key was not added to https://mrgs.my.games. We can't track payments without it. Please add a valid payments validation key in app settings at https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
                }
                if (this.integrationResult.isEmptyNotificationsCertificate()) {
                    sb.append("Push notifications server key was not added to https://mrgs.my.games. We can't send push notifications without it. Please add a valid push notifications server key in app settings at https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/notification/add-keys/#android\n");
                }
                if (MRGSStringUtils.isNotEmpty(this.integrationResult.getInvalidPaymentsSettings())) {
                    sb.append("Payments settings of application at mrgs.my.games are incorrect: ");
                    sb.append(this.integrationResult.getInvalidPaymentsSettings());
                    sb.append("\n");
                }
                if (this.integrationResult.isInvalidMyGamesClientId()) {
                    sb.append("MyGames client identifier is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations section.\n");
                }
            }
            // The problem list prints only alongside the general SDK failure line, even if
            // problems were added while the flag stayed true.
            if (!this.allExternalSdkInitialized) {
                sb.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
                if (!this.initialisationProblems.isEmpty()) {
                    sb.append("SDKs problems:");
                    sb.append("\n");
                    Iterator<String> it = this.initialisationProblems.iterator();
                    while (it.hasNext()) {
                        sb.append("\t- ");
                        sb.append(it.next());
                        sb.append("\n");
                    }
                }
            }
            // The status is decided before the success text is added, so that text never turns a
            // run into a failure.
            MRGSIntegrationCheckResult.Status status = sb.length() == 0 ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
            if (sb.length() == 0) {
                sb.append("All checks have passed correctly.\n");
            }
            return new Pair<>(status, sb.toString());
        }
    }
}
