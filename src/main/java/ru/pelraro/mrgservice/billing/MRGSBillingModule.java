/*
 * Plugs billing into the service lifecycle and relays replies from the receipt-check server. init
 * picks a concrete store billing, installs it into the shared BillingWrapper returned by
 * MRGSBilling.getInstance and starts its connection; onStart and onStop then forward to that same
 * wrapper. As the transfer-manager delegate for "BankCheckReceipt", the module turns a server
 * answer or a network failure into requestSuccess or requestFail calls on the wrapper.
 * MRGSBilling.getInstance must return a BillingWrapper, or each cast here throws
 * ClassCastException.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSJson;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String TAG = "MRGSBilling";

    @Override
    public boolean init(final MRGService mrgService, final MRGServiceParams params, final MRGSExternalSDKParams externalSDKParams) {
        final MRGSIntegrationCheck integrationCheck = MRGSIntegrationCheck.getInstance();

        // Marks billing as enabled for the integration checker before anything else is set up.
        integrationCheck.bankEnabled();

        ((MRGServiceImpl) mrgService).registerTransferManagerDelegate("BankCheckReceipt", this);

        // When the game-billing-only flag is set, it overrides the platform choice entirely.
        final MRGSBilling billing = params.shouldUseMyGamesBillingOnly() ? MyGamesBilling.getInstance() : createBillingInstance(params, externalSDKParams);
        final BillingWrapper instance = (BillingWrapper) MRGSBilling.getInstance();
        instance.setBase(billing);
        // The base is set before startConnection, so the connection is opened on the chosen store
        // billing.
        instance.startConnection();
        return true;
    }

    /**
     * Maps the platform to a store billing. Any platform not listed, including null, gets
     * BillingStub, and only one branch needs the extra params taken from externalSDKParams.
     */
    private MRGSBilling createBillingInstance(MRGServiceParams params, MRGSExternalSDKParams externalSDKParams) {
        final MRGSPlatform platform = params.getPlatform();
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleBilling.newInstance();
        } else if (platform == MRGSPlatform.AMAZON) {
            return AmazonBilling.newInstance();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return FacebookCloudBilling.newInstance();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiBilling.newInstance();
        } else if (platform == MRGSPlatform.SAMSUNG) {
            return SamsungBilling.newInstance(externalSDKParams.samsungBillingParams);
        }

        return BillingStub.newInstance();
    }

    @Override
    public String getVersion() {
        return "5.1.1";
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11352);
    }

    @Override
    public String getVersionString() {
        // Joins version and build, giving "5.1.1:11352".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
        final BillingWrapper base = (BillingWrapper) MRGSBilling.getInstance();
        base.onStart();
    }

    @Override
    public void onStop(Activity activity) {
        final BillingWrapper base = (BillingWrapper) MRGSBilling.getInstance();
        base.onStop();
    }

    // MRGSTransferManager delegate
    @Override
    public void uploadFinished(String response, MRGSMap sndParams) {
        MRGSLog.d("MRGSBillingModule uploadFinished");
        // A reply that fails to parse or has no "action" key is ignored without notifying the
        // wrapper.
        MRGSMap mAnsMap = MRGSJson.mapWithString(response);

        if (mAnsMap == null ||
                mAnsMap.valueForKey("action") == null) {
            return;
        }

        Object statOnly = sndParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        // A missing flag means a normal payment, while a stat-only send produces no callback at
        // all.
        boolean isStatOnly = statOnly != null ? (boolean) statOnly : false;

        if (!isStatOnly) {
            Object err = mAnsMap.valueForKey("errorText");
            Object sq = mAnsMap.valueForKey("sq");

            // Any "errorText" makes the reply a validation failure with code
            // ValidationFailed_PurchaseIsInvalid and a message prefixed with "[SrvAns]". The "sq"
            // value becomes the sequence, or "" when it is absent.
            if (err != null) {
                final String errorMessage = "[SrvAns]" + err.toString();
                final String sequence = sq != null ? sq.toString() : "";
                ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, errorMessage, sequence, sndParams);
            } else {
                // On success the "response" value is passed on as text.
                final String response2 = mAnsMap.valueForKey("response").toString();
                final String sequence = sq != null ? sq.toString() : "";
                ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(response2, sequence, sndParams);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap aRequest, String aError, MRGSMap state) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + aError);

        // The action is read from request.params.GET. If any of these levels is missing, the
        // failure is only logged and the wrapper hears nothing.
        if (aRequest != null) {
            MRGSMap params = (MRGSMap) aRequest.valueForKey("params");

            if (params != null) {
                MRGSMap getParams = (MRGSMap) params.valueForKey("GET");
                if (getParams != null) {
                    String action = (String) getParams.valueForKey("action");
                    String errInText;
                    MRGSPayLog.log("uploadFailed", action + " - " + aError);
                    // An action "x" with error "timeout" gives "[NetProblem] x - timeout", and a
                    // null error gives "... - unknown". The failure is reported with
                    // ValidationIsPending_ServerUnreachable, a null sequence, and the state map
                    // rather than the request.
                    if (aError != null) {
                        errInText = "[NetProblem] " + action + " - " + aError;
                    } else {
                        errInText = "[NetProblem] " + action + " - unknown";
                    }
                    ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, errInText, null, state);
                }
            }
        }
    }
}
