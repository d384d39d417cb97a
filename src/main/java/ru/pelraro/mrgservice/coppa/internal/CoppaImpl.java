/*
 * Decides whether the COPPA consent dialog is needed and drives it. Storage is created lazily from
 * the first context received, and the decision comes from stored flags, agreement state and the
 * fetched country. showCoppaFlowIfNeed gathers the registered listener and an optional per-call
 * callback into one ResultHandler, validates the activity and credentials, then either opens
 * CoppaDialog or reports why it was skipped. Email submission and status checks go to CoppaApi off
 * the calling thread and come back to callbacks via the UI thread. setUp must run first, since an
 * empty app id or secret fails the flow.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.internal.api.Callback;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApi;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApiImpl;
import ru.pelraro.mrgservice.coppa.internal.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.internal.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaDialog;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;
import ru.pelraro.mrgservice.gdpr.internal.AgreementCenter;
import ru.pelraro.mrgservice.gdpr.internal.CountryFetcher;
import ru.pelraro.mrgservice.gdpr.internal.data.Country;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class CoppaImpl extends MRGSCOPPA {

    /**
     * Network failures from both API calls use the same code as MRGSCOPPAException.networkError,
     * so callers can match either by code.
     */
    private static final int ERROR_NETWORK_REQUEST = MRGSCOPPAException.ERROR_CODE_NETWORK;

    /**
     * Country codes isUK treats as in scope; the match is exact and case-sensitive, so "us" does
     * not count.
     */
    private static final String[] countryCodes = new String[]{"GB", "US"};
    private final CoppaApi api;
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    /**
     * Volatile so that reset and getEmailStorage on other threads see the instance created under
     * initStorageOnce's lock. Stays null until a show or shouldShowCoppa call supplies a context.
     */
    private volatile CoppaStorage storage;
    private String appId;
    private String appSecret;

    /**
     * Read once per showCoppaFlowIfNeed call when its ResultHandler is built, so replacing it
     * later does not affect a flow already started.
     */
    private OnShowResultListener listener;

    /**
     * The providers read appId and appSecret at call time, so the API can be built here before
     * setUp runs. The cast assumes MRGService.getInstance() returns an MRGServiceImpl; any other
     * type throws ClassCastException.
     */
    public CoppaImpl() {
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        MRGServiceImpl instance = (MRGServiceImpl) MRGService.getInstance();
        this.api = new CoppaApiImpl(appIdProvider, appSecretProvider, instance.getHost());
    }

    /**
     * Synchronized together with the null check so concurrent first calls create a single storage.
     * Later contexts are ignored, and the app context is set only on that first call.
     */
    private synchronized void initStorageOnce(Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    /**
     * Returns null until initStorageOnce has run.
     */
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(String appId, String appSecret) {
        // Values are only stored here; emptiness is checked when showCoppaFlowIfNeed runs.
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(final Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(final Activity activity, OnShowResultCallback callback) {
        // The registered listener goes first, then the per-call callback adapted to the listener
        // interface. With neither, the handler gets an empty list.
        List<OnShowResultListener> listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }
        final ResultHandler resultHandler = new ResultHandler(listeners);
        // A null activity is reported before storage is touched, because the application context
        // comes from the activity.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        } else {
            initStorageOnce(activity.getApplicationContext());
        }

        // Credentials are checked after storage init, so even a rejected call leaves storage ready
        // for shouldShowCoppa.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                if (shouldShow) {
                    // Options are built from the parameter values current at this moment, so later
                    // setter calls do not reach a dialog already shown.
                    CoppaOptions coppaOptions = CoppaOptions.builder()
                            .setAppId(appId)
                            .setBirthdayFile(parameters.getBirthdayFile())
                            .setEmailFile(parameters.getEmailFile())
                            .setCheckFile(parameters.getCheckFile())
                            .setRestrictFile(parameters.getRestrictFile())
                            .setRestrictEnabled(parameters.isRestrictEnabled())
                            .build();
                    CoppaDialog.show(activity, coppaOptions, resultHandler);
                } else {
                    // When the dialog is skipped, the reason from shouldShowCoppaInternal is
                    // reported, e.g. USER_OVERAGED after a stored adult acceptance.
                    ResultHandler.sendResult(resultHandler, reason);
                }
            }
        });
    }

    /**
     * A null consumer skips the country fetch entirely. A missing country object or code yields
     * false; otherwise isUK decides, so "GB" gives true and "DE" gives false.
     */
    public void isUnderUk(final Consumer<Boolean> consumer) {
        if (consumer != null) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country value) {
                    boolean result = false;
                    if (value != null && value.country != null) {
                        result = isUK(value.country);
                    }
                    consumer.accept(result);
                }
            });
        }
    }

    private boolean isUK(String value) {
        Log.d(TAG, "isUK: " + value);
        // The set is rebuilt on every call; membership equals matching either of the two array
        // entries.
        TreeSet<String> set = new TreeSet<>(Arrays.asList(countryCodes));
        return set.contains(value);
    }

    /**
     * Runs the same decision but passes on only its boolean and drops the reason. A null consumer
     * still runs the checks and discards the answer. Unlike showCoppaFlowIfNeed, it does not check
     * credentials.
     */
    public void shouldShowCoppa(Context context, final Consumer<Boolean> consumer) {
        initStorageOnce(context);
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean value, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(value);
                }
            }
        });
    }

    /**
     * The first matching rule wins. No storage gives false with UNKNOWN, and a stored adult
     * acceptance gives false with USER_OVERAGED. Saved pending emails give true. A previously
     * accepted email shows the dialog again only for a new agreement version. Without one, an
     * agreement accepted once gives false with AGREEMENT_ACCEPTED, and otherwise the country
     * decides. Every true result carries UNKNOWN.
     */
    private void shouldShowCoppaInternal(final BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }
        if (storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }
        // Checked before agreement state, so an unfinished email confirmation reopens the dialog
        // even when the agreement was already accepted.
        if (storage.hasSavedPendingEmails()) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }
        final AgreementCenter agreementCenter = AgreementCenter.getInstance();
        if (storage.hasAtLeastOneAcceptedEmail()) {
            if (agreementCenter.hasNewAgreementVersion()) {
                consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            }
        } else {
            if (agreementCenter.isAgreementAcceptedAtLeastOnce()) {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
            } else {
                // Only this branch waits on the country lookup. The consumer then gets true with
                // UNKNOWN for GB or US, and false with OUTSIDE_SCOPE_COPPA otherwise.
                isUnderUk(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isUk) {
                        consumer.accept(isUk, isUk ? MRGSCOPPAShowResult.Reason.UNKNOWN
                                : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
                    }
                });
            }
        }
    }

    /**
     * Returns at once. The request is handed to MRGSThreadUtil.invokeInBackground, and the
     * callback, if any, is invoked through invokeInUiThread.
     */
    public void sendEmail(final String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendEmailInternal(email, callback);
            }
        });
    }

    private void sendEmailInternal(String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // With a null callback the response is dropped without parsing.
                if (callback != null) {
                    // Parsing happens on the API callback's thread before the hand-off, so only
                    // the finished result is passed to the UI thread.
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(data);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    // Only the exception's message is kept as the error text; its type and stack
                    // trace are lost.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same pattern as sendEmail: a background request with the token list, then a UI-thread
     * callback with either a parsed MRGSCheckEmailResult or an MRGSError with the network code.
     */
    public void checkEmails(final List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                checkResultInternal(tokens, callback);
            }
        });
    }

    private void checkResultInternal(List<String> tokens, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                if (callback != null) {
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(data);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    public void reset() {
        // Reads the volatile field once, so the null check and clear act on the same instance.
        // Does nothing before storage exists. clear wipes every key, including the adult and
        // accepted-email flags.
        CoppaStorage storage = this.storage;
        if (storage != null) {
            storage.clear();
        }
    }
}
