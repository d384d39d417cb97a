/*
 * Adapts the single-method OnShowResultCallback to the two-method listener. A finished show passes
 * the result with a null error; a failure passes a null result with the error. A null callback
 * turns both methods into no-ops.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {

    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(MRGSCOPPAShowResult result) {
        if (callback != null) {
            callback.onShowResult(result, null);
        }
    }

    @Override
    public void onShowFailed(MRGSError e) {
        if (callback != null) {
            callback.onShowResult(null, e);
        }
    }
}
