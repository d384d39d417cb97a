/*
 * Parcelable copy of a Huawei Status holding its code, message, resolution PendingIntent and plain
 * Intent. This lets the status travel in an Intent extra and start its resolution from another
 * activity.
 */
package ru.pelraro.mrgservice.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import ru.pelraro.mrgservice.internal.MRGSReflection;

/**
 * Костыль, чтобы пробросить интент с billing status через активити
 */
public final class StatusFix extends Result implements Parcelable {

    private int statusCode;

    private String statusMessage;

    private PendingIntent pendingIntent;

    private Intent intent;

    /**
     * @param status base status
     */
    public StatusFix(Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        // The plain Intent is read from the status by reflection through its field named "intent".
        this.intent = (Intent) MRGSReflection.getField(status, "intent");
        this.pendingIntent = status.getResolution();
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. Changing one order without the
     * other corrupts the restored object.
     */
    protected StatusFix(Parcel in) {
        statusCode = in.readInt();
        statusMessage = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Either intent is enough for a resolution to be started.
     */
    public boolean hasResolution() {
        return pendingIntent != null || intent != null;
    }

    /**
     * Uses to start a resolution activity for billing operation
     *
     * @param activity The Activity to launch resolution
     * @param requestCode If >= 0, this code will be returned in onActivityResult() when the activity exits.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Without either intent the call does nothing, so no result ever reaches onActivityResult.
        if (!hasResolution()) {
            return;
        }

        // The PendingIntent takes precedence when both are present.
        if (pendingIntent != null) {
            activity.startIntentSenderForResult(
                    this.pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
        } else {
            activity.startActivityForResult(this.intent, requestCode);
        }
    }

    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            return new StatusFix(in);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay aligned with the Parcel constructor: int, string, intent, pending
     * intent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(pendingIntent, flags);
    }
}
