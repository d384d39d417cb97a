/*
 * Holds a purchase transaction record together with the Unix time at which it was recorded, and
 * converts it to and from JSON. The time is either the current time, a time passed in by the
 * caller, or the value stored in JSON. It is written under the "transactionTime" key on top of the
 * parent's fields.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Transaction;

public class GoogleTransaction extends Transaction {

    private static final String TAG = GoogleTransaction.class.getSimpleName();
    private static final String J_TRANSACTION_TIME = "transactionTime";

    /**
     * Seconds taken from MRGS.timeUnix(). The storage compares this value with the current time to
     * decide expiry.
     */
    private long transactionTime;

    public GoogleTransaction(String transactionId, String userId) {
        super(transactionId, userId);
        this.transactionTime = MRGS.timeUnix();
    }

    GoogleTransaction(String transactionId, String userId, long time) {
        super(transactionId, userId);
        this.transactionTime = time;
    }

    /**
     * optLong gives 0 when the key is absent, so an old record without a time looks as if it was
     * made at the epoch.
     */
    private GoogleTransaction(JSONObject json) {
        super(json);
        this.transactionTime = json.optLong(J_TRANSACTION_TIME);
    }

    public static GoogleTransaction fromJson(JSONObject json) {
        return new GoogleTransaction(json);
    }

    public long getTransactionTime() {
        return this.transactionTime;
    }

    @Override
    public JSONObject toJson() {
        // If put fails, the error is only logged and the parent's JSON is returned without the
        // time.
        JSONObject json = super.toJson();
        try {
            json.put(J_TRANSACTION_TIME, this.transactionTime);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " " + e);
        }
        return json;
    }
}
