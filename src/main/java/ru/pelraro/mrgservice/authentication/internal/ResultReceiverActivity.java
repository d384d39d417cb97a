/*
 * Lets a caller that holds only a ResultReceiver get an activity result. startIntentForResult
 * packs the destination intent and the receiver into extras. onStart unpacks them and starts the
 * destination once. onActivityResult, or a missing extra, sends the outcome to the receiver and
 * finishes the activity.
 */
package ru.pelraro.mrgservice.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.pelraro.mrgservice.MRGSLog;

public class ResultReceiverActivity extends Activity {

    private static final String DST_INTENT = "DST_INTENT";
    private static final String SRC_RESULT = "SRC_RESULT";
    private static final int REQUEST_CODE = 9001;

    public static final String RESULT = "ACTIVITY_RESULT";
    /**
     * These values equal Activity.RESULT_OK and Activity.RESULT_CANCELED.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 0;

    private ResultReceiver resultReceiver;
    /**
     * onStart runs again when the destination returns; without this flag the destination would be
     * started a second time.
     */
    private boolean launched;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver resultReceiver) {
        Intent receiverIntent = new Intent(activity, ResultReceiverActivity.class);
        Bundle data = new Bundle();
        data.putParcelable(DST_INTENT, intent);
        data.putParcelable(SRC_RESULT, resultReceiver);
        receiverIntent.putExtras(data);
        activity.startActivity(receiverIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bundle data = getIntent().getExtras();

        resultReceiver = data.getParcelable(SRC_RESULT);
        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }
        Intent dstIntent = data.getParcelable(DST_INTENT);
        if (dstIntent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }
        if (!launched) {
            launched = true;
            startActivityForResult(dstIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // The destination's resultCode is not passed on: the receiver always gets RESULT_OK
            // with the returned intent, which may be null.
            close(data);
        }
    }

    private void closeWithError(String message) {
        MRGSLog.d("ResultReceiverActivity failed: " + message);
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_ERROR, new Bundle());
        }
        finish();
    }

    private void close(Intent data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT, data);
        resultReceiver.send(RESULT_OK, bundle);
        finish();
    }
}
