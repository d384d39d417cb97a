/*
 * Acts as the process-wide service behind the public init calls. It merges parameters from the
 * assets XML, option bundles or code objects into the default settings. It then starts the
 * identifier clients, modules, crash reporting, both transfer managers, source tracking and remote
 * config in a single guarded pass. After that, lifecycle callbacks keep a count of started
 * activities, so only the first start and the last stop open or close a session and resume or
 * pause transfers. Server replies come back through uploadFinished and uploadFailed. These route
 * each reply by its "action" value to delegates registered for that action, and post server-data
 * and promo-banner payloads to the caller's delegate through a Handler.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSBroadcastReceiver;
import ru.pelraro.mrgservice.MRGSCrashReports;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSIntegrationCheckResult;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.config.RemoteConfigImpl;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;
import ru.pelraro.mrgservice.internal.integration.IntegrationCheckResult;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.internal.lifecycle.LifecycleWatcher;
import ru.pelraro.mrgservice.internal.settings.ExtSdkUtils;
import ru.pelraro.mrgservice.internal.settings.MRGSSettings;
import ru.pelraro.mrgservice.internal.settings.OptionsUtils;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Package of a helper app that trackSource queries for a string resource named after this
     * app's package name.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

    private final MRGSHostImpl mHost = new MRGSHostImpl();
    /**
     * Activities seen by onStartInternal; its top is what getCurrentActivity returns, or null when
     * empty.
     */
    private final MRGSActivityStack activityStack = new MRGSActivityStack();
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();

    /**
     * Listeners for onActivityResultInternal; every access synchronizes on this list object
     * itself.
     */
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Delegates keyed by the "action" value of a server reply; registerTransferManagerDelegate
     * keeps each delegate at most once per action.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<>();
    /**
     * Holds an application context rather than the caller's context, so no Activity is retained
     * here.
     */
    private Context context;
    /**
     * Started minus stopped activities; a change from 0 to 1 runs onAppStart and a change from 1
     * to 0 runs onAppStop.
     */
    private int activitiesCount;
    /**
     * Built in initHandler on the thread running serviceInternal, so delegate callbacks run on
     * that thread's looper.
     */
    private Handler handler = null;

    /**
     * Set at the very start of serviceInternal, so every later init call returns early;
     * isInitialized only turns true after the whole sequence finishes.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String utmSource = null;
    /**
     * Null until the background block in onAppStart first runs; afterwards non-null, which lets
     * later app starts in the same process pick a different metric value.
     */
    private Object cleanStart = null;
    private boolean isAppActive = false;
    /**
     * Server Unix time minus local Unix time, taken from the last "currentTime" reply; 0 means
     * unknown and is restored on every app stop.
     */
    private int serverTimeDelta = 0;
    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;


    /**
     * Set the global application context. If the given context is not an {@link Application},
     * its application context is used.
     * @param context the current context in app
     */
    public static void setAppContext(Context context){
        // A null context only logs, and any context stored earlier stays in place.
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        // The cast relies on the singleton returned by getInstance being this implementation.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // An Application is stored as is; any other context is swapped for its application
        // context, e.g. an Activity becomes its Application.
        if (context instanceof Application) {
            service.context = context;
        } else {
            service.context = context.getApplicationContext();
        }
    }


    /**
     * Initialize MRGService for the Android application, from options set in the assets/MRGService.xml file, or passed in bundles.\n
     * Options from a non-empty {@link Bundle} replace those read from the assets/MRGService.xml file.\n
     *
     * Use correctness checks integration {@link #checkIntegration()}.
     */
    @Deprecated
    public static void service(Context context, MRGSServerData.MRGSServerDataDelegate sdkDelegate, String appid, String secret, Bundle serviceOptionsBundle, Bundle extOptionsBundle) {
        // Both appid and secret must be non-empty; otherwise nothing is initialised and only an
        // error is logged.
        if (!MRGSStringUtils.isEmpty(appid) && !MRGSStringUtils.isEmpty(secret)) {
            MRGSSettings settings = MRGSSettings.getDefault();

            // The false flag reads the XML without throwing; a missing XML is only logged when
            // there is no options bundle to fall back on.
            if (!settings.readXmlConfig(context, appid, secret, false) && serviceOptionsBundle == null) {
                MRGSLog.vp("MRGService.service can not read MRGService.xml!!!");
            }

            // A non-empty options bundle replaces the options read from XML as a whole through
            // setOptions.
            if (serviceOptionsBundle != null && !serviceOptionsBundle.isEmpty()) {
                MRGSLog.d("MRGService.service options bundle is not empty. Got settings from it");
                settings.setOptions(OptionsUtils.from(appid, secret, serviceOptionsBundle));
            }

            if (extOptionsBundle != null && !extOptionsBundle.isEmpty()) {
                MRGSLog.d("MRGService.service sdkBundle bundle is not empty. Got settings from it");
                settings.setExtSdkOptions(ExtSdkUtils.from(extOptionsBundle));
            }

            MRGServiceParams options = settings.getOptions();

            // When neither XML nor bundle produced options, minimal params are built from appid,
            // secret and the Android platform.
            if (options == null) {
                options = MRGServiceParams.init(appid, secret, MRGSPlatform.ANDROID);
            }

            // The external SDK options passed on are whatever settings now holds, which may still
            // come from the XML.
            service(context, options, settings.getExtSdkOptions(), sdkDelegate);
        } else {
            MRGSLog.error("error initialization MRGService, invalid params");
        }
    }

    /**
     * Initialize MRGService for the Android application, taking data from assets/MRGService.xml file.\n
     * Use correctness checks integration {@link #checkIntegration()}.
     */
    public static void service(Context context, String appid, String secret, MRGSServerData.MRGSServerDataDelegate sdkDelegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appid, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(secret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();

        // Here the flag is true and a failed read throws, so unlike the deprecated overload there
        // is no bundle or default fallback.
        if (!settings.readXmlConfig(context, appid, secret, true)) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \nMake sure you put your xml config in root assets folder or use MRGService.service(Context, MRGServiceParams, MRGSExternalSDKParams, MRGSServerDataDelegate); to initialise MRGService through code. \nLearn more: https://mrgs.my.games/Doc/ru/install/android/#2-");
        }

        service(context, settings.getOptions(), settings.getExtSdkOptions(), sdkDelegate);
    }

    /**
     * Initialize MRGService on the Android app, from set params: {@link MRGServiceParams}, {@link MRGSExternalSDKParams}, {@link MRGSServerData.MRGSServerDataDelegate} \n
     * Use correctness checks integration {@link #checkIntegration()}.
     * @param context current context in the app.
     * @param serviceParams {@link MRGServiceParams }
     * @param extParams {@link MRGSExternalSDKParams}
     * @param sdkDelegate your delegate {@link ru.pelraro.mrgservice.MRGSServerData.MRGSServerDataDelegate}
     */
    public static synchronized void service(Context context, MRGServiceParams serviceParams, MRGSExternalSDKParams extParams, MRGSServerData.MRGSServerDataDelegate sdkDelegate) {
        // This method locks the class, and serviceInternal also locks the instance, so concurrent
        // init calls run one at a time.
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(serviceParams, "MRGServiceParams cannot be null");
        ((MRGServiceImpl) getInstance()).serviceInternal(context, serviceParams, extParams, sdkDelegate);
    }

    private synchronized void serviceInternal(Context context, MRGServiceParams params, MRGSExternalSDKParams externalSdkParams, MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // A repeated call is reported to the integration check and ignored, including when an
        // earlier call threw after initCalled was set.
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }
        initCalled = true;

        final long time = System.currentTimeMillis();

        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();

        String versionString = String.format("MRGS Initialization (%s:%s)", "5.1.1", 11352);
        MRGSLog.d(versionString);

        // Overwrites any context given to setAppContext with this one's application context.
        this.context = context.getApplicationContext();

        this.serverDataDelegate = serverDataDelegate;

        MRGSApplicationImpl app = (MRGSApplicationImpl) MRGSApplication.getInstance();
        app.setAppId(params.getAppId());
        app.setAppSecret(params.getAppSecret());

        MRGSSettings settings = MRGSSettings.getDefault();
        // The results of copy() are stored, not the caller's objects, and modules are later given
        // the stored ones.
        settings.setOptions(params.copy());
        if (externalSdkParams != null) {
            settings.setExtSdkOptions(externalSdkParams.copy());
        } else {
            // Absent external params are replaced by a fresh instance, so settings never hold null
            // external options after init.
            settings.setExtSdkOptions(MRGSExternalSDKParams.newInstance());
        }
        settings.saveSettings(this.context);

        // Must run before trackSource, which reads the utmSource field set here.
        updateOptions(params);

        // init id clients
        AdvertisingIdClientWrapper.init(params.getPlatform());
        VendorIdClientWrapper.init(params.getPlatform());
        OpenUDID.getInstance().setPlatform(params.getPlatform());

        moduleManager.initModules(this, settings.getOptions(), settings.getExtSdkOptions());
        // The handler must exist before transfer managers start, since uploadFinished posts
        // delegate payloads through it.
        initHandler();

        MRGSCrashReports.subscribe(Thread.currentThread());

        MRGSLog.d("initialization MRGService!");

        // Throws a RuntimeException on a version mismatch; at that point initCalled is true and
        // isInitialized stays false.
        checkMRGServiceDependencies();

        MRGSTransferManager.run(this);
        TransferManager.run(this);

        trackSource(context);
        // Server data is enabled only when the caller passed a delegate, matching the delegate
        // null checks in uploadFinished.
        if (serverDataDelegate != null) {
            MRGSServerData.getInstance().enable();
        }
        // Subscribed only after modules and transfer managers are set up, so the first
        // onStartInternal finds them ready.
        subscribeOnLifecycle();

        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // Remote config is registered both as update listener and as the "config" delegate before
        // it sends its request, so its reply reaches it through callUploadFinishedOnDelegates.
        remoteConfig.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.updateConfig();

        // Set last, so checkIntegration treats the service as uninitialised if any earlier step
        // threw.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();

        long finishTime = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGS.service() took " + (finishTime - time) + " ms");
    }

    private void updateOptions(MRGServiceParams options) {
        MRGSLog.function();

        isDebuggable = options.isDebuggable();
        isCrashReportEnabled = options.isCrashReportEnabled();
        isTestDevice = options.isTestDevice();
        utmSource = options.getUtmSource();

        // Reflection helpers throw exceptions only when the app is configured as debuggable.
        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    /**
     * Message types carried in Message.arg1 between uploadFinished and the handler callback.
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;

    private void initHandler() {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Dispatches on arg1 and requires obj to be an MRGSMap; any other message returns
                // false, so the Handler falls back to its own handleMessage.
                int type = msg.arg1;

                if (type == HANDLER_TYPE_SERVER_DATA) {
                    Object object = msg.obj;
                    if (object != null && object instanceof MRGSMap) {
                        MRGSMap serverData = (MRGSMap) object;
                        // Calls serverDataDelegate without a null check; uploadFinished posts
                        // these messages only when that delegate is set.
                        serverDataDelegate.loadServerDataDidFinished(serverData);
                        return true;
                    }
                } else if (type == HANDLER_TYPE_SERVER_PROMOBANNER) {
                    Object object = msg.obj;
                    if (object != null && object instanceof MRGSMap) {
                        MRGSMap serverData = (MRGSMap) object;
                        serverDataDelegate.loadPromoBannersDidFinished(serverData);
                        return true;
                    }
                }

                return false;
            }
        };

        this.handler = new Handler(handlerCallback);
    }

    private void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("5.1.1")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    private void trackSource(Context context) {
        // Skipped once a vendor Tracking reply has set MRGSIsSourceSent; until then it runs again
        // on every init.
        if (MRGS.getUserDefaults("MRGSIsSourceSent", false)) return;

        String source = null;

        // A UTM source from the options takes priority over the helper app's resource.
        if (MRGSStringUtils.isNotEmpty(this.utmSource)) {
            source = this.utmSource;
        } else {
            try {
                // A restricted context of the helper app is used only to read its resources;
                // getIdentifier returns 0 when no string named after this package exists, so
                // source stays null.
                Context factoryContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                String packageName = context.getPackageName();
                int resourceId = factoryContext.getResources().getIdentifier(packageName, "string", factoryContext.getPackageName());
                if (resourceId > 0) {
                    source = factoryContext.getResources().getString(resourceId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.d(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }

        // Only a non-empty source is sent; an empty resource string is treated like no source.
        if (source != null && source.length() > 0) {
            MRGSMap postParams = new MRGSMap();
            postParams.put("action", "Tracking");

            MRGSMap paramsSending = new MRGSMap();
            paramsSending.put("SEND_NOW", true);
            // The VENDOR marker is read back from SENDING_PARAMS in uploadFinished to decide
            // whether MRGSIsSourceSent gets set.
            paramsSending.addObject("VENDOR", true);

            // Requests share one shape: GET holds the action, POST the payload, and SENDING_PARAMS
            // the options for the transfer manager.
            MRGSMap urlParams = new MRGSMap();
            urlParams.put("GET", postParams);
            urlParams.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
            urlParams.put("SENDING_PARAMS", paramsSending);

            MRGSTransferManager.addToSendingBuffer(urlParams);

            // Stored locally and broadcast at once, before the server has confirmed the Tracking
            // request.
            MRGS.setUserDefaults("MRGSUtmSource", source);
            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    private void subscribeOnLifecycle() {
        LifecycleWatcher.getInstance().setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                onStartInternal(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                onStopInternal(activity);
            }
        });
    }

    private void onStartInternal(Activity activity) {
        MRGSIntegrationCheck.getInstance().onStartCalled();

        MRGSLog.d("MRGService.onStart() called for: " + activity.getClass().getName());

        // If the same activity is already on top, the call is ignored without touching the stack
        // or the count, so repeated starts are not counted twice.
        Activity lastActivity = activityStack.peek();
        if (lastActivity != null && lastActivity.equals(activity)) {
            MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
            return;
        }

        final long time = System.currentTimeMillis();

        activityStack.push(activity);

        // Checked before the increment, so only the first started activity begins the app session.
        if (activitiesCount == 0) {
            onAppStart(activity);
        }
        moduleManager.onStart(activity);

        activitiesCount++;
        MRGSLog.d("MRGService.onStart() activitiesCount: " + activitiesCount);

        long finishTime = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGS.onStart() took " + String.valueOf(finishTime - time) + " ms");
    }

    private void onAppStart(Activity activity) {
        MRGSLog.d("App is starting");

        // Set first, so isAppActive already reads true while transfers resume and modules start.
        isAppActive = true;

        MRGSTransferManager.onResume();
        TransferManager.onResume();

        final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();
        moduleManager.onAppStart(activity);

        // Registration runs off the calling thread; its result picks the metric's last argument: 1
        // when registerApplication returns true, otherwise 3 on the first start in this process
        // and 2 on later ones.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (application.registerApplication()) {
                    MRGSMetrics.addMetric(-1, 1, 0, 1);
                } else if (cleanStart == null) {
                    MRGSMetrics.addMetric(-1, 1, 0, 3);
                } else {
                    MRGSMetrics.addMetric(-1, 1, 0, 2);
                }
                // Marks that a start has completed in this process; it is never reset to null.
                cleanStart = new Object();
            }
        });
    }

    private void onStopInternal(Activity activity) {
        MRGSIntegrationCheck.getInstance().onStopCalled();

        MRGSLog.d("MRGService.onStop() called for: " + activity.getClass().getName());

        // Unlike onStartInternal, there is no duplicate guard here, so every stop call decrements
        // the count.
        activityStack.pop(activity);
        moduleManager.onStop(activity);

        activitiesCount--;
        MRGSLog.d("MRGService.onStop() activitiesCount: " + activitiesCount);

        // Reaching 0 means no started activities remain, so the app session ends.
        if (activitiesCount == 0) {
            onAppStop(activity);
        }
    }

    private void onAppStop(Activity activity) {
        MRGSLog.d("App is closing");

        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        device.updateHwMemoryUse();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.endSession();

        MRGSTransferManager.onPause();
        TransferManager.onPause();

        // Server time is unknown after an app stop until the next reply with "currentTime".
        serverTimeDelta = 0;

        moduleManager.onAppStop(activity);

        // Cleared last, after the session has ended and modules were notified.
        isAppActive = false;
    }

    public Context getContext() {
        return context;
    }

    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    @Override
    public int getServerTime() {
        // Returns 0 rather than local time while the offset is unknown; e.g. local 1000 with
        // offset 30 gives 1030.
        return serverTimeDelta != 0 ? (MRGS.timeUnix() + serverTimeDelta) : 0;
    }

    @Override
    public Activity getCurrentActivity() {
        return activityStack.peek();
    }

    @Override
    public boolean isAppActive() {
        return isAppActive;
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    @Override
    public void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback) {
        // Before init, a non-null callback gets a FAILED result at once; with a null callback only
        // an error is logged.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (callback != null) {
                MRGSIntegrationCheckResult result = IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised");
                callback.accept(result);
            }
            return;
        }

        MRGSSettings settings = MRGSSettings.getDefault();
        MRGServiceParams options = settings.getOptions();
        MRGSExternalSDKParams extOptions = settings.getExtSdkOptions();

        MRGSIntegrationCheck.getInstance().checkIntegration(options, extOptions, callback);
    }


    public synchronized void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate transferManagerDelegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        // The list is created lazily for a new action; putting it back each time is harmless for
        // an existing list.
        if (delegates == null) {
            delegates = new LinkedList<>();
        }

        // The same delegate registered twice for one action is kept once.
        if (!delegates.contains(transferManagerDelegate)) {
            delegates.add(transferManagerDelegate);
        }
        transferManagerDelegates.put(action, delegates);
    }

    public synchronized void unregisterTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate transferManagerDelegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates == null) {
            return;
        }

        // An emptied list stays in the map, and an unknown action or delegate is ignored.
        delegates.remove(transferManagerDelegate);
    }

    @Override
    public void uploadFinished(String data, MRGSMap sendingParams) {
        MRGSLog.function();

        MRGSLog.d("loadData = " + data);

        // The reply is parsed as a JSON map; unparsable data or a reply without "action" is
        // ignored entirely.
        MRGSMap jsonObject = MRGSJson.mapWithString(data);
        if (jsonObject != null && jsonObject.valueForKey("action") != null) {
            // An isTest of "1" turns isDebuggable on, and because of the or-assignment it never
            // turns it off; any other value turns server logging off.
            if (jsonObject.containsKey("isTest")) {
                String isTest = jsonObject.get("isTest");
                isDebuggable |= isTest.equals("1");
                MRGSLogImpl.getInstance().setSendToServerEnabled(isTest.equals("1"));
            }

            String action = jsonObject.valueForKey("action").toString();

            // Per-action delegates are called before the time offset and tracking flags are
            // updated.
            callUploadFinishedOnDelegates(data, sendingParams, action);

            if (jsonObject.containsKey("currentTime")) {
                // Offset in seconds; e.g. currentTime 1700 against local 1690 stores 10, which
                // getServerTime then adds.
                long currentTime = Integer.parseInt(jsonObject.valueForKey("currentTime").toString());
                serverTimeDelta = (int) (currentTime - MRGS.timeUnix());
            }

            // A successful Tracking reply clears stored referral params and marks the referrer as
            // checked.
            if (action.equals("Tracking")
                    && jsonObject.containsKey("response")
                    && jsonObject.get("response").equals("OK")) {

                MRGSBroadcastReceiver.removeReferralParams();

                MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                Object source = sendingParams.getFromPath("SENDING_PARAMS", "VENDOR");
                // Only requests built by trackSource carry VENDOR true, so a checkReferrer reply
                // never sets MRGSIsSourceSent.
                boolean isVendor = source != null && ((Boolean) source).booleanValue();
                if (isVendor) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                }
            }

            // A reply with errorText is only logged, and no server data or banners are delivered.
            Object errorText = jsonObject.valueForKey("errorText");
            if (errorText != null) {
                String errorString = errorText.toString();
                MRGSLog.d("action = " + action);
                MRGSLog.d("errorText = " + errorString);
            } else {
                // Only the response's "client" map is delivered, posted through the handler so the
                // delegate runs on the handler's thread.
                if (action.equals("ServerData")) {
                    if (jsonObject != null) {
                        MRGSMap jsonResponse = (MRGSMap) jsonObject.valueForKey("response");
                        if (jsonResponse != null) {
                            MRGSMap jsonClient = (MRGSMap) jsonResponse.valueForKey("client");
                            if (this.serverDataDelegate != null) {
                                if (jsonClient != null) {
                                    Message message = new Message();
                                    message.arg1 = HANDLER_TYPE_SERVER_DATA;
                                    message.obj = jsonClient;
                                    handler.sendMessage(message);
                                }
                            } else {
                                MRGSLog.error("_loadDelegate is null");
                            }
                        }
                    }

                } else if (action.equals("PromoBanners")) {
                    if (this.serverDataDelegate != null) {
                        MRGSMap jsonResponse = (MRGSMap) jsonObject.valueForKey("response");
                        MRGSMap jsonClient = jsonResponse != null ? (MRGSMap) jsonResponse.valueForKey("client") : null;

                        if (jsonClient != null) {
                            Message message = new Message();
                            message.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                            message.obj = jsonClient;
                            handler.sendMessage(message);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        }
    }

    private void callUploadFinishedOnDelegates(String data, MRGSMap sendingParams, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            // Iterates over a copy so a delegate can register or unregister during its callback
            // without changing the list being iterated.
            List<MRGSTransferManager.MRGSTransferManagerDelegate> copy = new ArrayList<>(delegates);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : copy) {
                delegate.uploadFinished(data, sendingParams);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap domain, String error, MRGSMap sendingParams, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> copy = new ArrayList<>(delegates);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : copy) {
                delegate.uploadFailed(domain, error, sendingParams);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap sendingParams) {
        MRGSLog.error("uploadFailed error = " + error);

        // The action is read from params → "params" → "GET" → "action"; if any level is missing,
        // only the first error log is written.
        if (params == null) {
            return;
        }

        MRGSMap urlParams = (MRGSMap) params.valueForKey("params");
        if (urlParams == null) {
            return;
        }

        MRGSMap postParams = (MRGSMap) urlParams.valueForKey("GET");
        if (postParams == null) {
            return;
        }

        String action = (String) postParams.valueForKey("action");

        MRGSLog.error("action = " + action + " uploadFailed error = " + error);

        // Delegates receive the whole params map as their first argument, not just the GET part.
        callUploadFailedOnDelegates(params, error, sendingParams, action);
    }

    @Override
    public void onConfigUpdated(MRGSConfig mrgsConfig) {
        // Config updates from remote config are passed straight on to the modules.
        moduleManager.onConfigUpdated(mrgsConfig);
    }

    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)", activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));

        // The lock is held while listeners run; the copy lets a listener unregister itself from
        // inside its callback on the same thread.
        synchronized (resultListeners) {
            List<OnActivityResultListener> resultListeners = new ArrayList<>(this.resultListeners);
            for (OnActivityResultListener resultListener : resultListeners) {
                resultListener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void registerResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            // Null listeners and duplicates are ignored.
            if (listener != null && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    public void unregisterResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.remove(listener);
        }
    }


    public boolean checkReferrer() {
        // Returns false before any context has been set, without reading referral data.
        if (context == null) {
            return false;
        }

        Map<String, String> data = MRGSBroadcastReceiver.retrieveReferralParams();
        MRGSMap postParams = new MRGSMap();
        postParams.putAll(data);

        if (postParams.size() > 0) {
            // Referral data carrying the "_mrgs_removed" key is not sent again.
            if (postParams.containsKey("_mrgs_removed")) return false;

            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "Tracking");

            MRGSMap urlParams = new MRGSMap();
            urlParams.put("GET", getParams);
            urlParams.put("POST", new MRGSMap("tracking", postParams));

            MRGSMap paramsSending = new MRGSMap();
            // No VENDOR marker is added here, unlike trackSource, so a success reply will not set
            // MRGSIsSourceSent.
            paramsSending.put("SEND_NOW", true);

            urlParams.put("SENDING_PARAMS", paramsSending);

            MRGSTransferManager.addToSendingBuffer(urlParams);

            // True only when a Tracking request was queued.
            return true;
        }

        return false;
    }


    public void mmCookieSendInternal(String[] values) {
        MRGSMap cookieDict = new MRGSMap();
        // Keys are the array indices as strings; e.g. {"a", "b"} becomes "0"→"a", "1"→"b", and an
        // empty array sends an empty cookie map.
        for (int i = 0; i < values.length; i++) {
            cookieDict.addObject("" + i, values[i]);
        }

        MRGSMap getParams = new MRGSMap();
        getParams.put("action", "mmCookieSend");

        MRGSMap urlParams = new MRGSMap();
        urlParams.put("GET", getParams);
        urlParams.put("POST", new MRGSMap("cookie", cookieDict));

        MRGSMap paramsSending = new MRGSMap();
        paramsSending.put("SEND_NOW", true);
        // Unlike the tracking requests, this one also sets SECURE in its sending params.
        paramsSending.put("SECURE", true);
        urlParams.put("SENDING_PARAMS", paramsSending);

        MRGSTransferManager.addToSendingBuffer(urlParams);
    }

}
