/*
 * Carries the outcome of a COPPA dialog back to a list of listeners through Android's
 * ResultReceiver mechanism. The static senders pack either a Reason ordinal under "result" with
 * RESULT_OK, or an MRGSError under "error" with RESULT_CANCELED, into a Bundle. onReceiveResult
 * unpacks it and hands it to every listener in the list given at construction.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

public class ResultHandler extends ResultReceiver {
    private static final String KEY_ERROR = "error";
    private static final String KEY_RESULT = "result";

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Delivering through a Handler on the main looper makes onReceiveResult, and so every
        // listener callback, run on the UI thread.
        super(new Handler(Looper.getMainLooper()));

        // The list reference is stored as passed, so listeners added to it later are notified too.
        this.listeners = listeners;
    }

    public static void sendResult(ResultReceiver receiver, MRGSCOPPAShowResult.Reason reason) {
        if (receiver == null) {
            return;
        }

        Bundle data = new Bundle();
        // Only the ordinal travels, and the receiver maps it back with values(), so both ends rely
        // on the same enum order.
        data.putInt(KEY_RESULT, reason.ordinal());

        receiver.send(Activity.RESULT_OK, data);
    }

    public static void sendError(ResultReceiver receiver, MRGSError error) {
        if (receiver == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putParcelable(KEY_ERROR, error);

        receiver.send(Activity.RESULT_CANCELED, data);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }

        // The presence of the error key alone picks the branch; resultCode is not read. A bundle
        // with neither key falls through to the UNKNOWN ordinal.
        if (data.containsKey(KEY_ERROR)) {
            notifyError(data.getParcelable(KEY_ERROR));
        } else {
            int result = data.getInt(KEY_RESULT, MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            notifyResult(MRGSCOPPAShowResult.Reason.values()[result]);
        }
    }

    private void notifyError(MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(MRGSCOPPAShowResult.Reason reason) {
        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);

        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFinished(new COPPAShowResult(reason));
        }
    }
}
